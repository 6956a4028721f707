package ads.adapter

import android.content.Context
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.utils.ActivityLifecycleTracker

/**
 * Tells the app's de-active listeners when no activity of the app is started any more. A data
 * class, so a second init doesn't register a second one (WeldeRoAd checks `contains`).
 */
data class NoUiActivityListener(
    val context: Context,
    val ad: WeldeRoAd
) : ActivityLifecycleTracker.Listener {

    override fun onAppBackground() {
        ad.deActiveListeners.forEach { it.onAppDeActive() }
    }
}
