/*
 * Suspends while Utils.loadListDevice loads the device list from the init config's deviceListUrl,
 * so callers run it inside a coroutine.
 */
package ads.adapter

import android.content.Context
import ads.model.InitConfig
import io.weldero.mobile.core.utils.Utils

class DeviceListLoadJob(
    private val appContext: Context,
    private val initObject: InitConfig
) {
    suspend fun execute() {
        val url = initObject.deviceListUrl
        Utils.loadListDevice(appContext, url)
    }
}
