/*
 * Robolectric tests of the ad controller's show path. Each test initialises the SDK, loads a unit
 * through load or loadAndShow, and then reads the recording listeners and the parent FrameLayout
 * to see what was shown. The load and show helpers wait in pumpUntil for the first callback, so
 * the asserts see settled listener lists. Full-screen formats are followed by catching the started
 * Activity's intent and building that Activity by hand, because Robolectric only records started
 * Activities.
 */
package io.weldero.mobile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import io.weldero.mobile.SdkTestSupport.RecordingLoader
import io.weldero.mobile.SdkTestSupport.RecordingShowed
import io.weldero.mobile.SdkTestSupport.initSdk
import io.weldero.mobile.SdkTestSupport.pumpUntil
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.utils.FullScreenAdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShowTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and parent,
     * while the SDK stays initialised for the whole JVM.
     */
    private val parent = FrameLayout(activity).also { activity.setContentView(it) }
    private val ads = WeldeRoAd.getAdController()

    /**
     * The test fails unless onLoaded is the only loader event; an error such as NO_AD shows up as
     * a mismatched list.
     */
    private fun load(key: String) {
        initSdk(activity)
        val loader = RecordingLoader()
        ads.load(activity, key, loader)
        pumpUntil { loader.events.isNotEmpty() }
        assertEquals(listOf("onLoaded"), loader.events)
    }

    /**
     * Returns after the first showed event; a caller that also expects onAdHide must pump again,
     * as the interstitial test does.
     */
    private fun show(key: String, view: FrameLayout?): RecordingShowed {
        val showed = RecordingShowed()
        ads.show(activity, key, view, showed)
        pumpUntil { showed.events.isNotEmpty() }
        return showed
    }

    /** A loaded banner is put into parentView and the showed listener hears onAdShowed. */
    @Test
    fun showsALoadedBannerInParentView() {
        load("banner_home")
        assertEquals(listOf("onAdShowed"), show("banner_home", parent).events)
        assertTrue(parent.getChildAt(0) is AdView)
    }

    /** Show without a parentView gives NO_VIEW_TO_ATTACH; with nothing loaded, SHOW_ERROR. */
    @Test
    fun showFailsWithoutParentViewOrLoadedAd() {
        load("banner_home")
        assertEquals(listOf("onError NO_VIEW_TO_ATTACH"), show("banner_home", null).events)
        // The failed show gave the ad up: nothing is left to show.
        assertEquals(listOf("onError SHOW_ERROR"), show("banner_home", parent).events)
        assertEquals(0, parent.childCount)
    }

    /** An interstitial shown from an Activity is shown, then hidden with onAdHide(null). */
    @Test
    fun showsAnInterstitialFromAnActivity() {
        load("interstitial_main")
        val showed = show("interstitial_main", null)
        // onAdHide comes after onAdShowed, so the test pumps again until both are recorded.
        pumpUntil { showed.events.size == 2 }
        assertEquals(listOf("onAdShowed", "onAdHide"), showed.events)
    }

    /** mrec_full opens FullScreenAdActivity with its AdView; Close ends it with onAdHide. */
    @Test
    fun showsTheMediumRectangleFullScreen() {
        load("mrec_full")
        val showed = RecordingShowed()
        ads.show(activity, "mrec_full", null, showed)
        val app = shadowOf(activity.application)
        var intent: Intent? = null
        // nextStartedActivity pops the recorded intents one at a time, so other started intents
        // are skipped until FullScreenAdActivity's intent turns up.
        pumpUntil {
            intent = generateSequence { app.nextStartedActivity }
                .firstOrNull { it.component?.className == FullScreenAdActivity::class.java.name }
            intent != null
        }
        // The screen is created and resumed from the caught intent. The expected layout is a root
        // FrameLayout holding the AdView first and a Close button second.
        val screen = Robolectric.buildActivity(FullScreenAdActivity::class.java, intent).setup()
        assertEquals(listOf("onAdShowed"), showed.events)
        val content = screen.get().findViewById<FrameLayout>(android.R.id.content)!!
        val root = content.getChildAt(0) as FrameLayout
        assertTrue(root.getChildAt(0) is AdView)
        val close = root.getChildAt(1) as Button
        assertEquals("Close", close.text)
        close.performClick()
        // onAdHide is checked only after destroy, so the test does not rely on it arriving at
        // finish.
        assertTrue(screen.get().isFinishing)
        screen.pause().stop().destroy()
        assertEquals(listOf("onAdShowed", "onAdHide"), showed.events)
    }

    /** Load-and-show tells the loader onLoaded, then shows into parentView with onAdShowed. */
    @Test
    fun loadAndShowLoadsThenShows() {
        initSdk(activity)
        val loader = RecordingLoader()
        val showed = RecordingShowed()
        ads.loadAndShow(activity, "banner_home", parent, loader, showed)
        pumpUntil { showed.events.isNotEmpty() }
        assertEquals(listOf("onLoaded"), loader.events)
        assertEquals(listOf("onAdShowed"), showed.events)
        assertTrue(parent.getChildAt(0) is AdView)
    }

    /** A failing config is retried via onAdRequestError; a terminal NO_AD clears the view. */
    @Test
    fun loadAndShowRetriesAFailingConfigAndEndsOnNoAd() {
        initSdk(activity)
        val loader = RecordingLoader()
        val showed = RecordingShowed()
        ads.loadAndShow(activity, "waterfall_unit", parent, loader, showed)
        // Exactly one onLoaded and one onAdShowed are expected despite the failed first config, so
        // the retry must not report that failure to either listener.
        pumpUntil { showed.events.isNotEmpty() }
        assertEquals(listOf("onLoaded"), loader.events)
        assertEquals(listOf("onAdShowed"), showed.events)
        val shown = parent.getChildAt(0) as AdView
        // The shown AdView carries the unit id of a later config, which shows that the waterfall
        // moved past the failing one.
        assertEquals("ca-app-pub-0000000000000000/4444444444", shown.adUnitId)

        // Terminal NO_AD (unknown unit): the view is cleared and only the loader listener hears it,
        // on main.
        parent.addView(View(activity))
        val noAdLoader = RecordingLoader()
        val noAdShowed = RecordingShowed()
        ads.loadAndShow(activity, "no_such_unit", parent, noAdLoader, noAdShowed)
        // The test waits for both the error and the removal of the placeholder View, since they
        // may run in separate main-looper tasks.
        pumpUntil { noAdLoader.events.isNotEmpty() && parent.childCount == 0 }
        assertEquals(listOf("onError NO_AD"), noAdLoader.events)
        // A single true entry: the only loader callback ran on the main looper.
        assertEquals(listOf(true), noAdLoader.onMain)
        assertEquals(emptyList<String>(), noAdShowed.events)
    }
}
