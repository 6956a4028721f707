/*
 * Fetches the ad configuration for one ad unit on a shared background pool, turns it into an
 * AdAdapterState and hands the result or an error code to the ConfigTaskListener. submit queues
 * executeRequest on the pool; executeRequest either answers from a built-in payload in debug mode
 * or downloads the URL in the request, parses it as JSON and passes it to parseResponse.
 * parseResponse reads the "data" object, passes frequency limits to ShowLimitReporter and per-unit
 * limits to SkipAdUnitProvider, then builds the state with Utils.parseAdNetConfig. Parsing
 * failures surface as ConfigException, which executeRequest maps to CHANGE_FREQUENCY or NO_AD
 * callbacks.
 */
package app.adconfig

import android.util.Base64
import ads.adapter.ConfigTaskListener
import io.weldero.mobile.core.interfaces.IAdModel
import io.weldero.mobile.core.models.AdFormat
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.ShowLimitReporter
import io.weldero.mobile.core.utils.SkipAdUnitProvider
import io.weldero.mobile.core.utils.Utils
import ads.model.AdAdapterState
import adapter.SourceType
import network.AdNetwork
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AdConfigLoader(val listener: ConfigTaskListener) {
    companion object {
        /**
         * Shared by every AdConfigLoader instance; a cached pool creates threads on demand and
         * reuses idle ones, so concurrent requests run in parallel with no fixed cap.
         */
        val executor: ExecutorService = Executors.newCachedThreadPool()
    }

    /**
     * request.first is the config URL and request.second the ad model. Returns at once; the result
     * or error reaches the listener later, on a pool thread rather than the caller's thread.
     */
    fun submit(request: Pair<String, IAdModel>) {
        executor.submit {
            executeRequest(request, this)
        }
    }

    /**
     * Runs synchronously on the calling thread, so calling it directly from the main thread would
     * block on the download; submit passes this loader as task, whose listener receives both
     * results and errors.
     */
    fun executeRequest(
        request: Pair<String, IAdModel>,
        task: AdConfigLoader,
    ) {
        try {
            // In debug mode this ad unit is answered with a built-in ORTB native test ad.
            val jsonText = if (request.second.adUnit == "test_native_ad_ORTB" && LogUtils.isDebug) {
              task.listener.onConfigResult(AdAdapterState(
                AdNetwork.ORTB,
                AdFormat.Native,
                AdFormat.Native,
                Base64.decode("ewogICAgImxpbmsiOiB7CiAgICAgICJ1cmwiOiAiaHR0cHM6Ly9zdGFnZS5wdWJzdGFyLmlvLyIKICAgIH0sCiAgICAiYXNzZXRzIjogWwogICAgICB7CiAgICAgICAgImlkIjogMTIzLAogICAgICAgICJyZXF1aXJlZCI6IDEsCiAgICAgICAgInRpdGxlIjogewogICAgICAgICAgInRleHQiOiAiV2F0Y2ggdGhpcyBhd2Vzb21lIHRoaW5nIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyNCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJ2aWRlbyI6IHsKICAgICAgICAgICJ2YXN0dGFnIjogImh0dHBzOi8vcHViYWRzLmcuZG91YmxlY2xpY2submV0L2dhbXBhZC9hZHM/aXU9LzIxNzc1NzQ0OTIzL2V4dGVybmFsL3NpbmdsZV9wcmVyb2xsX3NraXBwYWJsZSZzej02NDB4NDgwJmNpdV9zenM9MzAweDI1MCUyQzcyOHg5MCZnZGZwX3JlcT0xJm91dHB1dD12YXN0JnVudmlld2VkX3Bvc2l0aW9uX3N0YXJ0PTEmZW52PXZwJmltcGw9cyZjb3JyZWxhdG9yPSIKICAgICAgICB9CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAxMjUsCiAgICAgICAgInJlcXVpcmVkIjogMSwKICAgICAgICAiaW1nIjogewogICAgICAgICJ0eXBlIiA6IDEsCiAgICAgICAgICAidXJsIjogImh0dHBzOi8vaS5pYmIuY28vU1Y3ZE41Mi9sb2dvLXB1YnN0YXIuanBnIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyOCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJpbWciOiB7CiAgICAgICAgICAidHlwZSIgOiAzLCAgICAgICAgICAgIAogICAgICAgICAgInVybCI6ICJodHRwczovL3B1YmZ1dHVyZS5jb20vc3RhdGljL21lZGlhL2Jhbm5lcjEuMGFmNzg2MDAucG5nIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyNiwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJkYXRhIjogewogICAgICAgICAgInR5cGUiIDogMSwgICAgICAgICAgICAKICAgICAgICAgICJ2YWx1ZSI6ICJNeSBCcmFuZCIKICAgICAgICB9CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAxMjcsCiAgICAgICAgInJlcXVpcmVkIjogMSwKICAgICAgICAiZGF0YSI6IHsKICAgICAgICAgICJ0eXBlIiA6IDIsICAgICAgICAgICAgCiAgICAgICAgICAidmFsdWUiOiAiV2F0Y2ggYWxsIGFib3V0IHRoaXMgYXdlc29tZSBzdG9yeSBvZiBzb21lb25lIHVzaW5nIG15IHByb2R1Y3QuIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyOCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJkYXRhIjogewogICAgICAgICAgInR5cGUiIDogMTIsICAgICAgICAgICAgCiAgICAgICAgICAidmFsdWUiOiAiT1BFTiIKICAgICAgICB9CiAgICAgIH0KICAgIF0KICB9", Base64.DEFAULT).decodeToString(),
                Base64.decode("ewogICAgImxpbmsiOiB7CiAgICAgICJ1cmwiOiAiaHR0cHM6Ly9zdGFnZS5wdWJzdGFyLmlvLyIKICAgIH0sCiAgICAiYXNzZXRzIjogWwogICAgICB7CiAgICAgICAgImlkIjogMTIzLAogICAgICAgICJyZXF1aXJlZCI6IDEsCiAgICAgICAgInRpdGxlIjogewogICAgICAgICAgInRleHQiOiAiV2F0Y2ggdGhpcyBhd2Vzb21lIHRoaW5nIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyNCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJ2aWRlbyI6IHsKICAgICAgICAgICJ2YXN0dGFnIjogImh0dHBzOi8vcHViYWRzLmcuZG91YmxlY2xpY2submV0L2dhbXBhZC9hZHM/aXU9LzIxNzc1NzQ0OTIzL2V4dGVybmFsL3NpbmdsZV9wcmVyb2xsX3NraXBwYWJsZSZzej02NDB4NDgwJmNpdV9zenM9MzAweDI1MCUyQzcyOHg5MCZnZGZwX3JlcT0xJm91dHB1dD12YXN0JnVudmlld2VkX3Bvc2l0aW9uX3N0YXJ0PTEmZW52PXZwJmltcGw9cyZjb3JyZWxhdG9yPSIKICAgICAgICB9CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAxMjUsCiAgICAgICAgInJlcXVpcmVkIjogMSwKICAgICAgICAiaW1nIjogewogICAgICAgICJ0eXBlIiA6IDEsCiAgICAgICAgICAidXJsIjogImh0dHBzOi8vaS5pYmIuY28vU1Y3ZE41Mi9sb2dvLXB1YnN0YXIuanBnIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyOCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJpbWciOiB7CiAgICAgICAgICAidHlwZSIgOiAzLCAgICAgICAgICAgIAogICAgICAgICAgInVybCI6ICJodHRwczovL3B1YmZ1dHVyZS5jb20vc3RhdGljL21lZGlhL2Jhbm5lcjEuMGFmNzg2MDAucG5nIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyNiwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJkYXRhIjogewogICAgICAgICAgInR5cGUiIDogMSwgICAgICAgICAgICAKICAgICAgICAgICJ2YWx1ZSI6ICJNeSBCcmFuZCIKICAgICAgICB9CiAgICAgIH0sCiAgICAgIHsKICAgICAgICAiaWQiOiAxMjcsCiAgICAgICAgInJlcXVpcmVkIjogMSwKICAgICAgICAiZGF0YSI6IHsKICAgICAgICAgICJ0eXBlIiA6IDIsICAgICAgICAgICAgCiAgICAgICAgICAidmFsdWUiOiAiV2F0Y2ggYWxsIGFib3V0IHRoaXMgYXdlc29tZSBzdG9yeSBvZiBzb21lb25lIHVzaW5nIG15IHByb2R1Y3QuIgogICAgICAgIH0KICAgICAgfSwKICAgICAgewogICAgICAgICJpZCI6IDEyOCwKICAgICAgICAicmVxdWlyZWQiOiAxLAogICAgICAgICJkYXRhIjogewogICAgICAgICAgInR5cGUiIDogMTIsICAgICAgICAgICAgCiAgICAgICAgICAidmFsdWUiOiAiT1BFTiIKICAgICAgICB9CiAgICAgIH0KICAgIF0KICB9", Base64.DEFAULT).decodeToString(),
                "",
                -1L,
                -1L,
                -1L,
                -1L,
                "1234",
                false,
                request.second,
                null,
                SourceType.Direct,
                null,
                null,
                null
              ))
              // Because return has type Nothing, the if expression still yields a String from the
              // else branch alone, and the debug path skips downloading, JSON parsing and the
              // error handling below.
              return;
            } else {
                LogUtils.d("Request url : ${request.first}")
                // Exceptions from downloadText, such as a malformed URL or an unreachable host,
                // fall into the catch below and end as NO_AD.
                downloadText(request.first).also {
                    LogUtils.d("Result Get Config :$it")
                }
            }
            // Text that is not a JSON object, including an empty body, makes this constructor
            // throw, which also ends as NO_AD.
            val response = JSONObject(jsonText)
            // The listener gets a state only when parseResponse returns normally; any
            // ConfigException it throws skips this call.
            task.listener.onConfigResult(parseResponse(response, request.second))
        } catch (e: Exception) {
            LogUtils.d("Exception : $e")
            val taskListener = task.listener
            // A frequency change fails only the current request with CHANGE_FREQUENCY; the reject
            // list and pending requests are left alone.
            if (e is ConfigException && e.changeFrequency) {
                // Only the current request's loader listener hears of it; if adLoaderListener is
                // null nobody is notified.
                taskListener.adRequest.adLoaderListener?.onError(ErrorCode.CHANGE_FREQUENCY)
            } else {
                // Any other failure (network, malformed JSON, missing "data" or "config") clears
                // the reject list and fails every pending request for this ad unit, on the main
                // scope, then the current one, with NO_AD.
                taskListener.rejectList.clear()
                // Each pending NO_AD callback is launched on mainScope, so it runs later and may
                // come after the current request's callback below.
                for (pending in taskListener.weldeRoAd.pollRequests(taskListener.adUnitId)) {
                    taskListener.weldeRoAd.mainScope.launch { pending.adLoaderListener?.onError(ErrorCode.NO_AD) }
                }
                // Unlike the pending requests, this callback is invoked directly on the worker
                // thread, not through mainScope.
                taskListener.adRequest.adLoaderListener?.onError(ErrorCode.NO_AD)
            }
        }

    }

    /**
     * Reads the whole body line by line; readLine drops the line terminators, so the returned text
     * has its newlines removed, which JSON parsing tolerates since they only separate tokens.
     * HttpURLConnection throws when the status is an HTTP error, so error bodies are never
     * returned here.
     */
    fun downloadText(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        try {
            val br = BufferedReader(InputStreamReader(conn.inputStream))
            val sb = StringBuilder()
            var line: String?
            while (br.readLine().also { line = it } != null) {
                sb.append(line)
            }
            return sb.toString()
        } finally {
            // Runs whether reading succeeded or threw, releasing the connection in both cases.
            conn.disconnect()
        }
    }

    /**
     * Expects {"data": {"config": {...}, "frequency": [...], "adUnitConfig": {...}}}. A missing
     * "data" or "config" throws with changeFrequency false, which executeRequest treats as a
     * general NO_AD failure.
     */
    fun parseResponse(data: JSONObject, adModel: IAdModel): AdAdapterState {
        val root = data.optJSONObject("data") ?: throw ConfigException(changeFrequency = false)

        val config = root.optJSONObject("config") ?: throw ConfigException(changeFrequency = false)
        // A missing "frequency" array is treated as empty rather than as an error.
        val frequencyArray = root.optJSONArray("frequency") ?: JSONArray()

        // mapNotNull skips elements that are not JSON objects; absent fields default to "" for
        // configId and 0 for the limits.
        val frequencyList = (0 until frequencyArray.length()).mapNotNull { i ->
            frequencyArray.optJSONObject(i)?.let {
                // maxImpressionTime is multiplied by 1000, so 30 becomes 30000; zero or negative
                // values become 0.
                AdConfigEntry(
                    configId = it.optString("configId", ""),
                    maxImpressionsPerUser = it.optLong("maxImpressionsPerUser", 0),
                    maxImpressionTime = it.optLong("maxImpressionTime", 0).let { time ->
                        if (time > 0) time * 1000 else 0L
                    }
                )
            }
        }

        // Evaluated before the configId check, so its result both feeds parseAdNetConfig on
        // success and decides which kind of failure is reported when configId is absent.
        val shouldChangeFrequency = ShowLimitReporter.shouldChangeFrequency(
            adModel.adUnit, frequencyList
        )

        // Optional; when present, the unit's limits go to SkipAdUnitProvider with the same 0
        // defaults and ×1000 rule, so 60 becomes 60000. This happens before the configId check, so
        // it takes effect even if the method then throws.
        root.optJSONObject("adUnitConfig")?.let {
            SkipAdUnitProvider.addSkipAdUnit(
                adModel.adUnit,
                it.optLong("maxImpressionsPerUser", 0),
                it.optLong("maxImpressionTime", 0).let { time ->
                    if (time > 0) time * 1000 else 0L
                }
            )
        }
        // Without configId the config is rejected: if shouldChangeFrequency is true,
        // executeRequest fails only this request with CHANGE_FREQUENCY; otherwise every pending
        // request for the unit fails with NO_AD.
        if (config.has("configId")) {
            return Utils.parseAdNetConfig(config, adModel, shouldChangeFrequency)
        } else {
            throw ConfigException(shouldChangeFrequency)
        }
    }

}
