package io.weldero.mobile.core.utils

import java.net.URLEncoder

/**
 * Every server address of the SDK, under one base. The system property "weldero.server" is read
 * at each call, so a host (or a test) can point the SDK at another server before any request.
 */
object Constants {
    private const val DEFAULT_SERVER = "https://cdn.metrics-service.example"

    private fun base() = (System.getProperty("weldero.server") ?: DEFAULT_SERVER).trimEnd('/')

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    fun createURLInit(key: String) = "${base()}/init?key=${encode(key)}"

    /**
     * skipConfigs is the comma-joined list of config ids the server must not return again.
     */
    fun createURLGetAd(adUnitId: String, geo: String, device: String, skipConfigs: String) =
        "${base()}/config?adUnitId=${encode(adUnitId)}&geo=${encode(geo)}" +
            "&device=${encode(device)}&skip=${encode(skipConfigs)}"

    fun urlReports() = "${base()}/reports"

    fun urlPrebidReports() = "${base()}/prebid-reports"
}
