/*
 * Checks SDK init and its callbacks. Before each test, the global init flags are cleared and the
 * SDK is pointed at the test server, so every init starts from scratch. The success path checks
 * three things: load and show calls made before init completes get NO_INIT, onDone arrives once on
 * the main thread, and a repeat init answers at once. The error paths are missing consent, an
 * unreachable server, a missing key and the debug key.
 */
package io.weldero.mobile

import android.app.Activity
import android.os.Looper
import ads.state.AdGlobalState
import com.google.android.ump.ConsentInformation
import io.weldero.mobile.SdkTestSupport.RecordingInit
import io.weldero.mobile.SdkTestSupport.RecordingLoader
import io.weldero.mobile.SdkTestSupport.RecordingShowed
import io.weldero.mobile.SdkTestSupport.pumpUntil
import io.weldero.mobile.SdkTestSupport.server
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.interfaces.InitAdListener
import io.weldero.mobile.core.models.ErrorCode
import network.AdNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class InitTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Each method starts from an uninitialised SDK that talks to the server stand-in. */
    @Before
    fun reset() {
        // The server URL is read from this property, and the error test below swaps it to reach a
        // dead port.
        System.setProperty("weldero.server", server.baseUrl())
        ConsentInformation.setConsentRequiredForTest(false)
        // Without this reset, an init completed by an earlier test would make init() answer onDone
        // at once.
        AdGlobalState.initialized = false
        AdGlobalState.initResult = false
    }

    private fun init(listener: InitAdListener, debug: Boolean = false) =
        WeldeRoAd.getInstance().setIsDebug(debug).setInitAdListener(listener).init(activity)

    /** Init: onDone once on the main thread after config and AdMob start; NO_INIT before; a second init is done at once. */
    @Test
    fun initCallsOnDoneOnceAfterConfigAndAdapter() {
        val events = CopyOnWriteArrayList<String>()
        init(object : InitAdListener {
            override fun onDone() {
                events.add("onDone main=${Looper.myLooper() == Looper.getMainLooper()} " +
                    "ortb=${WeldeRoAd.getORTBUrl()} admob=${AdNetwork.Admob in AdGlobalState.activeNetworks}")
            }
            override fun onError(code: ErrorCode) { events.add("onError $code") }
        })

        // Nothing has run on the main looper yet, so init is not complete.
        val controller = WeldeRoAd.getAdController()
        val loader = RecordingLoader()
        val showed = RecordingShowed()
        // For loadAndShow only the loader listener hears NO_INIT; the showed listener stays
        // silent, as the assert at 791 shows.
        val both = RecordingLoader() to RecordingShowed()
        controller.load(activity, "banner_home", loader)
        controller.show(activity, "banner_home", null, showed)
        controller.loadAndShow(activity, "banner_home", null, both.first, both.second)
        assertEquals(listOf("onError NO_INIT"), loader.events)
        assertEquals(listOf("onError NO_INIT"), showed.events)
        assertEquals(listOf("onError NO_INIT"), both.first.events)
        assertEquals(emptyList<String>(), both.second.events)

        pumpUntil { events.isNotEmpty() }
        // Runs every remaining main-looper task, so a second onDone would appear in events before
        // the assert.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onDone main=true ortb=${server.baseUrl()}/ortb admob=true"), events)

        // After a successful init, a repeat init calls onDone synchronously, without any looper
        // pumping.
        val again = RecordingInit()
        init(again)
        assertEquals(listOf("onDone"), again.events)
    }

    /** Init errors: consent missing, server unreachable, key missing, and debug's fixed key unknown to the server. */
    @Test
    fun initErrorsReachTheListener() {
        ConsentInformation.setConsentRequiredForTest(true)
        val noConsent = RecordingInit()
        init(noConsent)
        // Missing consent fails at once, before any activity is started.
        assertEquals(listOf("onError CONSENT_NOT_SETTING"), noConsent.events)
        assertNull(shadowOf(activity).nextStartedActivity)
        ConsentInformation.setConsentRequiredForTest(false)

        // Binds a free ephemeral port and closes it again, so connecting to it is refused and init
        // ends in INIT_ERROR.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("weldero.server", "http://127.0.0.1:$port")
        val down = RecordingInit()
        init(down)
        // An unreachable server still starts an activity before the error arrives asynchronously.
        assertNotNull(shadowOf(activity).nextStartedActivity)
        pumpUntil { down.events.isNotEmpty() }
        assertEquals(listOf("onError INIT_ERROR"), down.events)
        System.setProperty("weldero.server", server.baseUrl())

        // Removing the key meta-data makes init throw IllegalStateException, after the listener
        // has already heard INIT_ERROR.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData.remove("io.weldero.key")
        val noKey = RecordingInit()
        assertThrows(IllegalStateException::class.java) { init(noKey) }
        assertEquals(listOf("onError INIT_ERROR"), noKey.events)

        val debug = RecordingInit()
        // In debug mode init uses the fixed key checked below, which the test server does not
        // accept, so INIT_ERROR arrives asynchronously.
        init(debug, debug = true)
        assertEquals("pub-app-id-1233", WeldeRoAd.getKey())
        pumpUntil { debug.events.isNotEmpty() }
        assertEquals(listOf("onError INIT_ERROR"), debug.events)
    }
}
