/*
 * Maps an init outcome to the app's init listener, calling onDone for true and onError with
 * INIT_ERROR for false. Nothing happens when no listener is set, and the caller picks the thread.
 */
package ads.adapter

import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.models.ErrorCode

class InitListenerNotifier(
    private val isInitialized: Boolean,
    private val weldeRo: WeldeRoAd
) {
    fun dispatch() {
        if (isInitialized) {
            weldeRo.initAdListener?.onDone()
        } else {
            weldeRo.initAdListener?.onError(ErrorCode.INIT_ERROR)
        }
    }
}
