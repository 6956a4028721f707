/*
 * Fills the ad instance with the app version and the device kind, asks InitSignal for a signal,
 * and sends the init request for the app key. The reply is handled by a new AdapterInitializer
 * that shares this job's error handler.
 */
package ads.adapter

import android.content.Context
import ads.state.AdGlobalState
import app.adconfig.InitRequestClient
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.utils.Constants
import io.weldero.mobile.core.utils.Utils
import org.json.JSONObject
import ads.state.InitSignal

class InitRequestJob(
    private val weldeRo: WeldeRoAd,
    private val appContext: Context,
    private val errorHandler: AdapterErrorHandler
) {
    suspend fun execute() {
        Utils.getAppName(appContext)
        weldeRo.appVersion = Utils.getAppVersion(appContext)
        // The callback ignores its argument and only sets AdGlobalState.signalReceived.
        InitSignal.instance.value.load { _ ->
            AdGlobalState.signalReceived = true
        }

        // On non-tablets the device field keeps whatever value it already had.
        if (Utils.isTablet(appContext)) {
            weldeRo.device = "tablet"
        }

        val req = JSONObject().apply {
            put("packageName", appContext.packageName)
            put("key", WeldeRoAd.getKey())
        }

        InitRequestClient(AdapterInitializer(weldeRo, appContext, errorHandler))
            .request(Constants.createURLInit(WeldeRoAd.getKey()))
    }
}
