/*
 * A Robolectric test for admin devices. A preset device id makes init turn on admin mode. After
 * that, a shown interstitial opens TestModeActivity, which displays the ad's log text and closes
 * when the ad hides, and a banner shown by loadAndShow gets a TextView label naming its unit. The
 * loaded ad is taken from the SDK's adapter entries so that its toLog text can be compared with
 * the screen.
 */
package io.weldero.mobile

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import io.weldero.mobile.SdkTestSupport.RecordingLoader
import io.weldero.mobile.SdkTestSupport.RecordingShowed
import io.weldero.mobile.SdkTestSupport.initSdk
import io.weldero.mobile.SdkTestSupport.pumpUntil
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.BaseAdTimeOutAndMaxShow
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.testmode.TestModeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TestModeTest {

    /** Admin device: a shown interstitial opens TestModeActivity, its hide closes it; banners get the label. */
    @Test
    fun adminDeviceGetsTheTestModeScreenAndBannerLabel() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The server lists this device id as an admin's; init reads it, once per JVM.
        activity.getSharedPreferences("pub_star_prefs", Context.MODE_PRIVATE).edit()
            .putString("device_id", "admin-device-1").commit()
        initSdk(activity)
        // Admin mode may not be on yet when initSdk returns, so the test waits for it before
        // loading.
        pumpUntil { LogUtils.isAdminMode() }

        val controller = WeldeRoAd.getAdController()
        val loader = RecordingLoader()
        controller.load(activity, "interstitial_main", loader)
        pumpUntil { loader.events.isNotEmpty() }
        // The loaded ad object is taken from its adapter so that the screen text can be checked
        // against its own toLog.
        val ad = WeldeRoAd.getInstance().adapterEntries.first { it.adUnitId == "interstitial_main" }
            .adapters.firstNotNullOf { it.loadedAd } as BaseAdTimeOutAndMaxShow
        val showed = RecordingShowed()
        controller.show(activity, "interstitial_main", null, showed)
        // One task at a time, so the screen listens before the ad's dismiss sends the broadcast.
        val started = (1..50).firstNotNullOf {
            shadowOf(Looper.getMainLooper()).runOneTask()
            generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == TestModeActivity::class.java.name }
        }
        val screen = Robolectric.buildActivity(TestModeActivity::class.java, started).setup().get()
        val text = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals(ad.toLog(), text.text.toString())
        // The screen is expected to close by itself once the ad hides; the test never closes it.
        pumpUntil { screen.isFinishing }
        assertEquals(listOf("onAdShowed", "onAdHide"), showed.events)

        val parent = FrameLayout(activity).also { activity.setContentView(it) }
        controller.loadAndShow(activity, "banner_home", parent)
        // The test waits for a TextView child whose text holds banner_home's quoted AdUnit field;
        // other children, such as the AdView, are skipped.
        pumpUntil {
            (0 until parent.childCount).any {
                (parent.getChildAt(it) as? TextView)?.text?.contains("\"AdUnit\": \"banner_home\"") == true
            }
        }
    }
}
