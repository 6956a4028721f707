package app.adconfig

import java.net.URLEncoder

/**
 * The device test list endpoint (its address comes from the init config).
 */
class DeviceApi(val url: String) {

    /**
     * Returns the raw answer; DeviceTestListTask parses it and turns any exception into a failure.
     */
    fun fetchDeviceTestList(appKey: String, deviceId: String, publisherId: String): String {
        val query = listOf("appKey" to appKey, "deviceId" to deviceId, "publisherId" to publisherId)
            .joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }
        val separator = if (url.contains('?')) "&" else "?"
        return InitRequestClient.downloadText("$url$separator$query")
    }
}
