/*
 * Forwards a banner AdView's ad events to its AdmobBannerFullScreen: a click is reported as a
 * metric, a failed load is tracked as a Prebid FAILED event and reported, a loaded ad is reported
 * with the showOnLoad flag, and closing the ad destroys the banner.
 */
package admob

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.report.Metrics
import org.prebid.mobile.eventhandlers.AdEvent

class AdmobBannerFullScreenListener(
    val bannerAd: AdmobBannerFullScreen,
    val request: AdRequest,
    val showOnLoad: Boolean
) : AdListener() {
    override fun onAdClicked() {
        super.onAdClicked()
        bannerAd.updateReportNet(Metrics.Click)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        bannerAd.partnerInfo.trackEvent(AdEvent.FAILED)
        bannerAd.updateWhenAdLoadFailed(request)
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        bannerAd.updateWhenAdLoaded(showOnLoad, request)
    }

    override fun onAdClosed() {
        super.onAdClosed()
        // destroy clears the banner's AdView, so the next loadAndShow has to load a new one.
        bannerAd.destroy()
    }
}
