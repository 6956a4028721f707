/*
 * Wraps a request's load listener so that one successful load for a unit also notifies every
 * request queued for that unit. On success it drains the queue through pollRequests, calls each
 * queued load listener, clears the shared reject list, and then calls the original listener.
 * Errors reach only the original request.
 */
package ads.adapter

import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.interfaces.AdLoaderListener
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.utils.LogUtils
import model.AdError

class SingleLoadListener(
    private val weldeRo: WeldeRoAd,
    private val request: AdRequest,
    private val unitId: String,
    private val rejectList: MutableList<AdError>
) : AdLoaderListener {

    override fun onLoaded() {
        LogUtils.d("onLoaded SINGLE done...")
        val batch = weldeRo.pollRequests(unitId)
        LogUtils.d("list size SINGLE... " + batch.size)
        for (r in batch) r.adLoaderListener?.onLoaded()
        rejectList.clear()
        request.adLoaderListener?.onLoaded()
    }

    override fun onError(code: ErrorCode) {
        request.adLoaderListener?.onError(code)
    }
}
