package ads.state

import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.Utils

/**
 * The device signal sent along at init: the id that identifies this install.
 */
class InitSignal private constructor() {

    companion object {
        val instance: Lazy<InitSignal> = lazy { InitSignal() }
    }

    /**
     * Always calls back, so init never waits on the signal; an id that can't be read (no
     * preferences yet) is passed as "".
     */
    fun load(callback: (String) -> Unit) {
        val deviceId = try {
            Utils.getDeviceId()
        } catch (e: Exception) {
            LogUtils.d("device id unavailable : $e")
            ""
        }
        callback(deviceId)
    }
}
