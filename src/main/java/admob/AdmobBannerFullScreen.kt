/*
 * Shows a 300x250 AdMob banner inside a full-screen activity and treats it as an interstitial,
 * using the frequency and readiness rules of BaseInterstitialAd. loadAndShow builds a new AdView
 * and either loads it at once, or first fetches Prebid demand through startLoad when the config
 * selects the ADMOB method and has a partner unit code. On that Prebid path a single-thread
 * executor runs the demand fetch while a main-looper timer races it, and the shared demandFetched
 * flag decides whether loadAfterDemand or failOnTimeout acts. Load results come back through the
 * AdView's listener, and show hands the loaded view to FullScreenAdActivity.
 */
package admob

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import helper.BannerPrebidHelper
import io.weldero.mobile.core.base.AdRequest as CoreAdRequest
import io.weldero.mobile.core.base.BaseInterstitialAd
import io.weldero.mobile.core.models.AdFormat
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.models.PrebidConfig
import io.weldero.mobile.core.utils.FullScreenAdActivity
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.Utils
import io.weldero.mobile.report.Earning
import io.weldero.mobile.report.Metrics
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import model.PrebidMethod
import org.prebid.mobile.admob.PrebidBannerAdapter
import org.prebid.mobile.api.data.FetchDemandResult
import org.prebid.mobile.api.mediation.MediationBannerAdUnit

/**
 * prebidConfig may be null; then isPrebid is false and every load goes straight to AdMob without a
 * demand fetch.
 */
class AdmobBannerFullScreen(
    id: String,
    adCode: String,
    appKeyId: String,
    timeDelay: Long,
    timeOut: Long,
    maxShow: Long,
    val prebidConfig: PrebidConfig?
) : BaseInterstitialAd(id, adCode, appKeyId, timeDelay, timeOut, maxShow) {
    /**
     * Replaced by a new view on each load that is actually needed, and cleared by destroy; a null
     * view makes isReady false on both paths.
     */
    var adView: AdView? = null

    /**
     * Built from the same id and prebidConfig; it supplies getPartnerId and is used by the load
     * listener to track Prebid events.
     */
    val partnerInfo = BannerPrebidHelper(id, prebidConfig)
    /**
     * Claimed once per startLoad, by loadAfterDemand when demand comes in time or else by
     * failOnTimeout, so the other one does nothing.
     */
    var demandFetched: Boolean = false
    /**
     * The listener is stored before any check, so error callbacks and later show callbacks both
     * reach the caller's listener.
     */
    override fun show(adRequest: CoreAdRequest) {
        adShowedListener = adRequest.adShowedListener
        if (!isAllowShow() || !isReady()) {
            // A failed show is reported as SHOW_ERROR while the frequency check still passes, and
            // as REJECT_BY_FREQUENCY once it does not.
            val code = if (checkIndexShow()) {
                ErrorCode.SHOW_ERROR
            } else {
                ErrorCode.REJECT_BY_FREQUENCY
            }
            callWhenError(adShowedListener, code)
            return
        }
        val context: Context = adRequest.context
        // isReady has already required a non-null adView, so the activity is started with the view
        // loaded by the last loadAndShow.
        adView?.also { view ->
            FullScreenAdActivity.startFullAd(
                context, AdFormat.Interstitial, view,
                AdmobBannerShowCallback(this, adRequest, context)
            )
        }
        // Runs after the activity is started, telling the cache listener that this ad is no longer
        // held.
        cacheListener?.onCacheChange(null)
    }

    /**
     * Chooses one of three outcomes: reject by frequency, report the already loaded ad, or start a
     * new load that ends in the AdView's listener.
     */
    override fun loadAndShow(autoShow: Boolean, adRequest: CoreAdRequest) {
        if (checkIndexShow()) {
            if (!isReady()) {
                val context = adRequest.context
                val extras = Bundle()
                // In debug builds a fixed ad unit id is used in place of adCode.
                val cAdCode = if (LogUtils.isDebug()) "ca-app-pub-3940256099942544/9214589741" else adCode

                // The same extras Bundle instance goes both into the request and, on the Prebid
                // path, into PrebidBannerCallback; the adapter class it is keyed by depends on
                // isPrebid.
                val request =
                    if (isPrebid()) AdRequest.Builder()
                        .addNetworkExtrasBundle(PrebidBannerAdapter::class.java, extras)
                        .build() else AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()

                // A new view is made on every load, so any view from a previous load is no longer
                // referenced here.
                adView = AdView(context)
                adView!!.adUnitId = cAdCode
                adView!!.setAdSize(AdSize.MEDIUM_RECTANGLE)
                adView!!.adListener = AdmobLegacyBannerListener(
                    this,
                    autoShow,
                    adRequest
                )
                // If Prebid is selected but no partner unit code is set, the banner falls back to
                // a direct loadAd with the Prebid-keyed request.
                val partnerUnitIdBidderCode = prebidConfig?.partnerUnitIdBidderCode
                if (isPrebid() && partnerUnitIdBidderCode != null) {
                    // The Prebid ad size 300x250 matches AdSize.MEDIUM_RECTANGLE set on the view.
                    val mediationUnit = MediationBannerAdUnit(
                        context, partnerUnitIdBidderCode, org.prebid.mobile.AdSize(300, 250),
                        PrebidBannerCallback(
                            requestBundle = extras, banner = this,
                            bannerAdView = adView!!
                        ),
                    )
                    // On this path loadAd is not called here; loadAfterDemand calls it later, and
                    // only if demand arrives within timeDelay.
                    startLoad(
                       adRequest=adRequest,
                        request=request,
                        mediationUnit = mediationUnit,
                    )
                } else {
                    adView!!.loadAd(request)
                }
                // The request metric is counted only for plain AdMob loads, including the case
                // where Prebid is off.
                if (!isPrebid()) {
                    updateReportNet(Metrics.Pa_Requests)
                }
                // Set after the load has been started, on the same view, so paid events from this
                // view are reported as earnings.
                adView?.setOnPaidEventListener { adValue ->
                    reportEarning(this, adValue)
                }

            } else {
                updateWhenAdReady(autoShow, adRequest, !isPrebid())
            }
        } else {
            updateWhenAdRejectFrequency(adRequest, false)
        }
    }


    /**
     * The Prebid path does not consult super.isAllowShow; it needs the frequency check to pass, no
     * ad of this base type already showing, and wasLoadTimeLessThanNHoursAgo(1).
     */
    override fun isAllowShow() =
        if (!isPrebid()) (adView != null && super.isAllowShow()) else (checkIndexShow() && !BaseInterstitialAd.isAdShowed() && wasLoadTimeLessThanNHoursAgo(
            1
        ))

    /**
     * The Prebid path also needs isLoaded and wasLoadTimeLessThanNHoursAgo(1) instead of
     * super.isReady.
     */
    override fun isReady() =
        if (!isPrebid()) (adView != null && super.isReady()) else (adView != null && isLoaded() && wasLoadTimeLessThanNHoursAgo(
            1
        ))

    override fun getPartnerId() = partnerInfo.partnerId


    /**
     * True only when a config exists and its method is ADMOB; a null config gives false.
     */
    override fun isPrebid() = prebidConfig?.prebidMethod == PrebidMethod.ADMOB


    /**
     * Clearing adView makes isReady false, so the next loadAndShow builds and loads a new view.
     */
    override fun destroy() {
        super.destroy()
        adView?.destroy()
        adView = null
    }

    /**
     * The reported class name is given as a string, not taken from the class.
     */
    override fun getCurrentClassFullName() = Utils.changeClass("AdmobBannerFullScreen")
    companion object {
        private fun reportEarning(
            banner: AdmobBannerFullScreen,
            adValue: AdValue
        ) {
            // valueMicros is in millionths of the currency unit, so the division by 1,000,000
            // scales the value from Utils.toUnit by that factor before it is reported with its
            // currency code.
            val earning = Utils.toUnit(adValue.valueMicros) / 1000000.0
            banner.updateReportNet(
                Metrics.Est_Earning,
                Earning(
                    earning,
                    adValue.currencyCode
                )
            )
        }
        private fun loadAfterDemand(
            startTime: Long,
            banner: AdmobBannerFullScreen,
            request: AdRequest,
            result: FetchDemandResult,
            executor: ExecutorService
        ) {
            val elapsed = System.currentTimeMillis() - startTime
            // The first demand result in time wins, and later callbacks are ignored.
            if (!banner.demandFetched) {
                val adView = banner.adView
                // Loads only if demand arrived within timeDelay ms, or at any time when timeDelay
                // is zero or less (no timeout). With timeDelay 2000 and elapsed 2500, nothing is
                // loaded here and failOnTimeout reports the failure.
                if (elapsed <= banner.timeDelay || banner.timeDelay <= 0) {
                    banner.demandFetched = true
                    executor.shutdown()
                    adView?.loadAd(request)
                }
            }
        }
        // Fetch demand and load banner
        private fun fetchDemandAndLoad(
            unit: MediationBannerAdUnit,
            startTime: Long,
            banner: AdmobBannerFullScreen,
            request: AdRequest,
            executor: ExecutorService
        ) {
            // loadAfterDemand does not read the result's status; any callback that arrives in time
            // starts the AdMob load.
            unit.fetchDemand { result ->
                loadAfterDemand(startTime, banner, request, result, executor)
            }
        }
        // Handle timeout if demand took too long
        private fun failOnTimeout(
            banner: AdmobBannerFullScreen,
            executor: ExecutorService,
            request: CoreAdRequest
        ) {
            // Does nothing if the demand path already claimed the flag; otherwise it claims it,
            // stops the executor and reports a load failure.
            if (!banner.demandFetched && !executor.isShutdown) {
                banner.demandFetched = true
                executor.shutdownNow()
                banner.updateWhenAdLoadFailed(request)
            }
        }
    }

    // Start the demand fetch and timeout scheduling
    private fun startLoad(
        adRequest: CoreAdRequest,
        request: AdRequest,
        mediationUnit: MediationBannerAdUnit
    ) {
        // A new executor is created for each load; whichever of loadAfterDemand and
        // failOnTimeout claims demandFetched shuts it down.
        val executor = Executors.newSingleThreadExecutor()
        // Reset before the fetch is queued, so a claim left over from an earlier load cannot block
        // this one.
        demandFetched = false
        val startTime = System.currentTimeMillis()

        // Start demand fetch
        executor.execute {
            fetchDemandAndLoad(
                unit = mediationUnit,
                startTime = startTime,
                banner = this,
                request = request,
                executor = executor
            )
        }

        // Start timeout monitoring
        if (timeDelay > 0) {
            // With timeDelay 0 or less no timer is posted, so only the demand callback can end the
            // load; with 2000, failOnTimeout runs 2 s later on the main thread.
            Handler(Looper.getMainLooper()).postDelayed({
                failOnTimeout(this, executor, adRequest)
            }, timeDelay)
        }
    }
}
