package app.adconfig

import ads.adapter.AdapterInitializer
import ads.adapter.InitDoneCallback
import ads.model.InitConfig
import ads.state.AdGlobalState
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.utils.LogUtils
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Fetches the app's init config and hands it to the initializer, which starts the server's
 * adapters; those tell the init listener once they are up.
 */
class InitRequestClient(private val initializer: AdapterInitializer) {

    companion object {
        /**
         * GET with HttpURLConnection. An HTTP error status (an unknown key gives 404) makes
         * inputStream throw, so every failure reaches the caller as an exception.
         */
        fun downloadText(url: String): String {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                return conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Never throws: it runs in the SDK's background scope, where an escaping exception would
     * cancel every coroutine. Any failure tells the init listener INIT_ERROR instead.
     */
    fun request(url: String) {
        try {
            LogUtils.d("Request init url : $url")
            val text = downloadText(url).also { LogUtils.d("Result init :$it") }
            val data = JSONObject(text).getJSONObject("data")
            initializer.initialize(
                InitConfig(
                    ortbUrl = data.optString("ortbUrl", ""),
                    deviceListUrl = data.optString("deviceListUrl", ""),
                    networkName = data.optString("networkName", ""),
                    adapterFlags = data.optInt("adapterFlags", 0),
                    deActiveListeners = data.optBoolean("deActiveListeners", false),
                    appKey = data.optString("appKey", ""),
                    priority = data.optInt("priority", 0),
                    timeoutMs = data.optLong("timeoutMs", 0),
                    retryCount = data.optInt("retryCount", 0),
                    adapterSettings = data.optString("adapterSettings", ""),
                    bundleId = data.optString("bundleId", "")
                )
            )
        } catch (e: Exception) {
            LogUtils.d("Init request failed : $e")
            // initialize() may have set initResult before failing; the post must publish false.
            AdGlobalState.initResult = false
            AdGlobalState.post(InitDoneCallback(WeldeRoAd.getInstance()))
        }
    }
}
