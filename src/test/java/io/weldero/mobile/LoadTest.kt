package io.weldero.mobile

import admob.AdmobBanner
import admob.AdmobBanner2
import admob.AdmobInterstitial
import ads.adapter.AdConfigCallback
import ads.adapter.ConfigTaskListener
import app.adconfig.AdConfigLoader
import android.app.Activity
import android.os.Looper
import io.weldero.mobile.SdkTestSupport.RecordingLoader
import io.weldero.mobile.SdkTestSupport.initSdk
import io.weldero.mobile.SdkTestSupport.pumpUntil
import io.weldero.mobile.SdkTestSupport.server
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.base.BaseAdTimeOutAndMaxShow.Frequency
import io.weldero.mobile.core.interfaces.AdLoaderListener
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.utils.Constants
import io.weldero.mobile.core.utils.ShowLimitReporter
import io.weldero.mobile.core.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LoadTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val controller = WeldeRoAd.getAdController()

    @Before
    fun setUp() = initSdk(activity)

    /** J2, J5: each format loads through the AdMob adapter, onLoaded is heard on main, then the unit is ready. */
    @Test
    fun loadsEachFormatThroughTheAdmobAdapter() {
        val kinds = mapOf(
            "banner_home" to AdmobBanner::class,
            "interstitial_main" to AdmobInterstitial::class,
            "mrec_full" to AdmobBanner2::class
        )
        for ((unit, kind) in kinds) {
            assertFalse(unit, controller.isReady(unit))
            val events = CopyOnWriteArrayList<String>()
            controller.load(activity, unit, object : AdLoaderListener {
                override fun onLoaded() { events.add("onLoaded, main ${Looper.myLooper() == Looper.getMainLooper()}") }
                override fun onError(code: ErrorCode) { events.add("onError $code") }
            })
            pumpUntil { events.isNotEmpty() }
            assertEquals(unit, listOf("onLoaded, main true"), events)
            assertEquals(unit, kind, states(unit).single().loadedAd!!::class)
            assertTrue(unit, controller.isReady(unit))
        }
    }

    /** A config whose ad fails is skipped on the refetch; the next config loads and onLoaded is heard once. */
    @Test
    fun failedConfigIsSkippedAndTheNextOneLoads() {
        val loader = loadAndWait("waterfall_unit")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onLoaded"), loader.events)
        val states = states("waterfall_unit")
        assertEquals(listOf("wf-1", "wf-2"), states.map { it.configId })
        assertNull(states[0].loadedAd)
        assertNotNull(states[1].loadedAd)
    }

    /** A second load of a unit whose first load is in flight is queued, not fetched again, and both hear onLoaded. */
    @Test
    fun secondLoadInFlightIsQueued() {
        val unit = "unit_capped_banner"
        val first = load(unit)
        // Waits off the main looper, so the first load stays in flight until pumpUntil below.
        waitOffMain { sdkRequests(unit) == 1 }
        val second = load(unit)
        waitOffMain { sdkRequests(unit) == 2 }
        pumpUntil { first.events.isNotEmpty() && second.events.isNotEmpty() }
        assertEquals(listOf("onLoaded"), first.events)
        assertEquals(listOf("onLoaded"), second.events)
        assertEquals(1, states(unit).size)
    }

    /** A prebid config fetches demand through Prebid before the AdMob load, which still ends in onLoaded. */
    @Test
    fun prebidConfigFetchesDemandBeforeTheAdmobLoad() {
        val loader = loadAndWait("prebid_banner")
        assertEquals(listOf("onLoaded"), loader.events)
        val banner = states("prebid_banner").single().loadedAd as AdmobBanner
        assertNotNull(banner.mediationAdUnit)
        assertTrue(banner.adView!!.responseInfo.mediationAdapterClassName.contains("PrebidBannerAdapter"))
    }

    /** NO_AD drains the unit's queue; a config without configId is CHANGE_FREQUENCY only once capped limits changed. */
    @Test
    fun errorCodes() {
        repeat(2) { assertEquals(listOf("onError NO_AD"), loadAndWait("no_such_unit").events) }
        val unit = "changed_freq_unit"
        ShowLimitReporter.onShowLimitReached(unit, "cf-1", Frequency(maxTime = 60_000, maxShow = 5, countShow = 5))
        assertEquals(listOf("onError NO_AD"), fetchConfig(unit))
        ShowLimitReporter.onShowLimitReached(unit, "cf-1", Frequency(maxTime = 60_000, maxShow = 3, countShow = 3))
        assertEquals(listOf("onError CHANGE_FREQUENCY"), fetchConfig(unit))
    }

    private fun load(unit: String) = RecordingLoader().also { controller.load(activity, unit, it) }

    private fun loadAndWait(unit: String) = load(unit).also { l -> pumpUntil { l.events.isNotEmpty() } }

    /** Runs one config request as fetchAds submits it (load itself refetches on CHANGE_FREQUENCY). */
    private fun fetchConfig(unit: String): List<String> {
        val loader = RecordingLoader()
        val request = AdRequest.Builder(activity).adLoaderListener(loader).build()
        val configLoader = AdConfigLoader(ConfigTaskListener(WeldeRoAd.getInstance(), request, unit, mutableListOf()))
        val url = Constants.createURLGetAd(unit, Utils.getGEO(), "mobile", "")
        configLoader.executeRequest(Pair(url, AdConfigCallback(unit, emptyList())), configLoader)
        return loader.events
    }

    private fun states(unit: String) =
        WeldeRoAd.getInstance().adapterEntries.firstOrNull { it.adUnitId == unit }?.adapters.orEmpty()

    private fun sdkRequests(unit: String) =
        server.reports().count { it.optString("metric") == "sdk_request" && it.optString("adUnitId") == unit }

    private fun waitOffMain(condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
