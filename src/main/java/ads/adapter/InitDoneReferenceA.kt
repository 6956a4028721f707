package ads.adapter

import io.weldero.mobile.core.api.WeldeRoAd
import kotlinx.coroutines.launch

/**
 * Init-done callback that hops to the main scope, so the app's init listener runs there.
 */
class InitDoneReferenceA(
    private val weldeRo: WeldeRoAd
) : (Boolean) -> Unit {

    override fun invoke(isInitialized: Boolean) {
        weldeRo.mainScope.launch {
            InitListenerNotifier(isInitialized, weldeRo).dispatch()
        }
    }
}
