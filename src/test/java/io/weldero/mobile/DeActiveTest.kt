/*
 * Runs two activities through their lifecycles with the SDK initialised from the first one's
 * onCreate, and checks that listeners registered on WeldeRoAd are told only when both activities
 * have stopped. A listener added twice is heard once per stop, and a removed one is not heard
 * again.
 */
package io.weldero.mobile

import android.app.Activity
import io.weldero.mobile.SdkTestSupport.initSdk
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.interfaces.AppDeActiveListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeActiveTest {

    /** A de-active listener hears once when the app's last started activity stops, and never after removal. */
    @Test
    fun deActiveListenerToldWhenLastActivityStops() {
        val first = Robolectric.buildActivity(Activity::class.java).create()
        initSdk(first.get()) // from onCreate, as an app does
        first.start().resume()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        val heard = mutableListOf<String>()
        val kept = object : AppDeActiveListener { override fun onAppDeActive() { heard.add("kept") } }
        val removed = object : AppDeActiveListener { override fun onAppDeActive() { heard.add("removed") } }
        WeldeRoAd.addAppDeActiveListener(kept)
        // kept is added twice, yet each stop below records it only once.
        WeldeRoAd.addAppDeActiveListener(kept)
        WeldeRoAd.addAppDeActiveListener(removed)

        // second is still started here, so this stop is not the last one and no listener hears
        // anything.
        first.pause().stop()
        assertEquals(emptyList<String>(), heard)
        second.pause().stop()
        assertEquals(listOf("kept", "removed"), heard)

        // restart brings second back to started, so its next stop is the last one again.
        second.restart().resume()
        WeldeRoAd.removeAppDeActiveListener(removed)
        second.pause().stop()
        assertEquals(listOf("kept", "removed", "kept"), heard)
    }
}
