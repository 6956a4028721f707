package ads.adapter

import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.interfaces.AdLoaderListener
import io.weldero.mobile.core.models.ErrorCode
import kotlinx.coroutines.launch

class AdLoaderCallback(
    private val adInstance: WeldeRoAd,
    private val request: AdRequest,
    private val adId: String
) : AdLoaderListener {
    override fun onLoaded() {
        // Load success is delivered on the main scope.
        adInstance.mainScope.launch {
            request.adLoaderListener?.onLoaded()
        }
    }

    override fun onError(code: ErrorCode) {
        // NO_AD and NO_VIEW_TO_ATTACH end the request at the caller's listener, on the main scope
        // like onLoaded. Any other code refetches with that code's rejectList.
        if(code == ErrorCode.NO_AD || code == ErrorCode.NO_VIEW_TO_ATTACH) {
            adInstance.mainScope.launch {
                request.adLoaderListener?.onError(code)
            }
        } else {
            // The copy keeps this callback, so a retry's errors come back here and may retry
            // again.
            val copy = request.clone(this)
            adInstance.backgroundScope.launch {
                WeldeRoAd.fetchAds(adInstance, copy, adId, code.rejectList)
            }
        }
    }
}
