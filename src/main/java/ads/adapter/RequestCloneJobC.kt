package ads.adapter

import ads.model.AdAdapterState
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.interfaces.AdLoaderListener

class RequestCloneJobC(
    private val adAdapterState: AdAdapterState,
    private val request: AdRequest,
    private val requestOptions: AdLoaderListener
) {
    /**
     * Delivers the clone made with requestOptions rather than the passed request.
     */
    fun execute() {
        adAdapterState.load(request.clone(requestOptions))
    }
}
