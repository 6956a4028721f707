package ads.adapter

import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.interfaces.AdShowedListener
import io.weldero.mobile.core.models.ErrorCode

/**
 * Show half of a load-and-show: passes shown and hidden on to the caller's listener; an error goes
 * through onAdRequestError, which retries with another config or ends the request.
 */
class RequestShowedListener(
    private val adInstance: WeldeRoAd,
    private val adRequest: AdRequest,
    private val adId: String
) : AdShowedListener {

    override fun onAdShowed() {
        adRequest.adShowedListener?.onAdShowed()
    }

    override fun onAdHide(x: Any?) {
        adRequest.adShowedListener?.onAdHide(x)
    }

    override fun onError(code: ErrorCode) {
        WeldeRoAd.onAdRequestError(adInstance, adRequest, adId, code)
    }
}
