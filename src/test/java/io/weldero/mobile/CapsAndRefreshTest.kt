package io.weldero.mobile

import admob.AdmobBanner
import android.app.Activity
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import io.weldero.mobile.SdkTestSupport.RecordingLoader
import io.weldero.mobile.SdkTestSupport.RecordingShowed
import io.weldero.mobile.SdkTestSupport.advance
import io.weldero.mobile.SdkTestSupport.initSdk
import io.weldero.mobile.SdkTestSupport.pumpUntil
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.utils.PrefsStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CapsAndRefreshTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val parent = FrameLayout(activity).also { activity.setContentView(it) }
    private val ads = WeldeRoAd.getAdController()

    private fun load(key: String, loader: RecordingLoader = RecordingLoader()): List<String> {
        initSdk(activity)
        ads.load(activity, key, loader)
        pumpUntil { loader.events.isNotEmpty() }
        return loader.events
    }

    private fun show(key: String, container: FrameLayout = parent): List<String> {
        val showed = RecordingShowed()
        ads.show(container.context, key, container, showed)
        pumpUntil { showed.events.isNotEmpty() }
        return showed.events
    }

    /** A config cap (capped_banner) and a unit cap (unit_capped_banner) block a 2nd show. */
    @Test
    fun capsBlockTheSecondShowInTheirWindow() {
        // capped_banner_footer serves the same config (cb-1, one show an hour): its ad, loaded
        // before the first show, is rejected by frequency when shown after it.
        assertEquals(listOf("onLoaded"), load("capped_banner_footer"))
        assertEquals(listOf("onLoaded"), load("capped_banner"))
        assertEquals(listOf("onAdShowed"), show("capped_banner"))
        assertEquals(listOf("onError REJECT_BY_FREQUENCY"), show("capped_banner_footer"))
        assertEquals(listOf("onLoaded"), load("unit_capped_banner"))
        assertEquals(listOf("onAdShowed"), show("unit_capped_banner"))
        for (key in listOf("capped_banner", "unit_capped_banner")) {
            // A new ad reads the saved count, so its config is rejected by frequency and
            // skipped: the load ends in NO_AD and nothing is left to show.
            assertEquals(key, listOf("onError NO_AD"), load(key))
            assertEquals(key, listOf("onError SHOW_ERROR"), show(key))
        }
        val saved = JSONObject(PrefsStore.prefs.getString("frequency_AdmobBanner", null)!!)
        assertEquals(1L, saved.getJSONObject("cb-1").getLong("countShow"))
    }

    /**
     * A banner shown in a plain Activity, and in a resumed AppCompatActivity, is reloaded after
     * its timeDelay (refresh_banner: 2 s).
     */
    @Test
    fun shownBannerIsReloadedAfterTimeDelay() {
        val appCompat = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        for (container in listOf(parent, FrameLayout(appCompat).also { appCompat.setContentView(it) })) {
            assertEquals(listOf("onLoaded"), load("refresh_banner"))
            assertEquals(listOf("onAdShowed"), show("refresh_banner", container))
            advance(1_999)
            assertFalse(container.context.toString(), ads.isReady("refresh_banner"))
            advance(1)
            // The reloaded ad waits in the cache, where the next round's load finds it.
            pumpUntil { ads.isReady("refresh_banner") }
        }
    }

    /** A refresh that falls due after its AppCompatActivity was destroyed loads no new ad. */
    @Test
    fun refreshStopsOnceTheActivityIsDestroyed() {
        val appCompat = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val container = FrameLayout(appCompat.get()).also { appCompat.get().setContentView(it) }
        assertEquals(listOf("onLoaded"), load("refresh_banner"))
        assertEquals(listOf("onAdShowed"), show("refresh_banner", container))
        appCompat.pause().stop().destroy()
        advance(2_000)
        assertFalse(ads.isReady("refresh_banner"))
    }

    /** An ad without a config id counts its shows under its partner id: maxShow 2 blocks the 3rd. */
    @Test
    fun adWithoutConfigIdIsCappedUnderItsPartnerId() {
        val banner = AdmobBanner("partner-only", "ca-app-pub-0000000000000000/1", "", 30_000, 60_000, 2, null)
        repeat(2) {
            assertTrue(banner.checkIndexShow())
            banner.updateTimeAndIndexShow()
        }
        assertFalse(banner.checkIndexShow())
    }

    /** A cached ad past its timeDelay is loaded again (interstitial_main: 60 s). */
    @Test
    fun cachedAdIsReloadedAfterTimeDelay() {
        val loader = RecordingLoader()
        load("interstitial_main", loader)
        advance(59_000)
        assertEquals(listOf("onLoaded"), loader.events)
        advance(1_000)
        pumpUntil { loader.events.size == 2 }
        assertEquals(listOf("onLoaded", "onLoaded"), loader.events)
        assertTrue(ads.isReady("interstitial_main"))
    }
}
