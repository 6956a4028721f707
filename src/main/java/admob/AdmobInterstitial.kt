/*
 * Loads and shows an AdMob interstitial, optionally after fetching Prebid demand, under the
 * frequency and readiness rules of BaseInterstitialAd. loadAndShow either reports an already
 * loaded ad, or builds a request and loads it directly, or, on the Prebid path, calls startLoad.
 * startLoad runs the demand fetch on a single-thread executor and posts a main-looper timeout, and
 * the shared loadDone flag lets only the first of loadAfterDemandFetched and failOnTimeout act.
 * The loaded ad is stored by AdmobInterstitialLoadCallback and shown by show with a content
 * callback attached.
 */
package admob

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import helper.BannerPrebidHelper
import io.weldero.mobile.core.base.AdRequest as CoreAdRequest
import io.weldero.mobile.core.base.BaseInterstitialAd
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.models.PrebidConfig
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.Utils
import io.weldero.mobile.report.Metrics
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import model.PrebidMethod
import org.prebid.mobile.admob.CustomPrebidInterstitialAdapter
import org.prebid.mobile.api.data.FetchDemandResult
import org.prebid.mobile.api.mediation.MediationInterstitialAdUnit

/**
 * prebidConfig may be null; then isPrebid is false and loads go straight to InterstitialAd.load.
 */
class AdmobInterstitial(
    id: String,
    adCode: String,
    appKeyId: String,
    timeDelay: Long,
    timeOut: Long,
    maxShow: Long,
    val prebidConfig: PrebidConfig?
) : BaseInterstitialAd(id, adCode, appKeyId, timeDelay, timeOut, maxShow) {
    /**
     * Set by AdmobInterstitialLoadCallback on success and cleared on failure or destroy; readiness
     * checks treat null as not loaded.
     */
    var interstitialAd: InterstitialAd? = null
    val partnerInfo = BannerPrebidHelper(id, prebidConfig)
    /**
     * Unlike the banner, only isAllowShow is checked here, and the ad can only be shown from an
     * Activity context.
     */
    override fun show(adRequest: CoreAdRequest) {
        val context = adRequest.context
        adShowedListener = adRequest.adShowedListener
        if (!isAllowShow()) {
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
        if (context is Activity) {
            // The content callback is attached before show so that it receives every full-screen
            // event of this showing.
            interstitialAd?.fullScreenContentCallback = AdmobInterstitialContentCallback(
                this,
                adRequest,
                context,
            )
            interstitialAd?.show(context)
        } else {
            callWhenError(adShowedListener, ErrorCode.SHOW_ERROR)
        }
    }

    /**
     * The Prebid path also requires isLoaded and wasLoadTimeLessThanNHoursAgo(1) instead of
     * super.isReady.
     */
    override fun isReady() =
        if (!isPrebid()) (interstitialAd != null && super.isReady()) else (interstitialAd != null && isLoaded() && wasLoadTimeLessThanNHoursAgo(
            1
        ))

    /**
     * Chooses one of three outcomes: reject by frequency, report the already loaded ad, or start a
     * load that ends in AdmobInterstitialLoadCallback.
     */
    override fun loadAndShow(autoShow: Boolean, adRequest: CoreAdRequest) {
        if (checkIndexShow()) {
            if (!isReady()) {
                val context: Context = adRequest.context
                val extras = Bundle()
                // Only the Prebid request carries the extras Bundle, keyed by
                // CustomPrebidInterstitialAdapter; that same Bundle instance is also given to
                // PrebidInterstitialCallback.
                val request =
                    if (isPrebid()) AdRequest.Builder()
                        .addNetworkExtrasBundle(
                            CustomPrebidInterstitialAdapter::class.java,
                            extras
                        )
                        .build() else AdRequest.Builder()
                        .build()
                val adLoadCallback: AdmobInterstitialLoadCallback =
                    AdmobInterstitialLoadCallback(
                        owner = this,
                        autoShow = autoShow,
                        request = adRequest
                    )
                // In debug builds a fixed ad unit id is used in place of adCode.
                val cAdCode = if (LogUtils.isDebug()) "ca-app-pub-3940256099942544/1033173712" else adCode
                LogUtils.d("adCode : $cAdCode")
                val partnerUnitIdBidderCode = prebidConfig?.partnerUnitIdBidderCode
                // If Prebid is selected but no partner unit code is set, the load goes directly to
                // InterstitialAd.load with the Prebid request.
                if (isPrebid() && partnerUnitIdBidderCode != null) {
                    LogUtils.d("partnerUnitIdBidderCode : ${prebidConfig?.partnerUnitIdBidderCode}")
                    val mediationAdUnit = MediationInterstitialAdUnit(
                        context,
                        partnerUnitIdBidderCode,
                        partnerInfo.adSize(),
                        PrebidInterstitialCallback(
                            requestBundle = extras,
                            banner = this
                        )
                    )
                    // No load starts here on this path; loadAfterDemandFetched starts it once
                    // demand arrives.
                    startLoad(
                        context = context,
                        adRequest = adRequest,
                        mediationUnit = mediationAdUnit,
                        cAdCode=cAdCode,
                        request=request,
                        callback=adLoadCallback
                    )
                } else {
                    LogUtils.d("call load")
                    InterstitialAd.load(
                        context, cAdCode,
                        request, adLoadCallback
                    )
                }

                // The request metric is counted only for plain AdMob loads, including the case
                // where Prebid is off.
                if (!isPrebid()) {
                    updateReportNet(Metrics.Pa_Requests)
                }
            } else {
                updateWhenAdReady(autoShow, adRequest, !isPrebid())
            }
        } else {
            updateWhenAdRejectFrequency(adRequest, false)
        }
    }

    /**
     * The non-Prebid path needs isLoaded together with super.isAllowShow; the Prebid path needs
     * the frequency check, no ad of this base type already showing, and
     * wasLoadTimeLessThanNHoursAgo(1).
     */
    override fun isAllowShow() =
        if (!isPrebid()) (isLoaded() && super.isAllowShow()) else (checkIndexShow() && !BaseInterstitialAd.isAdShowed() && wasLoadTimeLessThanNHoursAgo(
            1
        ))

    override fun getPartnerId() = partnerInfo.partnerId

    override fun isPrebid() = prebidConfig?.prebidMethod == PrebidMethod.ADMOB

    /**
     * Dropping the ad makes both readiness checks false, so the next loadAndShow loads again.
     */
    override fun destroy() {
        super.destroy()
        interstitialAd = null
    }

    override fun getCurrentClassFullName() = Utils.changeClass("AdmobInterstitial")

    companion object {
        var loadCount = 0

        fun loadInterstitial(
            context: Context,
            adCode: String,
            request: AdRequest,
            callback: InterstitialAdLoadCallback
        ) {
            InterstitialAd.load(context, adCode, request, callback)
        }

        private fun loadAfterDemandFetched(
            startTime: Long,
            interstitial: AdmobInterstitial,
            adRequest: CoreAdRequest,
            context: Context,
            cAdCode: String,
            request: AdRequest,
            callback: InterstitialAdLoadCallback,
            result: FetchDemandResult,
            executor: ExecutorService
        ) {
            val elapsed: Long = System.currentTimeMillis() - startTime
            LogUtils.d("call elapsed :$elapsed")
            // Unlike the banner, this path claims loadDone even when the result arrives late; a
            // late result then ends the load as a failure instead of leaving it to the timer.
            if (!interstitial.loadDone) {
                interstitial.loadDone = true
                executor.shutdown()
                // A late result is reported as a failure here. With timeDelay 3000 and elapsed
                // 3200 the load fails, and a timeDelay of zero or less (no timeout) never fails.
                if (0 < interstitial.timeDelay && interstitial.timeDelay < elapsed) {
                    interstitial.updateWhenAdLoadFailed(adRequest)
                } else {
                    // Posted to the main looper because the demand callback may arrive on another
                    // thread, so the load itself runs on the main thread.
                    Handler(Looper.getMainLooper()).post {
                        loadInterstitial(context, cAdCode, request, callback)
                    }
                }
            }
        }

        private fun fetchDemandAndLoad(
            mediationUnit: MediationInterstitialAdUnit,
            startTime: Long,
            interstitial: AdmobInterstitial,
            adRequest: CoreAdRequest,
            context: Context,
            cAdCode: String,
            request: AdRequest,
            callback: InterstitialAdLoadCallback,
            executor: ExecutorService
        ) {
            // The fetch result is passed along but is not inspected; any callback leads to either
            // a load or a late failure.
            mediationUnit.fetchDemand { result ->
                loadAfterDemandFetched(
                    startTime = startTime,
                    interstitial = interstitial,
                    adRequest = adRequest,
                    context = context,
                    cAdCode = cAdCode,
                    request = request,
                    callback = callback,
                    result = result,
                    executor = executor
                )
            }
        }

        private fun failOnTimeout(
            interstitialAd: AdmobInterstitial,
            executor: ExecutorService,
            request: CoreAdRequest
        ) {
            // Does nothing if the demand path already claimed loadDone; otherwise it claims it,
            // stops the executor and reports a load failure.
            if (!interstitialAd.loadDone && !executor.isShutdown) {
                interstitialAd.loadDone = true
                executor.shutdownNow()
                interstitialAd.updateWhenAdLoadFailed(request)
            }
        }
    }


    /**
     * Guards a single load: false while a Prebid load is in flight, and true once the demand path
     * or the timeout has acted.
     */
    var loadDone: Boolean = false
    private fun startLoad(
        context: Context,
        adRequest: CoreAdRequest,
        mediationUnit: MediationInterstitialAdUnit,
        cAdCode: String,
        request: AdRequest,
        callback: InterstitialAdLoadCallback

    ) {
        // A new executor is created for each load; whichever of the demand path and
        // failOnTimeout sets loadDone shuts it down.
        val executor = Executors.newSingleThreadExecutor()
        // Reset before the fetch is queued, so a flag left over from an earlier load cannot block
        // this one.
        loadDone = false
        val startTime = System.currentTimeMillis()

        executor.execute {
            fetchDemandAndLoad(
                mediationUnit = mediationUnit,
                startTime = startTime,
                interstitial = this,
                adRequest = adRequest,
                context = context,
                cAdCode = cAdCode,
                request = request,
                callback = callback,
                executor = executor,
            )
        }

        // With timeDelay 0 or less no timer is posted, so only the demand callback ends the load;
        // with 3000, failOnTimeout runs 3 s later on the main thread.
        if (timeDelay > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                failOnTimeout(this, executor, adRequest)
            }, timeDelay)
        }
    }
}
