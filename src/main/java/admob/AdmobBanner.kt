/*
 * Loads an AdMob banner, optionally routed through Prebid mediation, and later places it into the
 * caller's container. loadAndShow first checks the frequency rule and shows a shimmer placeholder.
 * It then builds the Google request and its extras, picks a size and creates a fresh AdView wired
 * to AdmobBannerListener, which reports the load result back through updateWhenAdLoaded or
 * updateWhenAdLoadFailed. When Prebid is selected and a partner code exists, demand is fetched
 * before the AdView loads. The adView field is shared state: isAllowShow needs it non-null, the
 * listener clears it on failure, and destroy releases it.
 */
package admob

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.base.BannerAdRequest
import io.weldero.mobile.core.base.BannerAdRequest.AdTag
import io.weldero.mobile.core.base.BaseBannerAd
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.models.PrebidConfig
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.Utils
import io.weldero.mobile.report.Earning
import io.weldero.mobile.report.Metrics
import helper.BannerPrebidHelper
import org.prebid.mobile.admob.PrebidBannerAdapter
import org.prebid.mobile.api.data.FetchDemandResult
import org.prebid.mobile.api.mediation.MediationBannerAdUnit
import model.PrebidMethod

class AdmobBanner(
    id: String,
    adCode: String,
    appKeyId: String,
    timeDelay: Long,
    timeOut: Long,
    maxShow: Long,
    val prebidConfig: PrebidConfig?,
) : BaseBannerAd(
    id,
    adCode,
    appKeyId,
    timeDelay,
    timeOut,
    maxShow,
) {
    /**
     * Replaced by a new AdView on each load; it is null before the first load, after a failed load
     * and after destroy.
     */
    var adView: AdView? = null

    /**
     * Set only on the Prebid path with a partner code; show stops its refresh once the banner is
     * on screen.
     */
    var mediationAdUnit: MediationBannerAdUnit? = null

    /**
     * Adds the need for a live AdView to the base class's show rules.
     */
    override fun isAllowShow(): Boolean {
        return adView != null && super.isAllowShow()
    }

    /**
     * The listeners use it to track load events, and it supplies the partner id.
     */
    val bannerHelper: BannerPrebidHelper = BannerPrebidHelper(id, prebidConfig)

    /**
     * Whichever branch runs, reloadAd is called afterwards whenever the request carries a
     * container, so a new load follows every show attempt.
     */
    override fun show(request: AdRequest) {
        val bannerContainer = request.view
        adShowedListener = request.adShowedListener
        when {
            !isAllowShow() || !isLoaded() -> {
                callWhenError(
                    adShowedListener, if (checkIndexShow()) {
                        ErrorCode.SHOW_ERROR
                    } else {
                        ErrorCode.REJECT_BY_FREQUENCY
                    }
                )
                // Clears the shimmer or an older banner so nothing stale stays visible.
                bannerContainer?.removeAllViews()
            }
            else -> {
                bannerContainer?.let {
                    // Clearing first removes the shimmer placeholder or a previously attached
                    // banner before the new view is added.
                    bannerContainer.removeAllViews()
                    adView?.let { bannerContainer.addView(adView) }
                    addDebugView(request.context, it)
                    adView?.visibility = View.VISIBLE
                    // Stops Prebid refresh so the banner now on screen is not swapped out.
                    mediationAdUnit?.stopRefresh()
                    updateWhenAdShowed(request)
                } ?: notifyNoViewToAttach()
                // Runs after the attach attempt, including when no container was supplied.
                cacheListener?.onCacheChange(null)
            }
        }
        bannerContainer?.let {
            reloadAd(it, request)
        }
    }

    /**
     * Nothing loads when the frequency check fails, and the rejection is reported instead.
     */
    override fun loadAndShow(show: Boolean, request: AdRequest) {
        if (checkIndexShow()) {
            // Requests tagged Full are reported as failed at once, and no network request is made.
            if (Utils.getBannerSize(request) == AdTag.Full) {
                updateWhenAdLoadFailed(request)
                return
            }
            val context = request.context
            val bannerContainer = request.view
            bannerContainer?.let {
                loadShimmerLoading(
                    context,
                    it,
                    Utils.getColorCTA(request),
                    Utils.getBackgroundResource(request),
                    Utils.getBannerSize(request)
                )
            }
            // Debug builds load Google's sample ad units
            var adID = if (LogUtils.isDebug) "ca-app-pub-3940256099942544/9214589741" else adCode
            val bundle = Bundle()
            if (request is BannerAdRequest) {
                // The collapsible extra is added only when both the tag and a position are
                // present.
                if (request.tag == AdTag.Collapsible && request.adPosition != null) {
                    bundle.putString("collapsible", request.adPosition!!.position)
                    adID =
                        if (LogUtils.isDebug) "ca-app-pub-3940256099942544/2014213617" else adCode
                }
            }

            // The same extras bundle goes to the Prebid adapter when Prebid is selected, and to
            // the AdMob adapter otherwise.
            val adRequest: com.google.android.gms.ads.AdRequest =
                if (isPrebid()) {
                    com.google.android.gms.ads.AdRequest.Builder()
                        .addNetworkExtrasBundle(PrebidBannerAdapter::class.java, bundle).build()
                } else {
                    com.google.android.gms.ads.AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle).build()
                }

            val bannerSize = Utils.getBannerSize(request)
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            // Width in dp for the adaptive size: for example, 1080 px at density 2.625 gives 411.
            val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()

            // Medium rectangle and Full use fixed sizes, and every other tag gets an anchored
            // adaptive banner sized to the screen width.
            val adSize: AdSize = when (bannerSize) {
                AdTag.MEDIUM_RECTANGLE -> AdSize.MEDIUM_RECTANGLE
                AdTag.Full -> AdSize.LARGE_BANNER
                else -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
            }


            adView = AdView(context).apply {
                adUnitId = adID
                setAdSize(adSize)
            }

            LogUtils.d("admob banner load with id: $id ")
            // The listener gets the show flag and the request so it can show the ad as soon as it
            // loads.
            adView?.adListener =
                AdmobBannerListener(
                    this,
                    show,
                    request
                )

            // Prebid also needs a partner code; without one the AdView loads directly even when
            // isPrebid is true.
            if (isPrebid() && prebidConfig?.partnerUnitIdBidderCode != null) {
                val partnerUnitIdBidderCode = prebidConfig.partnerUnitIdBidderCode
                LogUtils.d("partnerUnitIdBidderCode : ${prebidConfig.partnerUnitIdBidderCode}")
                val prebidBannerCallback =
                    PrebidBannerCallback(bundle, this, adView)
                // Prebid sizes in pixels: 300x250 for medium rectangle, 728x90 for Full, and
                // 320x50 otherwise.
                val prebidAdSize = when (Utils.getBannerSize(request)) {
                    AdTag.MEDIUM_RECTANGLE -> org.prebid.mobile.AdSize(300, 250)
                    AdTag.Full -> org.prebid.mobile.AdSize(728, 90)
                    else -> org.prebid.mobile.AdSize(320, 50)
                }
                mediationAdUnit = MediationBannerAdUnit(
                    context,
                    partnerUnitIdBidderCode,
                    prebidAdSize,
                    prebidBannerCallback
                )

                // The AdView loads once the fetch completes, whatever the result.
                mediationAdUnit?.fetchDemand {
                    loadAdView(adRequest, it)
                }
            } else {
                LogUtils.d("admob banner loadAd id :$adID")
                adView?.loadAd(adRequest)
            }

            // Prebid loads do not count a request here.
            if (!isPrebid()) {
                updateReportNet(Metrics.Pa_Requests)
            }

            // Paid value arrives in micros, so it is divided by one million to get currency units,
            // for example 250000 micros becomes 0.25.
            adView?.onPaidEventListener = OnPaidEventListener { adValue ->
                val valueAd = Utils.toUnit(adValue.valueMicros) / 1000000.0
                updateReportNet(
                    Metrics.Est_Earning,
                    Earning(valueAd, adValue.currencyCode)
                )
            }

        } else {
            updateWhenAdRejectFrequency(request)
        }
    }

    override fun getPartnerId() = bannerHelper.partnerId

    override fun getCurrentClassFullName() = Utils.changeClass("AdmobBanner")

    /**
     * True only when the config selects the ADMOB Prebid method; a null config means false.
     */
    override fun isPrebid(): Boolean = prebidConfig?.prebidMethod === PrebidMethod.ADMOB

    /**
     * Nothing is reported when no show listener is set.
     */
    private fun notifyNoViewToAttach() {
        if (adShowedListener != null) {
            adShowedListener?.onError(ErrorCode.NO_VIEW_TO_ATTACH)
            return
        }
    }

    /**
     * The base cleanup runs first, then the AdView is released and cleared, so isAllowShow becomes
     * false.
     */
    override fun destroy() {
        super.destroy()
        adView?.destroy()
        adView = null
    }

    /**
     * Called from the Prebid fetch callback; it logs the partner code and loads the AdView with
     * the request built in loadAndShow.
     */
    private fun loadAdView(adRequest: com.google.android.gms.ads.AdRequest, result: FetchDemandResult) {
        LogUtils.d("admob banner loadAd config id :${prebidConfig?.partnerUnitIdBidderCode}")
        adView?.loadAd(adRequest)
    }
}
