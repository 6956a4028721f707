package ads.adapter

import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.utils.LogUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import model.AdError

/**
 * The retry onAdRequestError launches: fetches the unit again, sending the rejected configs as the
 * skip list so the server serves the next one.
 */
class LoadRetryCoroutine(
    private val ad: WeldeRoAd,
    private val unit: String,
    private val rejectList: MutableList<AdError>,
    private val requestRef: Ref.ObjectRef<AdRequest>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            WeldeRoAd.fetchAds(ad, requestRef.element, unit, rejectList)
        } catch (e: Exception) {
            // Both scopes share one Job, so the failure ends this request instead of escaping.
            LogUtils.d("retry of $unit failed : $e")
            requestRef.element.adLoaderListener?.onError(ErrorCode.NO_AD)
        }
    }
}
