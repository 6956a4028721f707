package ads.adapter

import io.weldero.mobile.core.api.WeldeRoAd
import kotlinx.coroutines.launch

/**
 * Init-done callback whose listener call is always made on the main scope.
 */
class InitDoneReferenceC(
    private val weldeRo: WeldeRoAd
) : (Boolean) -> Unit {

    override fun invoke(isInitialized: Boolean) {
        weldeRo.mainScope.launch {
            InitListenerNotifier(isInitialized, weldeRo).dispatch()
        }
    }
}
