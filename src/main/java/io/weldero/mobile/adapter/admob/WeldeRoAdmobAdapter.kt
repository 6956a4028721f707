package io.weldero.mobile.adapter.admob

import admob.AdmobBanner
import admob.AdmobBannerFullScreen
import admob.AdmobInterstitial
import ads.model.AdAdapterState
import com.google.android.gms.ads.MobileAds
import io.weldero.mobile.core.adapter.WelderoAdapterConfig
import io.weldero.mobile.core.adapter.WelderoAdapterFactory
import io.weldero.mobile.core.base.BaseAd
import io.weldero.mobile.core.models.AdFormat
import io.weldero.mobile.core.utils.LogUtils

/**
 * The AdMob adapter. AdapterController finds it by name (network Admob) and builds it with the
 * config.
 */
class WeldeRoAdmobAdapter(private val config: WelderoAdapterConfig) : WelderoAdapterFactory {

    override fun initialize(callback: (Boolean) -> Unit) {
        try {
            MobileAds.initialize(config.context) { callback(true) }
        } catch (e: Exception) {
            LogUtils.d("[Adapter]", "Admob initialize failed : $e")
            callback(false)
        }
    }

    /**
     * A banner config shown as an interstitial is the medium rectangle in full screen
     * (AdmobBannerFullScreen). A config without a partner id uses its config id as the ad's id.
     */
    override fun createAd(state: AdAdapterState): BaseAd? {
        val id = state.partnerId ?: state.configId
        val appKeyId = state.appKeyId ?: ""
        return when {
            state.format == AdFormat.Banner && state.displayFormat == AdFormat.Interstitial ->
                AdmobBannerFullScreen(id, state.adCode, appKeyId, state.timeDelay, state.timeOut, state.maxShow, state.bidInfo)
            state.format == AdFormat.Banner ->
                AdmobBanner(id, state.adCode, appKeyId, state.timeDelay, state.timeOut, state.maxShow, state.bidInfo)
            state.format == AdFormat.Interstitial ->
                AdmobInterstitial(id, state.adCode, appKeyId, state.timeDelay, state.timeOut, state.maxShow, state.bidInfo)
            else -> null
        }
    }
}
