/*
 * Runs the SDK's demo in one activity. It starts the local WeldeRoServerStandIn from a JSON file
 * and points the SDK at that server through a system property, then initialises the SDK. Ads are
 * requested only from the init listener's onDone: the banner unit is loaded and shown into the
 * activity's FrameLayout, and the interstitial is loaded, then shown from its own load callback.
 * Each callback is printed by listener builders keyed by unit name, and the property has to be set
 * before init() runs.
 */
package io.weldero.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.interfaces.AdLoaderListener
import io.weldero.mobile.core.interfaces.AdShowedListener
import io.weldero.mobile.core.interfaces.InitAdListener
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.server.WeldeRoServerStandIn

/**
 * The app's part: starts the server stand-in, initialises the SDK with the key from the manifest,
 * then shows a banner in a FrameLayout and loads and shows an interstitial, printing every callback.
 */
class ExampleActivity : Activity() {

    /**
     * Public so the test runner can stop the server after its run; reading it before onCreate has
     * run throws.
     */
    lateinit var server: WeldeRoServerStandIn

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bannerContainer = FrameLayout(this)
        setContentView(bannerContainer)

        // The SDK reads its server address from this setting, so it talks to the stand-in here.
        server = WeldeRoServerStandIn.start("stubs/server/weldero-server.json")
        System.setProperty("weldero.server", server.baseUrl())

        WeldeRoAd.getInstance().setInitAdListener(object : InitAdListener {
            override fun onDone() {
                println("init: onDone")
                val controller = WeldeRoAd.getAdController()
                controller.loadAndShow(
                    this@ExampleActivity, "banner_home", bannerContainer,
                    loaderListener("banner_home"), showedListener("banner_home")
                )
                // Loading and showing are kept apart so show() is called only once this unit has
                // loaded.
                controller.load(this@ExampleActivity, "interstitial_main", object : AdLoaderListener {
                    override fun onLoaded() {
                        println("interstitial_main: onLoaded")
                        // A null container is passed because the interstitial is shown full screen
                        // rather than in a layout.
                        controller.show(
                            this@ExampleActivity, "interstitial_main", null,
                            showedListener("interstitial_main")
                        )
                    }

                    override fun onError(code: ErrorCode) = println("interstitial_main: onError $code")
                })
            }

            // After a failed init the error is only printed, and no ad is requested.
            override fun onError(code: ErrorCode) = println("init: onError $code")
        }).init(this)
    }

    private fun loaderListener(unit: String) = object : AdLoaderListener {
        override fun onLoaded() = println("$unit: onLoaded")
        override fun onError(code: ErrorCode) = println("$unit: onError $code")
    }

    private fun showedListener(unit: String) = object : AdShowedListener {
        override fun onAdShowed() = println("$unit: onAdShowed")
        override fun onAdHide(x: Any?) = println("$unit: onAdHide")
        override fun onError(code: ErrorCode) = println("$unit: onError $code")
    }
}
