/*
 * Passes AdMob callbacks for one AdmobBannerFullScreen load back to that banner, and tracks events
 * on its partnerInfo. A successful load is tracked as APP_EVENT_RECEIVED or LOADED by the serving
 * adapter's name, then updateWhenAdLoaded runs with the show flag given at construction. A failure
 * clears the banner's AdView before tracking and reporting it. Clicks add to the click metric, and
 * closing the ad destroys the banner.
 */
package admob

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.report.Metrics
import org.prebid.mobile.eventhandlers.AdEvent

class AdmobLegacyBannerListener(
    private val adBanner: AdmobBannerFullScreen,
    private val showOnLoad: Boolean,
    private val adRequest: AdRequest
) : AdListener() {

    /**
     * Load callbacks for AdmobBannerFullScreen, with the same adapter-name classification as
     * AdmobBannerListener.
     */
    override fun onAdLoaded() {
        super.onAdLoaded()
        if (adBanner.adView?.responseInfo?.mediationAdapterClassName != null && adBanner.adView?.responseInfo?.mediationAdapterClassName?.contains(
                "PrebidBannerAdapter"
            ) == true
        ) {
            adBanner.partnerInfo.trackEvent(AdEvent.APP_EVENT_RECEIVED)
        } else {
            adBanner.partnerInfo.trackEvent(AdEvent.LOADED)
        }
        adBanner.updateWhenAdLoaded(showOnLoad, adRequest)
    }

    /**
     * Unlike AdmobBannerListener, this listener clears the view before tracking FAILED; in both
     * listeners the view is cleared before the failure is reported.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        adBanner.adView = null
        adBanner.partnerInfo.trackEvent(AdEvent.FAILED)
        adBanner.updateWhenAdLoadFailed(adRequest)
    }

    override fun onAdClicked() {
        super.onAdClicked()
        adBanner.updateReportNet(Metrics.Click)
    }

    /**
     * Closing ends the banner, and destroy releases its resources.
     */
    override fun onAdClosed() {
        super.onAdClosed()
        adBanner.destroy()
    }
}
