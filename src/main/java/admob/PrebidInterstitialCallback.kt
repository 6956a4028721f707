package admob

import android.os.Bundle
import io.weldero.mobile.core.base.BaseAd
import io.weldero.mobile.core.utils.LogUtils
import org.prebid.mobile.api.mediation.listeners.PrebidMediationDelegate

/**
 * Prebid delegate of an interstitial: the won bid's keywords go into the extras bundle of the
 * AdMob request that follows the demand fetch.
 */
class PrebidInterstitialCallback(
    private val requestBundle: Bundle,
    private val banner: BaseAd
) : PrebidMediationDelegate {

    override fun handleKeywordsUpdate(keywords: HashMap<String, String>?) {
        keywords?.forEach { (key, value) -> requestBundle.putString(key, value) }
        LogUtils.d("[Prebid]", "interstitial ${banner.adUnit} keywords : $keywords")
    }
}
