/*
 * Receives the result of an AdMob interstitial load for an AdmobInterstitial: on success it stores
 * the ad, tracks a Prebid event, hooks up earnings reporting and reports the load; on failure it
 * clears the stored ad and reports the failure.
 */
package admob

import android.os.Bundle
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.Utils
import io.weldero.mobile.report.Earning
import io.weldero.mobile.report.Metrics
import org.prebid.mobile.eventhandlers.AdEvent

class AdmobInterstitialLoadCallback(
    val owner: AdmobInterstitial,
    val autoShow: Boolean,
    val request: AdRequest
) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        super.onAdLoaded(interstitialAd)
        owner.interstitialAd = interstitialAd
        val mediationAdapterClassName = interstitialAd.responseInfo?.mediationAdapterClassName
        // A response whose mediation adapter class name contains CustomPrebidInterstitialAdapter
        // is tracked as APP_EVENT_RECEIVED, and any other response, including one with no adapter
        // name, as LOADED.
        if (mediationAdapterClassName != null && mediationAdapterClassName.contains("CustomPrebidInterstitialAdapter")) {
            owner.partnerInfo.trackEvent(AdEvent.APP_EVENT_RECEIVED)
        } else {
            owner.partnerInfo.trackEvent(AdEvent.LOADED)
        }
        interstitialAd.setOnPaidEventListener { adValue ->
            reportEarning(owner, adValue)
        }
        // The third argument is true only for non-Prebid loads.
        owner.updateWhenAdLoaded(
            autoShow,
            request,
            !owner.isPrebid()
        )
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        LogUtils.d("loadAdError ${loadAdError.responseInfo}")
        super.onAdFailedToLoad(loadAdError)
        // Clearing the ad makes isReady and isAllowShow false on both paths.
        owner.interstitialAd = null
        owner.partnerInfo.trackEvent(AdEvent.FAILED)
        owner.updateWhenAdLoadFailed(request)
    }

    companion object {
        private fun reportEarning(
            owner: AdmobInterstitial,
            adValue: AdValue
        ) {
            // valueMicros is in millionths of the currency unit; the result of Utils.toUnit is
            // divided by 1,000,000 by that factor, and an impression event is then sent with a new
            // Bundle.
            val earning: Double = Utils.toUnit(adValue.valueMicros) / 1000000.0
            val bundle = Bundle()
            owner.updateReportNet(Metrics.Est_Earning, Earning(earning, adValue.currencyCode))
            Utils.sendEventAdImpression(bundle)
        }
    }
}
