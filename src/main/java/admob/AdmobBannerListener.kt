/*
 * Passes AdMob callbacks for a single AdmobBanner load back to that banner. A successful load is
 * tracked as APP_EVENT_RECEIVED when the serving adapter's class name contains
 * PrebidBannerAdapter, and as LOADED otherwise, before the banner is told it loaded. A failed load
 * clears the banner's AdView, so isAllowShow turns false, and then reports the failure. Clicks are
 * counted, and closing the ad destroys the banner.
 */
package admob

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.report.Metrics
import org.prebid.mobile.eventhandlers.AdEvent

class AdmobBannerListener(private val parent: AdmobBanner, private val showOnLoad: Boolean, private val adRequest: AdRequest) :
    AdListener() {

    override fun onAdLoaded() {
        super.onAdLoaded()

        // Logs which mediation adapter served the ad, which is the same name used for the check
        // below.
        LogUtils.d("mediationAdapterClassName : ${parent.adView?.responseInfo?.mediationAdapterClassName} ")
        if (parent.adView?.responseInfo?.mediationAdapterClassName != null && parent.adView?.responseInfo?.mediationAdapterClassName?.contains(
                "PrebidBannerAdapter"
            ) == true
        ) {
            parent.bannerHelper.trackEvent(AdEvent.APP_EVENT_RECEIVED)
        } else {
            parent.bannerHelper.trackEvent(AdEvent.LOADED)
        }



        parent.updateWhenAdLoaded(showOnLoad, adRequest)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        LogUtils.d("admob banner loadAdError : ${loadAdError.responseInfo} ")
        parent.bannerHelper.trackEvent(AdEvent.FAILED)
        super.onAdFailedToLoad(loadAdError)
        // Clearing the view first keeps a failed banner from passing isAllowShow.
        parent.adView = null
        parent.updateWhenAdLoadFailed(adRequest)
    }

    override fun onAdClicked() {
        super.onAdClicked()
        parent.updateReportNet(Metrics.Click)
    }

    override fun onAdClosed() {
        super.onAdClosed()
        // Closing the ad destroys the parent banner and its AdView.
        parent.destroy()
    }
}
