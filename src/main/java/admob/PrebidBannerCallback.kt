package admob

import android.os.Bundle
import com.google.android.gms.ads.AdView
import io.weldero.mobile.core.base.BaseAd
import io.weldero.mobile.core.utils.LogUtils
import org.prebid.mobile.api.mediation.listeners.PrebidMediationDelegate

/**
 * Prebid delegate of a banner: the won bid's keywords go into the extras bundle that the AdMob
 * request of bannerAdView carries, so the mediation adapter can serve the bid.
 */
class PrebidBannerCallback(
    private val requestBundle: Bundle,
    private val banner: BaseAd,
    private val bannerAdView: AdView?
) : PrebidMediationDelegate {

    override fun handleKeywordsUpdate(keywords: HashMap<String, String>?) {
        keywords?.forEach { (key, value) -> requestBundle.putString(key, value) }
        LogUtils.d("[Prebid]", "banner ${banner.adUnit} (${bannerAdView?.adUnitId}) keywords : $keywords")
    }
}
