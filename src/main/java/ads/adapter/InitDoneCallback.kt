package ads.adapter

import io.weldero.mobile.core.api.WeldeRoAd
import kotlinx.coroutines.launch

/**
 * Init-done callback that switches to the main scope before telling the init listener, so the
 * app's init listener is always called there.
 */
class InitDoneCallback(
    private val weldeRo: WeldeRoAd
) : (Boolean) -> Unit {

    override fun invoke(isInitialized: Boolean) {
        weldeRo.mainScope.launch {
            InitListenerNotifier(isInitialized, weldeRo).dispatch()
        }
    }
}
