package ads.adapter

import ads.model.AdAdapterState
import io.weldero.mobile.core.base.AdRequest

class RequestCloneJobC(
    private val adAdapterState: AdAdapterState,
    private val request: AdRequest,
    private val requestOptions: RequestOptions
) {
    /**
     * Delivers the clone made with requestOptions rather than the passed request.
     */
    fun execute() {
        adAdapterState.deliver(request.clone(requestOptions))
    }
}
