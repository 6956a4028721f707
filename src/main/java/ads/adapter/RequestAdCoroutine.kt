/*
 * Starts an ad request: when tryEnqueueRequest returns false, it sends a Requests metric and
 * fetches ads at once with an empty reject list, using a clone carrying the given callback.
 */
package ads.adapter

import app.report.Reporter
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.report.Metrics
import model.AdError

class RequestAdCoroutine(
    private val adInstance: WeldeRoAd,
    private val adId: String,
    private val adRequest: AdRequest,
    private val callback: AdLoaderCallback
) {
    fun startRequest() {
        if (!WeldeRoAd.tryEnqueueRequest(adInstance, adRequest, adId)) {
            Reporter.sendMetrics(Metrics.Requests, adId)
            val rejectList = mutableListOf<AdError>()
            WeldeRoAd.fetchAds(adInstance, adRequest.clone(callback), adId, rejectList)
        }
    }
}
