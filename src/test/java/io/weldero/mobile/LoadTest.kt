package io.weldero.mobile

import admob.AdmobBanner
import admob.AdmobBannerFullScreen
import admob.AdmobInterstitial
import ads.adapter.AdConfigCallback
import ads.adapter.ConfigTaskListener
import app.adconfig.AdConfigLoader
import app.report.Reporter
import android.app.Activity
import android.os.Looper
import io.weldero.mobile.SdkTestSupport.RecordingLoader
import io.weldero.mobile.SdkTestSupport.initSdk
import io.weldero.mobile.SdkTestSupport.pumpUntil
import io.weldero.mobile.SdkTestSupport.server
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.base.BaseAdTimeOutAndMaxShow.Frequency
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
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class LoadTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val controller = WeldeRoAd.getAdController()

    @Before
    fun setUp() = initSdk(activity)

    /** Each format loads through the AdMob adapter, onLoaded is heard on main, then the unit is ready. */
    @Test
    fun loadsEachFormatThroughTheAdmobAdapter() {
        val kinds = mapOf(
            "banner_home" to AdmobBanner::class,
            "interstitial_main" to AdmobInterstitial::class,
            "mrec_full" to AdmobBannerFullScreen::class
        )
        for ((unit, kind) in kinds) {
            assertFalse(unit, controller.isReady(unit))
            val loader = loadAndWait(unit)
            assertEquals(unit, listOf("onLoaded"), loader.events)
            assertEquals(unit, listOf(true), loader.onMain)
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

    /**
     * NO_AD, heard on main, drains the unit's queue; a config without configId is CHANGE_FREQUENCY
     * only once capped limits changed.
     */
    @Test
    fun errorCodes() {
        repeat(2) {
            val loader = loadAndWait("no_such_unit")
            assertEquals(listOf("onError NO_AD"), loader.events)
            assertEquals(listOf(true), loader.onMain)
        }
        val unit = "changed_freq_unit"
        ShowLimitReporter.onShowLimitReached(unit, "cf-1", Frequency(maxTime = 60_000, maxShow = 5, countShow = 5))
        assertEquals(listOf("onError NO_AD"), fetchConfig(unit))
        ShowLimitReporter.onShowLimitReached(unit, "cf-1", Frequency(maxTime = 60_000, maxShow = 3, countShow = 3))
        assertEquals(listOf("onError CHANGE_FREQUENCY"), fetchConfig(unit))
    }

    /**
     * A timeDelay of 0 sets no timeout and no reload: prebid interstitial and medium rectangle
     * configs load once their demand is in, leaving no demand thread behind, and a cached
     * interstitial is not loaded again and again.
     */
    @Test
    fun zeroTimeDelayLoadsOnceWithoutTimeout() {
        // The SDK's own pools are made before the probe, so only demand executors are newer.
        listOf(Reporter.executor, AdConfigLoader.executor)
        val lastPool = Executors.defaultThreadFactory().newThread {}.name.split("-")[1].toInt()
        val looper = shadowOf(Looper.getMainLooper())
        for (unit in listOf("prebid_interstitial", "prebid_mrec", "instant_interstitial")) {
            val loader = load(unit)
            var tasks = 0
            val end = System.nanoTime() + 10_000_000_000
            // One main-looper task at a time, so a reload loop can't keep idle() busy for ever.
            while (loader.events.isEmpty() || !looper.isIdle && tasks++ < 200) {
                check(System.nanoTime() < end) { "$unit timed out" }
                if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            }
            assertEquals(unit, listOf("onLoaded"), loader.events)
        }
        Thread.sleep(100)
        val demandThreads = Thread.getAllStackTraces().keys
            .filter { it.name.startsWith("pool-") && it.name.split("-")[1].toInt() > lastPool }
        assertEquals(emptyList<Thread>(), demandThreads)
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
