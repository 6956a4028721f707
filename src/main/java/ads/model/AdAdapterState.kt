package ads.model

import adapter.SourceType
import android.os.Looper
import app.adapter.AdapterController
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.base.BaseAd
import io.weldero.mobile.core.base.BaseAdTimeOutAndMaxShow
import io.weldero.mobile.core.base.CacheListener
import io.weldero.mobile.core.interfaces.IAdModel
import io.weldero.mobile.core.models.AdFormat
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.models.PrebidConfig
import io.weldero.mobile.core.utils.LogUtils
import kotlinx.coroutines.launch
import model.AdError
import network.AdNetwork

/**
 * One served config of an ad unit and the ad made from it. The ad is created once, by the factory
 * of the config's network, and reports back here as its CacheListener, so `loadedAd` is the ad
 * while it is loaded and cached, and null once it is shown or failed.
 */
class AdAdapterState(
    val adNetwork: AdNetwork,
    val format: AdFormat,
    val displayFormat: AdFormat,
    val markup: String,
    val markup2: String,
    val adCode: String,
    val timeDelay: Long,
    val timeOut: Long,
    val maxShow: Long,
    val maxLoadTime: Long,
    val configId: String,
    val changeFrequency: Boolean,
    val adModel: IAdModel,
    val bidInfo: PrebidConfig?,
    val sourceType: SourceType,
    val partnerId: String?,
    val appKeyId: String?,
    val bidders: List<String>?
) : CacheListener {

    @Volatile
    var loadedAd: BaseAd? = null

    /**
     * The skip list of the request that fetched this config (ConfigTaskListener sets it). The ad
     * rejects into it, so the retry that follows skips this config.
     */
    var rejectList: MutableList<AdError> = mutableListOf()

    val adUnitId: String get() = adModel.adUnit

    private var ad: BaseAd? = null

    override fun onCacheChange(ad: BaseAd?, loadNext: Boolean) {
        loadedAd = ad
    }

    /**
     * Loads (or, when already loaded, re-offers) the config's ad; a network without a factory or
     * a format it can't make ends the request with NO_AD.
     */
    fun load(request: AdRequest) {
        // Ads build views and timers, which need the main thread; fetchAds reuses a state from the
        // IO scope.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            WeldeRoAd.getScopeMain().launch { load(request) }
            return
        }
        try {
            val ad = obtainAd()
            if (ad == null) {
                LogUtils.d("no ad for $adNetwork $format config $configId")
                request.adLoaderListener?.onError(ErrorCode.NO_AD)
                return
            }
            if (maxLoadTime > 0) {
                (ad as? BaseAdTimeOutAndMaxShow)?.callCountDownTask(maxLoadTime, request)
            }
            ad.load(request)
        } catch (e: Exception) {
            // This runs inside the SDK's coroutines, where an escaping exception would cancel
            // every one of them.
            LogUtils.d("load of config $configId failed : $e")
            request.adLoaderListener?.onError(ErrorCode.NO_AD)
        }
    }

    /**
     * Shows the cached ad. autoReload is what ShowAdCoroutine asks for; the ad itself schedules
     * its reload (banner refresh, next interstitial on hide).
     */
    fun show(autoReload: Boolean, request: AdRequest) {
        val ad = loadedAd
        LogUtils.d("show config $configId autoReload=$autoReload")
        if (ad == null) {
            // Shown or failed since the caller looked.
            request.adShowedListener?.onError(ErrorCode.SHOW_ERROR)
            return
        }
        ad.show(request)
    }

    @Synchronized
    private fun obtainAd(): BaseAd? {
        ad?.let { return it }
        val created = AdapterController.adapters[adNetwork]?.createAd(this) ?: return null
        created.adUnit = adUnitId
        created.adConfigId = configId
        created.cacheListener = this
        created.rejectList = rejectList
        created.listBidder = bidders
        ad = created
        return created
    }
}
