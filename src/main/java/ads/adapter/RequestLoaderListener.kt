package ads.adapter

import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.interfaces.AdLoaderListener
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.utils.LogUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Load half of a load-and-show: once loaded, tells the caller and shows the unit with the request
 * that carries both listeners (adRequestClone.element). adRequest is the caller's own request.
 */
class RequestLoaderListener(
    private val adRequest: AdRequest,
    private val adId: String,
    private val adRequestClone: Ref.ObjectRef<AdRequest>,
    private val adInstance: WeldeRoAd
) : AdLoaderListener {

    override fun onLoaded() {
        adInstance.mainScope.launch {
            try {
                adRequest.adLoaderListener?.onLoaded()
                WeldeRoAd.getAdController().show(adId, adRequestClone.element)
            } catch (e: Exception) {
                // Both scopes share one Job: an escaping exception would cancel the whole SDK.
                LogUtils.d("show after load of $adId failed : $e")
            }
        }
    }

    override fun onError(code: ErrorCode) {
        WeldeRoAd.onAdRequestError(adInstance, adRequest, adId, code)
    }
}
