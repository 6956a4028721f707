package admob

import android.content.Context
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.base.BaseAdTimeOutAndMaxShow

/**
 * FullScreenAdActivity's callback for a medium-rectangle banner shown as an interstitial: the same
 * show, hide and error handling as a real interstitial.
 */
class AdmobBannerShowCallback(
    ad: BaseAdTimeOutAndMaxShow,
    request: AdRequest,
    context: Context
) : AdmobInterstitialContentCallback(ad, request, context)
