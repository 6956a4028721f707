package io.weldero.mobile.core.base

import app.report.Dimensions
import app.report.Reporter
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.interfaces.AdShowedListener
import io.weldero.mobile.core.models.AdFormat
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.Utils
import io.weldero.mobile.report.Earning
import io.weldero.mobile.report.Metrics
import model.AdError

/**
 * One ad of one served config. id is the partner id, adCode the network's unit id, timeDelay the
 * refresh delay in ms, and timeOut / maxShow the config's frequency window in ms and its cap.
 */
abstract class BaseAd(
    val id: String,
    val adCode: String,
    val appKeyId: String,
    val timeDelay: Long,
    val timeOut: Long,
    val maxShow: Long
) {
    var adUnit: String? = null
    var adConfigId: String? = null
    var loadTime: Long = 0

    @JvmField
    var isLoaded = false

    var configIndex: Int = 0
    var cacheListener: CacheListener? = null
    var adShowedListener: AdShowedListener? = null

    /**
     * The owner replaces it with the skip list of the request, so a rejected config is skipped by
     * the retry that follows.
     */
    var rejectList: MutableList<AdError> = mutableListOf()

    /**
     * The config's bidders, which prebid reports carry.
     */
    var listBidder: List<String>? = null

    fun isLoaded() = isLoaded

    fun load(request: AdRequest) = loadAndShow(false, request)

    abstract fun loadAndShow(show: Boolean, request: AdRequest)

    abstract fun show(request: AdRequest)

    abstract fun getCountAdShow(): Long

    open fun isReady(): Boolean = isLoaded

    open fun isAllowShow(): Boolean = true

    open fun destroy() {
    }

    open fun getPartnerId(): String = id

    /**
     * Adds this config to the skip list once; the list is shared, so a second reject of the same
     * config would only send its id twice.
     */
    fun rejectAd() {
        val configId = adConfigId ?: id
        synchronized(rejectList) {
            if (rejectList.none { it.configId == configId }) {
                LogUtils.d("rejectAd : $configId")
                rejectList.add(AdError(message = "rejected by $adUnit", configId = configId))
            }
        }
    }

    fun updateReportNet(metrics: Metrics, earning: Earning? = null) {
        // Debug sessions use test ad units, so their numbers would only pollute the reports.
        if (LogUtils.isDevMode()) return
        val format = if (this is BaseBannerAd) AdFormat.Banner else AdFormat.Interstitial
        val dims = Dimensions(
            appId = WeldeRoAd.getKey(),
            adSource = getPartnerId(),
            adId = adUnit ?: "",
            idPartner = getPartnerId(),
            country = Utils.GEO,
            format = format.name,
            appVersion = WeldeRoAd.getAppVersion(),
            device = WeldeRoAd.getDevice(),
            configId = adConfigId ?: "",
            listBidder = listBidder
        )
        Reporter.dispatchMetric(metrics, dims, earning)
    }

    fun updateReportImpression(request: AdRequest) {
        LogUtils.d("impression : $adUnit in ${request.view?.javaClass?.simpleName ?: "full screen"}")
        updateReportNet(Metrics.Impression)
    }
}
