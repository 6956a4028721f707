package io.weldero.mobile.core.utils

import adapter.SourceType
import ads.model.AdAdapterState
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import app.adconfig.DeviceApi
import app.adconfig.DeviceTestListTask
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.base.BannerAdRequest
import io.weldero.mobile.core.interfaces.IAdModel
import io.weldero.mobile.core.models.AdFormat
import io.weldero.mobile.core.models.PrebidConfig
import java.util.Locale
import java.util.UUID
import model.AdError
import model.PrebidMethod
import network.AdNetwork
import org.json.JSONArray
import org.json.JSONObject

object Utils {
    /**
     * The country the config and the reports are asked for, from the device locale.
     */
    @JvmField
    var GEO: String = Locale.getDefault().country

    private const val SHIMMER_CTA = 0xFFDADCE0.toInt()
    private const val SHIMMER_BACKGROUND = 0xFFF1F3F4.toInt()

    fun getGEO() = GEO

    @Suppress("DEPRECATION")
    fun getMetaData(context: Context): Bundle =
        context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData ?: Bundle()

    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * An app without a version name reports "".
     */
    fun getAppVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }

    fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * A random id made on first use and kept in the SDK's preferences, so the device stays the
     * same device for the test list without reading any hardware id.
     */
    @Synchronized
    fun getDeviceId(): String {
        val prefs = PrefsStore.prefs
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    fun getBannerSize(request: AdRequest): BannerAdRequest.AdTag =
        (request as? BannerAdRequest)?.tag ?: BannerAdRequest.AdTag.Default

    fun getColorCTA(request: AdRequest): Int = SHIMMER_CTA

    fun getBackgroundResource(request: AdRequest): Int = SHIMMER_BACKGROUND

    fun toUnit(micros: Long): Double = micros.toDouble()

    /**
     * The partner name shown in logs and used for the frequency tables.
     */
    fun changeClass(name: String) = name

    /**
     * The config ids of the skip list, comma-joined, each once.
     */
    fun convertToSkipConfigs(configs: MutableList<AdError>): String =
        synchronized(configs) { configs.mapNotNull { it.configId } }.distinct().joinToString(",")

    fun convertToJsonArray(list: List<String>) = JSONArray(list)

    fun sendEventAdImpression(bundle: Bundle) {
        LogUtils.d("ad_impression : $bundle")
    }

    /**
     * Turns a served config into its adapter state. The server gives maxImpressionTime in seconds;
     * timeDelay and maxLoadTime are in ms, and an absent timeDelay (-1) turns refresh off. An
     * unknown network or format name throws, which the caller reports as NO_AD.
     */
    fun parseAdNetConfig(config: JSONObject, adModel: IAdModel, changeFrequency: Boolean): AdAdapterState {
        val format = AdFormat.valueOf(config.optString("format", AdFormat.Banner.name))
        val markup = config.optString("markup")
        val prebid = config.optJSONObject("prebid")
        val bidInfo = prebid?.let {
            PrebidConfig(
                PrebidMethod.entries.firstOrNull { m -> m.name == it.optString("method") },
                it.optStringOrNull("bidderCode")
            )
        }
        val bidders = config.optJSONArray("bidders")?.let { a -> (0 until a.length()).map { a.optString(it) } }
        val impressionTime = config.optLong("maxImpressionTime", 0)
        return AdAdapterState(
            AdNetwork.valueOf(config.optString("network", AdNetwork.Admob.name)),
            format,
            AdFormat.valueOf(config.optString("displayFormat", format.name)),
            markup,
            markup,
            config.optString("adCode"),
            config.optLong("timeDelay", -1),
            if (impressionTime > 0) impressionTime * 1000 else 0L,
            config.optLong("maxImpressionsPerUser", 0),
            config.optLong("maxLoadTime", 0),
            config.getString("configId"),
            changeFrequency,
            adModel,
            bidInfo,
            SourceType.Direct,
            config.optStringOrNull("partnerId"),
            config.optStringOrNull("appKeyId"),
            bidders
        )
    }

    private fun JSONObject.optStringOrNull(name: String) =
        if (isNull(name)) null else optString(name).ifEmpty { null }

    /**
     * Asks the server whether this device is an admin's or the publisher's; either turns on its
     * mode. A failure leaves both off.
     */
    fun loadListDevice(context: Context, url: String) {
        // Runs in a coroutine of the SDK's shared Job, so nothing may be thrown out of here.
        runCatching {
            DeviceTestListTask(WeldeRoAd.getKey(), getDeviceId(), context.packageName, DeviceApi(url))
                .fetch().getOrThrow()
        }
            .onSuccess {
                LogUtils.setAdminMode(it.isAmDevice)
                LogUtils.setPubDevice(it.isPubDevice)
            }
            .onFailure { LogUtils.d("device test list failed : $it") }
    }
}
