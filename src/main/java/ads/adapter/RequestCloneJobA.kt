package ads.adapter

import ads.model.AdAdapterState
import io.weldero.mobile.core.base.AdRequest

class RequestCloneJobA(
    private val adAdapterState: AdAdapterState,
    private val request: AdRequest,
    private val requestOptions: RequestOptions
) {
    /**
     * The adapter state receives the clone made with requestOptions, not the request itself.
     */
    fun execute() {
        adAdapterState.deliver(request.clone(requestOptions))
    }
}
