package io.weldero.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example under Robolectric, the SDK's host here: creates ExampleActivity and runs the
 * main looper while the SDK's background work goes on, until the example's ads have been shown.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        activity.server.stop()
    }
}
