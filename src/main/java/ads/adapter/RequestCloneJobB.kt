package ads.adapter

import ads.model.AdAdapterState
import io.weldero.mobile.core.base.AdRequest

class RequestCloneJobB(
    private val adAdapterState: AdAdapterState,
    private val request: AdRequest,
    private val requestOptions: RequestOptions
) {
    /**
     * As in RequestCloneJobA, the adapter state gets the clone built with requestOptions.
     */
    fun execute() {
        adAdapterState.deliver(request.clone(requestOptions))
    }
}
