/*
 * Records a network's adapter init failure in AdGlobalState and registers an InitDoneCallback, so
 * the init outcome reaches the app's listener on the main scope.
 */
package ads.adapter

import model.AdError
import network.AdNetwork
import ads.state.AdGlobalState
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.utils.LogUtils

class AdapterErrorHandler(
    val weldeRo: WeldeRoAd
) {
    fun onInitError(
        adNetwork: AdNetwork,
        adError: AdError
    ) {
        // Each call adds another callback, so repeated errors register several.
        AdGlobalState.addListener(InitDoneCallback(weldeRo))
        AdGlobalState.errorNetworks.add(adNetwork)
        // Global init is marked failed only when the network is also in failedNetworks.
        if (AdGlobalState.failedNetworks.contains(adNetwork)) {
            AdGlobalState.initialized = false
            AdGlobalState.initResult = false
        }
        LogUtils.d("[Adapter]", "AdapterController.initialize server error $adNetwork")
    }
}
