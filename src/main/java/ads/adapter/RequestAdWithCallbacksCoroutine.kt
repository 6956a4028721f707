/*
 * Starts an ad request carrying load and show listeners: when tryEnqueueRequest returns false, it
 * sends a Requests metric and fetches ads on the background scope with a clone of the request.
 */
package ads.adapter

import app.report.Reporter
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.report.Metrics
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import model.AdError

class RequestAdWithCallbacksCoroutine(
    private val adInstance: WeldeRoAd,
    private val adId: String,
    private val adRequest: AdRequest
) {
    fun startRequest() {
        if (!WeldeRoAd.tryEnqueueRequest(adInstance, adRequest, adId)) {
            Reporter.sendMetrics(Metrics.Requests, adId)
            val rejectList = mutableListOf<AdError>()
            // Shared with the load listener, which sees the request carrying both listeners
            val adRequestClone = Ref.ObjectRef<AdRequest>()
            // The reference holds the original until clone returns, because the load listener
            // receives it before the assignment.
            adRequestClone.element = adRequest
            adRequestClone.element = adRequest.clone(
                RequestLoaderListener(adRequest, adId, adRequestClone, adInstance),
                RequestShowedListener(adInstance, adRequest, adId)
            )
            adInstance.backgroundScope.launch {
                WeldeRoAd.fetchAds(adInstance, adRequestClone.element, adId, rejectList)
            }
        }
    }
}
