package helper

import io.weldero.mobile.core.models.PrebidConfig
import io.weldero.mobile.core.utils.LogUtils
import org.prebid.mobile.AdSize
import org.prebid.mobile.eventhandlers.AdEvent

/**
 * The Prebid side of one AdMob ad: its partner id, the events its loads end in, and the size an
 * interstitial demand request asks for.
 */
class BannerPrebidHelper(id: String, private val prebidConfig: PrebidConfig?) {

    val partnerId: String = id

    fun trackEvent(event: AdEvent) {
        LogUtils.d("[Prebid]", "$partnerId ${prebidConfig?.partnerUnitIdBidderCode ?: "direct"} : $event")
    }

    /**
     * Portrait full screen, the size interstitial demand is bid for.
     */
    fun adSize(): AdSize = AdSize(320, 480)
}
