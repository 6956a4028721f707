package ads.adapter

import ads.model.AdAdapterState
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.interfaces.AdLoaderListener

class RequestCloneJobB(
    private val adAdapterState: AdAdapterState,
    private val request: AdRequest,
    private val requestOptions: AdLoaderListener
) {
    /**
     * As in RequestCloneJobA, the adapter state gets the clone built with requestOptions.
     */
    fun execute() {
        adAdapterState.load(request.clone(requestOptions))
    }
}
