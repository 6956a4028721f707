/*
 * Turns SDK metric events into JSON reports and posts them in the background. sendMetrics gathers
 * app, device and country data into a Dimensions and hands it to dispatchMetric. dispatchMetric
 * maps each Metrics value to a server metric name and calls buildBody. It then submits a
 * ReportTask to the shared executor. Prebid_Request goes to the prebid endpoint, and the two error
 * metrics are neither logged nor sent.
 */
package app.report

import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.utils.AdSizeMapping
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.Utils
import io.weldero.mobile.report.Earning
import io.weldero.mobile.report.Metrics
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Reporter {

    /**
     * At most two reports are posted at once; further tasks wait in the pool's unbounded queue and
     * start in submission order.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * One instance is shared by every task; ReportTask only checks it for null to decide whether
     * to print debug logs.
     */
    val listener = ReportListener()

    fun sendMetrics(metrics: Metrics, adId: String) {
        // Because && binds tighter than ||, the guard reads as (known ad unit and pub device) or
        // dev mode; an unknown adId on a pub device is still reported unless dev mode is on.
        val adEntry = AdSizeMapping.adEntries.firstOrNull { it.adId == adId }
        // Known ad units are not reported on pub devices; nothing is reported in dev mode
        if (adEntry != null && LogUtils.isPubDevice() || LogUtils.isDevMode()) return

        val appId = WeldeRoAd.getKey()
        val appVersion = WeldeRoAd.getAppVersion()
        val country = Utils.GEO
        val device = WeldeRoAd.getDevice()

        // Only the required fields are set, so idPartner and format stay null, and org.json drops
        // keys put with null. configId stays empty and is omitted too.
        val dims = Dimensions(
            appId = appId,
            adId = adId,
            country = country,
            appVersion = appVersion,
            device = device
        )

        // No earning is passed, so bodies from this path never carry earning fields.
        dispatchMetric(metrics, dims, null)
    }

    fun dispatchMetric(metrics: Metrics, dims: Dimensions, earning: Earning?) {
        // Error metrics are kept out of the pub2 log as well as out of the reports below.
        if (metrics != Metrics.Loader_Error && metrics != Metrics.Show_Error) {
            LogUtils.pub2("${metrics.name} : $dims")
        }

        when (metrics) {
            // Server metric names differ from the enum names. For example, Requests sends
            // sdk_request, Pa_Requests sends pa_request and Viewability sends view_ability.
            Metrics.Click -> {
                val body = buildBody(dims, "click", earning)
                LogUtils.d("body : $body")
                executor.submit(
                    ReportTask(body, listener, false)
                )
            }
            Metrics.Pa_Inventories -> {
                val body = buildBody(dims, "pa_inventory", earning)
                LogUtils.d("body : $body")
                executor.submit(
                    ReportTask(body, listener, false)
                )
            }
            Metrics.Viewability -> {
                val body = buildBody(dims, "view_ability", earning)
                LogUtils.d("body : $body")
                executor.submit(
                    ReportTask(body, listener, false)
                )
            }
            Metrics.Est_Earning -> {
                val body = buildBody(dims, "est_earning", earning)
                LogUtils.d("body : $body")
                executor.submit(
                    ReportTask(body, listener, false)
                )
            }
            // Both error metrics are accepted but produce no request.
            Metrics.Show_Error, Metrics.Loader_Error -> {

            }
            Metrics.Requests -> {
                val body = buildBody(dims, "sdk_request", earning)
                LogUtils.d("body : $body")
                executor.submit(
                    ReportTask(body, listener, false)
                )
            }
            Metrics.Pa_Requests -> {
                val body = buildBody(dims, "pa_request", earning)
                LogUtils.d("body : $body")
                executor.submit(
                    ReportTask(body, listener, false)
                )
            }

            Metrics.Impression -> {
                val body = buildBody(dims, "impression", earning)
                LogUtils.d("body : $body")
                executor.submit(
                    ReportTask(body, listener, false)
                )
            }

            // This is the only branch that passes prebid = true.
            Metrics.Prebid_Request -> {
                val body = buildBody(dims, "prebid_request", earning)
                LogUtils.d("body : $body")
                executor.submit(
                    ReportTask(body, listener, true)
                )
            }
        }
    }

    fun buildBody(dim: Dimensions, metrics: String, earning: Earning?): String {
        val json = JSONObject().apply {
            put("appId", dim.appId)
            put("adUnitId", dim.adId)
            put("appVersion", dim.appVersion)
            // "Prebid_Request".lowercase() equals the "prebid_request" name passed above, so that
            // body gets listBidder in place of metric and partnerId.
            if (metrics != "Prebid_Request".lowercase()){
                put("metric", metrics)
                put("partnerId", dim.idPartner)
            }else{
                // A null bidder list becomes an empty array, so the listBidder key is always
                // present for prebid bodies.
                val array = dim.listBidder?.let { Utils.convertToJsonArray(it) } ?: JSONArray()
                put("listBidder",array)
            }
            put("platform", "Android")
            put("adFormat", dim.format)
            put("country", dim.country)
            put("device", dim.device)
            // The default empty configId keeps the key out of the body.
            if (dim.configId.isNotEmpty()){
                put("configId" , dim.configId)
            }
            // Earning fields are written only when a caller passes an Earning; sendMetrics always
            // passes null.
            if (earning != null){
                put("earningValue", earning.value)
                put("earningCurrency", earning.currency)
            }
        }

        return json.toString()
    }

}
