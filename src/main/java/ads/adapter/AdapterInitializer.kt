/*
 * Applies the init config returned by the server. It stores the ORTB URL, sets initResult to true,
 * and launches the device list load on backgroundScope without waiting for it, so adapter setup
 * runs alongside that load. It then starts initializing the server network group's adapters with a
 * config built mostly from the init config. Adapter failures go to the shared AdapterErrorHandler,
 * and completion is only logged.
 */
package ads.adapter

import android.content.Context
import ads.model.InitConfig
import network.AdNetworkGroups
import ads.state.AdGlobalState
import app.adapter.AdapterController
import io.weldero.mobile.core.adapter.WelderoAdapterConfig
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.utils.LogUtils
import kotlinx.coroutines.launch

class AdapterInitializer(
    private val weldeRo: WeldeRoAd,
    private val appContext: Context,
    private val errorHandler: AdapterErrorHandler
) {
    fun initialize(initObject: InitConfig) {
        weldeRo.ortbUrl = initObject.ortbUrl

        // This is set before any adapter starts, and AdapterErrorHandler may set it back to false
        // when a failing network is also in failedNetworks.
        AdGlobalState.initResult = true

        weldeRo.backgroundScope.launch {
            DeviceListLoadJob(appContext, initObject).execute()
        }

        // Argument order must match the WelderoAdapterConfig constructor, and all values but the
        // debug flag and context come from the init config.
        val config = WelderoAdapterConfig(
            weldeRo.isDebug,
            appContext,
            initObject.networkName,
            initObject.adapterFlags,
            initObject.deActiveListeners,
            initObject.appKey,
            initObject.priority,
            initObject.timeoutMs,
            initObject.retryCount,
            initObject.adapterSettings,
            initObject.bundleId
        )

        AdapterController.initializeAdapters(
            AdNetworkGroups.server,
            config,
            onFinish = { list ->
                onServerCompleted(list)
            },
            errorHandler = errorHandler
        )
    }

    /**
     * The adapter list passed on completion is not read, only logged as done.
     */
    private fun onServerCompleted(list: List<*>) {
        LogUtils.d("[Adapter]", "AdapterController.initialize server onCompleted")
    }
}
