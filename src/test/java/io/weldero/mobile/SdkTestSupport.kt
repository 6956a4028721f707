package io.weldero.mobile

import android.content.Context
import android.os.Looper
import ads.state.AdGlobalState
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.interfaces.AdLoaderListener
import io.weldero.mobile.core.interfaces.AdShowedListener
import io.weldero.mobile.core.interfaces.InitAdListener
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.server.WeldeRoServerStandIn
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the tests share: the server stand-in (one per JVM; surefire forks a JVM per test class),
 * the SDK's init as an app calls it, and listeners that record what they hear.
 */
object SdkTestSupport {

    val server: WeldeRoServerStandIn by lazy {
        WeldeRoServerStandIn.start("stubs/server/weldero-server.json").also {
            System.setProperty("weldero.server", it.baseUrl())
        }
    }

    /** Initialises the SDK once per JVM, as an app does, and waits for onDone. */
    fun initSdk(context: Context) {
        server
        if (AdGlobalState.initialized) return
        val init = RecordingInit()
        WeldeRoAd.getInstance().setIsDebug(false).setInitAdListener(init).init(context)
        pumpUntil { init.events.isNotEmpty() }
        assertTrue(init.events.toString(), init.events == listOf("onDone"))
    }

    /**
     * Runs what the SDK posts to the main looper while its background threads work, until
     * [condition] holds.
     */
    fun pumpUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Moves the main looper's clock on by [ms], running what falls due (System.currentTimeMillis stays). */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    class RecordingInit : InitAdListener {
        val events = CopyOnWriteArrayList<String>()
        override fun onDone() { events.add("onDone") }
        override fun onError(code: ErrorCode) { events.add("onError $code") }
    }

    class RecordingLoader : AdLoaderListener {
        val events = CopyOnWriteArrayList<String>()
        /** For each callback, whether it came on the main thread. */
        val onMain = CopyOnWriteArrayList<Boolean>()
        override fun onLoaded() { record("onLoaded") }
        override fun onError(code: ErrorCode) { record("onError $code") }
        private fun record(event: String) {
            onMain.add(Looper.myLooper() == Looper.getMainLooper())
            events.add(event)
        }
    }

    class RecordingShowed : AdShowedListener {
        val events = CopyOnWriteArrayList<String>()
        override fun onAdShowed() { events.add("onAdShowed") }
        override fun onAdHide(x: Any?) { events.add("onAdHide") }
        override fun onError(code: ErrorCode) { events.add("onError $code") }
    }
}
