/*
 * Routes an app's load, show and load-then-show calls for string-keyed ad units to coroutines on
 * the ad instance's scopes. Every convenience overload builds an AdRequest and forwards to the
 * (key, AdRequest) form of its kind. That form first checks AdGlobalState.initialized and, when it
 * is false, reports NO_INIT to the request's listener on the calling thread and launches nothing.
 * Loads and load-and-show run on backgroundScope and shows on mainScope, so each call returns
 * before any result, which arrives only through the listeners.
 */
package ads.adapter

import android.content.Context
import android.view.ViewGroup
import ads.state.AdGlobalState
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.interfaces.AdLoaderListener
import io.weldero.mobile.core.interfaces.AdShowedListener
import io.weldero.mobile.core.interfaces.WeldeRoAdController
import io.weldero.mobile.core.models.ErrorCode
import kotlinx.coroutines.launch

class AdControllerImpl(@JvmField val ad: WeldeRoAd) : WeldeRoAdController {

    @JvmField
    val pendingRequests = LinkedHashMap<Any, Any>()

    // ======== LOAD variants ========
    override fun load(
        context: Context,
        key: String,
        adLoaderListener: AdLoaderListener?
    ) {
        // The built request carries only the context and the load listener, so with a null
        // listener no load outcome is reported, NO_INIT included.
        load(key, AdRequest.Builder(context).adLoaderListener(adLoaderListener).build())
    }

    /**
     * Passes a null listener, so nothing hears whether this load succeeds or fails.
     */
    override fun load(context: Context, key: String) = load(context, key, null)

    override fun load(key: String, adRequest: AdRequest) {
        if (!AdGlobalState.initialized) {
            adRequest.adLoaderListener?.onError(ErrorCode.NO_INIT)
            return
        }

        // The callback is created on the caller's thread, before the launch, from the same request
        // and key the coroutine receives.
        val callback = AdLoaderCallback(ad, adRequest, key)

        ad.backgroundScope.launch {
            RequestAdCoroutine(
                adInstance = ad,
                adId = key,
                adRequest = adRequest,
                callback = callback
            ).startRequest()
        }
    }

    // ======== SHOW variants ========
    override fun show(context: Context, key: String, parentView: ViewGroup?, adShowedListener: AdShowedListener?) {
        // The builder is passed to the AdRequest constructor instead of calling build(), and the
        // request carries no load listener.
        val req = AdRequest(
            AdRequest.Builder(context)
                .adShowedListener(adShowedListener)
                .withView(parentView)
        )
        show(key, req)
    }

    override fun show(context: Context, key: String) = show(context, key, null)

    override fun show(key: String, adRequest: AdRequest) {
        if (!AdGlobalState.initialized) {
            adRequest.adShowedListener?.onError(ErrorCode.NO_INIT)
            return
        }

        // Unlike loads, shows run on mainScope, and the controller itself is handed over as the
        // tracker.
        ad.mainScope.launch {
            ShowAdCoroutine(
                tracker = this@AdControllerImpl,
                adId = key,
                adInstance = ad,
                adRequest = adRequest
            ).startShow()
        }
    }

    override fun show(context: Context, key: String, parentView: ViewGroup?) =
        show(context, key, parentView, null)

    // ======== LOAD & SHOW variants ========
    override fun loadAndShow(
        context: Context,
        key: String,
        parentView: ViewGroup?
    ) = loadAndShow(context, key, parentView, null, null)

    override fun loadAndShow(context: Context, key: String) = loadAndShow(context, key, null)

    override fun loadAndShow(
        context: Context,
        key: String,
        parentView: ViewGroup?,
        adLoaderListener: AdLoaderListener?,
        adShowedListener: AdShowedListener?
    ) {
        // Only this path sets isAllowLoadNext(false); the load and show overloads leave that flag
        // at the builder's default.
        val req = AdRequest(
            AdRequest.Builder(context)
                .adLoaderListener(adLoaderListener)
                .isAllowLoadNext(false)
                .adShowedListener(adShowedListener)
                .withView(parentView)
        )
        loadAndShow(key, req)
    }

    /**
     * For example, when not initialized and both listeners are set, only the load listener
     * receives NO_INIT.
     */
    override fun loadAndShow(key: String, adRequest: AdRequest) {
        if (!AdGlobalState.initialized) {
            // The show listener is only told when no load listener is set
            val adLoaderListener = adRequest.adLoaderListener
            if (adLoaderListener != null) {
                adLoaderListener.onError(ErrorCode.NO_INIT)
                return
            }
            adRequest.adShowedListener?.onError(ErrorCode.NO_INIT)
            return
        }

        // No separate callback object is built here, unlike load; the coroutine gets the request
        // with both listeners inside it.
        ad.backgroundScope.launch {
            RequestAdWithCallbacksCoroutine(
                adInstance = ad,
                adId = key,
                adRequest = adRequest
            ).startRequest()
        }
    }

    // ======== READY ========
    override fun isReady(key: String): Boolean {
        // Ready when the unit's cache entry holds a state whose cached ad is ready to show.
        return ad.adapterEntries.find { it.adUnitId == key }?.adapters
            ?.any { it.loadedAd?.isReady() == true } == true
    }
}
