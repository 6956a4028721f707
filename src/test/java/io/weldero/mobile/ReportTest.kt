/*
 * Robolectric tests that drive the SDK through its ad controller and then read the JSON bodies the
 * test server received, picking them out by adUnitId. The first test loads, shows and clicks a
 * banner and loads a prebid unit, then checks the fields every report shares and the earning
 * values. The second switches debug mode and the pub-device flag between direct
 * Reporter.sendMetrics calls and counts which posts arrive. Both need initSdk to have run first,
 * and both use pumpUntil to run main-looper work while reports are sent from background threads.
 */
package io.weldero.mobile

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import app.report.Reporter
import com.google.android.gms.ads.AdView
import io.weldero.mobile.SdkTestSupport.RecordingLoader
import io.weldero.mobile.SdkTestSupport.initSdk
import io.weldero.mobile.SdkTestSupport.pumpUntil
import io.weldero.mobile.SdkTestSupport.server
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.Utils
import io.weldero.mobile.report.Metrics
import java.util.Locale
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Each call reads the server's reports again, so the result grows as posts arrive; bodies with
     * another or no adUnitId are dropped.
     */
    private fun bodies(unit: String) = server.reports().filter { it.optString("adUnitId") == unit }

    private fun metrics(unit: String) = bodies(unit).map { it.optString("metric") }

    // Reporter's pool has two threads: once both wait at the barrier, every earlier report is posted.
    private fun drainReports() {
        // Three parties: the two pool tasks and this thread. This thread gets through only when
        // both pool threads are parked in await, and it throws TimeoutException after 10 seconds.
        val barrier = CyclicBarrier(3)
        repeat(2) { Reporter.executor.submit { barrier.await() } }
        barrier.await(10, TimeUnit.SECONDS)
    }

    /** A loaded, shown and clicked banner and a prebid load post their metrics as buildBody says. */
    @Test
    fun bannerAndPrebidMetricsReachTheServer() {
        val parent = FrameLayout(activity).also { activity.setContentView(it) }
        initSdk(activity)
        WeldeRoAd.getAdController().loadAndShow(activity, "banner_home", parent)
        val shown = listOf("sdk_request", "pa_request", "pa_inventory", "impression", "view_ability", "est_earning")
        // The six metrics may arrive in any order, and containsAll ignores extra metrics;
        // pumpUntil fails after its 10 s default.
        pumpUntil { metrics("banner_home").containsAll(shown) }
        val views = (0 until parent.childCount).map { parent.getChildAt(it) }
        // A TextView child would be the debug label that admin devices get, as TestModeTest
        // expects.
        assertFalse("no debug label off admin devices", views.any { it is TextView })
        // single() also fails unless exactly one AdView was attached; a click on it reaches the ad
        // listener's onAdClicked, which is expected to lead to the click metric.
        views.filterIsInstance<AdView>().single().performClick()
        pumpUntil { "click" in metrics("banner_home") }
        for (body in bodies("banner_home")) {
            assertEquals("weldero-demo-key", body["appId"])
            assertEquals(Utils.getAppVersion(activity), body["appVersion"])
            assertEquals(listOf("Android", Locale.getDefault().country, "mobile"),
                listOf(body["platform"], body["country"], body["device"]))
            // sendMetrics knows no config; the ad's own reports carry it.
            if (body["metric"] != "sdk_request") assertEquals(listOf("bh-1", "admob", "Banner"),
                listOf(body["configId"], body["partnerId"], body["adFormat"]))
        }
        val earning = bodies("banner_home").first { it["metric"] == "est_earning" }
        // The paid event carries 1,250,000 micros, so the report should hold 1,250,000 / 1,000,000
        // = 1.25.
        assertEquals(1.25, earning.getDouble("earningValue"), 1e-9)
        assertEquals("USD", earning["earningCurrency"])

        WeldeRoAd.getAdController().load(activity, "prebid_banner", RecordingLoader())
        pumpUntil { server.prebidReports().any { it.optString("adUnitId") == "prebid_banner" } }
        val bid = server.prebidReports().first { it.optString("adUnitId") == "prebid_banner" }
        // The prebid report should carry its bidders as a JSON array, no metric field at all, and
        // the prebid unit's own configId.
        assertEquals(listOf("[\"appnexus\",\"pubmatic\"]", false, "pb-1"),
            listOf(bid["listBidder"].toString(), bid.has("metric"), bid["configId"]))
    }

    /** Reporter.sendMetrics posts nothing in debug mode, nor for a served unit on a pub device. */
    @Test
    fun sendMetricsSkipsDebugModeAndServedUnitsOnPubDevices() {
        initSdk(activity)
        val loader = RecordingLoader()
        WeldeRoAd.getAdController().load(activity, "interstitial_main", loader)
        // The device list job, which sets the pub-device flag, must be over before the test sets it.
        pumpUntil { loader.events.isNotEmpty() && WeldeRoAd.getScopeBackground().coroutineContext.job.children.none() }
        assertEquals(listOf("onLoaded"), loader.events)
        // Draining first makes the interstitial count final, so it is a fixed baseline for the
        // comparison at the end.
        drainReports()
        val served = bodies("interstitial_main").size
        try {
            WeldeRoAd.getInstance().setIsDebug(true).init(activity)
            Reporter.sendMetrics(Metrics.Requests, "debug_unit")
            WeldeRoAd.getInstance().setIsDebug(false).init(activity)
            LogUtils.setPubDevice(true)
            Reporter.sendMetrics(Metrics.Requests, "interstitial_main")
            Reporter.sendMetrics(Metrics.Requests, "unserved_unit")
        } finally {
            WeldeRoAd.getInstance().setIsDebug(false).init(activity)
            LogUtils.setPubDevice(false)
        }
        // The unserved_unit post shows that the calls were processed; draining afterwards lets any
        // post for interstitial_main arrive too before the count.
        pumpUntil { bodies("unserved_unit").isNotEmpty() }
        drainReports()
        // An unchanged count means the pub-device call for the already served unit posted nothing.
        assertEquals(served, bodies("interstitial_main").size)
        assertTrue(bodies("debug_unit").isEmpty())
    }
}
