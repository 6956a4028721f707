package ads.adapter

import ads.model.AdAdapterState
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.interfaces.AdLoaderListener

class RequestCloneJob(
    private val adAdapterState: AdAdapterState,
    private val request: AdRequest,
    private val loaderListener: AdLoaderListener
) {
    /**
     * The adapter state receives the clone made with loaderListener, not the request itself.
     */
    fun execute() {
        adAdapterState.load(request.clone(loaderListener))
    }
}
