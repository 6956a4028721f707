/*
 * Runs one process-wide ad SDK object that starts the ad adapters, keeps lifecycle listeners and
 * lines up ad requests for each ad unit. init reads the app key, stores SharedPreferences and,
 * only when consent allows, launches a background init job, starts a no-UI activity and
 * initializes the adapters. For SINGLE requests, the first caller for an ad unit gets an empty
 * queue and loads; later callers wait in that queue until pollRequests hands them back and drops
 * it. fetchAds reuses a loaded adapter state or asks for a config, and onAdRequestError either
 * retries with a cloned request or tells one listener.
 */
package io.weldero.mobile.core.api

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import ads.adapter.AdConfigCallback
import ads.adapter.AdControllerImpl
import ads.adapter.AdViewCleaner
import ads.adapter.AdapterErrorHandler
import ads.adapter.ConfigTaskListener
import ads.adapter.InitRequestJob
import ads.adapter.LoadRetryCoroutine
import ads.adapter.NoUiActivityListener
import ads.adapter.RequestLoaderListener
import ads.adapter.RequestShowedListener
import ads.adapter.SingleLoadListener
import app.adapter.AdapterController
import app.adconfig.AdConfigLoader
import app.report.Reporter
import io.weldero.mobile.adapter.prebid.utils.PrebidInterstitialAdActivity
import io.weldero.mobile.core.adapter.WelderoAdapterConfig
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.base.BaseInterstitialAd
import io.weldero.mobile.core.interfaces.AppDeActiveListener
import io.weldero.mobile.core.interfaces.InitAdListener
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.utils.ActivityLifecycleTracker
import io.weldero.mobile.core.utils.Constants
import io.weldero.mobile.core.utils.GoogleMobileAdsConsentManager
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.PrefsStore
import io.weldero.mobile.core.utils.Utils
import io.weldero.mobile.report.Metrics
import kotlin.jvm.internal.Ref
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import network.AdNetworkGroups
import cache.AdCacheEntry
import ads.state.AdGlobalState
import model.AdError

class WeldeRoAd() {

    /**
     * Both scopes share the Job made in init, so cancelling that Job cancels work on both.
     */
    internal val mainScope: CoroutineScope
    internal val backgroundScope: CoroutineScope
    /**
     * Read by fetchAds, which takes the first entry whose adUnitId matches and uses the last
     * adapter state in it.
     */
    internal val adapterEntries = CopyOnWriteArrayList<AdCacheEntry>()

    /**
     * The presence of a key means a SINGLE load for that ad unit is under way. The HashMap itself
     * is not thread-safe, so every read and write here happens under lock.
     */
    private val requestQueues =
        HashMap<String, ConcurrentLinkedQueue<AdRequest>>()
    private val lock = Any()
    internal var appVersion = ""
    internal var ortbUrl = ""
    internal var device = "mobile"
    /**
     * Gets onDone when init runs again after setup, INIT_ERROR when the key is missing and
     * CONSENT_NOT_SETTING when ads can't be requested.
     */
    internal var initAdListener: InitAdListener? = null

    internal val deActiveListeners = CopyOnWriteArrayList<AppDeActiveListener>()

    private val adController: AdControllerImpl

    /**
     * Debug mode stays off unless setIsDebug(true) is called before init.
     */
    internal var isDebug: Boolean = false

    init {
        // A plain Job is used, not a supervisor, so a failing child cancels the Job and with it
        // both scopes.
        val job = Job()
        mainScope = CoroutineScope(Dispatchers.Main + job)
        backgroundScope = CoroutineScope(Dispatchers.IO + job)
        // Built after both scopes are assigned, so the controller gets an instance whose scopes
        // are already set.
        adController = AdControllerImpl(this)
    }

    @Keep
    companion object {
        /**
         * Created eagerly when the companion initializes, and every static accessor reads from it.
         */
        private val instance = WeldeRoAd()
        /**
         * Holds this default until startSdk stores the resolved app key.
         */
        private var key: String = "io.weldero.key"
        @JvmStatic
        fun getInstance(): WeldeRoAd {
            return instance;
        }

        @JvmStatic
        fun getAdController(): AdControllerImpl {
            return instance.adController;
        }


        @JvmStatic
        fun getKey(): String {
            return key
        }

        @JvmStatic
        fun getORTBUrl(): String {
            return instance.ortbUrl;
        }

        internal fun getAppVersion(): String {
            return instance.appVersion;
        }

        internal fun getDevice(): String {
            return instance.device;
        }

        @JvmStatic
        @Keep
        fun getScopeMain(): CoroutineScope {
            return instance.mainScope;
        }

        @JvmStatic
        @Keep
        fun getScopeBackground(): CoroutineScope {
            return instance.backgroundScope;

        }

        @JvmStatic
        @Keep
        fun addAppDeActiveListener(listener: AppDeActiveListener) {
            // A listener already in the list is not added a second time.
            if (!instance.deActiveListeners.contains(listener)) {
                instance.deActiveListeners.add(listener);
            }
        }

        @JvmStatic
        @Keep
        fun removeAppDeActiveListener(listener: AppDeActiveListener) {
            if (instance.deActiveListeners.contains(listener)) {
                instance.deActiveListeners.remove(listener);
            }
        }


        // Handle error when requesting ad
        fun onAdRequestError(
            ad: WeldeRoAd,
            adRequest: AdRequest,
            adUnitId: String,
            error: ErrorCode
        ) {
            // NO_AD and NO_VIEW_TO_ATTACH end the request. Every other error code leads to a
            // retry.
            if (error != ErrorCode.NO_AD && error != ErrorCode.NO_VIEW_TO_ATTACH) {
                val rejectList = error.rejectList
                // Shared holder so the callbacks and the retry job see the cloned request
                val adRequestClone = Ref.ObjectRef<AdRequest>()
                // The holder points at the original request before cloning, so the loader listener
                // that gets the holder never sees a null element while the clone is built.
                adRequestClone.element = adRequest
                adRequestClone.element = adRequest.clone(
                    RequestLoaderListener(
                        adRequest,
                        adUnitId,
                        adRequestClone,
                        ad
                    ),
                    RequestShowedListener(ad, adRequest, adUnitId)
                )
                // The retry runs on the background scope and gets the error's rejectList along
                // with the holder that now contains the clone.
                ad.backgroundScope.launch(
                    block = LoadRetryCoroutine(
                        ad,
                        adUnitId,
                        rejectList,
                        adRequestClone
                    )
                )
                return
            }
            // Terminal path: reject list is reset, the view is cleaned on the main thread, and
            // only one listener is told, also on the main thread: the loader listener before the
            // showed listener.
            error.rejectList.clear()
            ad.mainScope.launch { AdViewCleaner(adRequest).clearView() }
            val adLoaderListener = adRequest.adLoaderListener
            if (adLoaderListener != null) {
                ad.mainScope.launch { adLoaderListener.onError(error) }
                return
            }
            ad.mainScope.launch { adRequest.adShowedListener?.onError(error) }
        }

        // Called when adapter initialization completes
        private fun onAdapterInitCompleted(list: List<Any>) {
            // Only logs. The list of results is not inspected.
            LogUtils.d("[Adapter]", "AdapterController.initialize onCompleted")

        }


        /**
         * For a SINGLE request whose ad unit already has a last adapter state with a loaded ad,
         * that state is loaded again through a SingleLoadListener. In every other case a config is
         * fetched from a URL built from the ad unit, GEO, device and skipped configs.
         */
        fun fetchAds(
            ad: WeldeRoAd,
            adRequest: AdRequest,
            adUnitId: String,
            rejectList: MutableList<AdError>,
        ) {
            if (adRequest.requestType == AdRequest.RequestType.SINGLE) {
                val entry = ad.adapterEntries.firstOrNull { it.adUnitId == adUnitId }
                val state = entry?.adapters?.lastOrNull()
                if (state != null && state.loadedAd != null) {
                    state.load(adRequest.clone(
                        SingleLoadListener(
                            ad, adRequest, adUnitId, rejectList
                        ),
                    ))
                    return
                }
            }
            AdConfigLoader(ConfigTaskListener(ad, adRequest, adUnitId, rejectList)).submit(
                Pair(
                    Constants.createURLGetAd(
                        adUnitId, Utils.getGEO(), getDevice(),
                        Utils.convertToSkipConfigs(
                            rejectList.toMutableList()
                        )
                    ),
                    AdConfigCallback(adUnitId, rejectList)
                )
            )
        }


        /**
         * Returns true when the request was queued behind a load already running, or was queued
         * before. Returns false when the caller should load, and always returns false for
         * non-SINGLE requests. Example: the first call for "u1" creates an empty queue and returns
         * false; a second call with B queues B and returns true; pollRequests("u1") then gives [B]
         * and removes the queue.
         */
        fun tryEnqueueRequest(ad: WeldeRoAd, adRequest: AdRequest, adUnitId: String): Boolean {
            if (adRequest.requestType != AdRequest.RequestType.SINGLE) return false
            // The lookup and the enqueue or create run under one lock, so pollRequests can't
            // drop the queue between them and two requests can't both start a load.
            synchronized(ad.lock) {
                val queue = ad.requestQueues[adUnitId]
                if (queue != null) {
                    // The duplicate check uses AdRequest equality.
                    if (!queue.contains(adRequest)) {
                        ad.enqueueRequest(adUnitId, adRequest)
                        Reporter.sendMetrics(Metrics.Requests, adUnitId)
                    }
                    return true
                }
                ad.ensureRequestQueue(adUnitId)
                return false
            }
        }

    }


    @Keep
    fun setIsDebug(isDebug: Boolean): WeldeRoAd {
        this.isDebug = isDebug;
        return this;
    }

    @Keep
    fun setInitAdListener(listener: InitAdListener): WeldeRoAd {
        this.initAdListener = listener;
        return this;
    }


    @Keep
    fun init(context: Context) {
        startSdk(context)
    }

    private fun startSdk(context: Context) {
        LogUtils.enableDebug(isDebug)
        // The shown flag is reset on every init call, even when setup already happened.
        BaseInterstitialAd.setAdShowed(false)
        // After the first setup, a later call only reports onDone and reads no key.
        if (AdGlobalState.initialized) {
            initAdListener?.onDone()
            return
        }

        // In debug mode a fixed key is used and the manifest is not read.
        val appKey: String =
            if (isDebug) "pub-app-id-1233"
            else {
                val appInfo = Utils.getMetaData(context)
                val key = appInfo.getString("io.weldero.key")
                // A null or blank key reports INIT_ERROR and then throws, so init fails for its
                // caller.
                if (key.isNullOrBlank()) {
                    initAdListener?.onError(ErrorCode.INIT_ERROR);
                    throw IllegalStateException("Missing required meta-data 'io.weldero.key' in AndroidManifest.xml")
                } else key
            }


        // This is the value getKey returns from now on.
        WeldeRoAd.key = appKey

        // One error handler is shared by the init job and adapter initialization.
        val errorHandler = AdapterErrorHandler(this)

        // Global SharedPreferences instance used by the SDK
        PrefsStore.prefs = context.getSharedPreferences(
            "pub_star_prefs", Context.MODE_PRIVATE
        )

        // Preferences are set before this check. Without consent, none of the startup below runs.
        if (GoogleMobileAdsConsentManager.get(context).canRequestAds()) {

            backgroundScope.launch {
                InitRequestJob(this@WeldeRoAd, context, errorHandler).execute()
            }

            // If the application context is not an Application, the no-UI activity and lifecycle
            // tracking are skipped.
            val application = context.applicationContext as? Application
            if (application != null) {
                // Start the invisible Prebid activity
                val intent = Intent(context, PrebidInterstitialAdActivity::class.java)
                LogUtils.d("call noUI")
                // Needed because context may not be an Activity, and Android requires this flag to
                // start an activity from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = "NoUI"
                context.startActivity(intent)
                ActivityLifecycleTracker.tracker.register(application)
                val listener = NoUiActivityListener(context, this)
                val activityListeners = ActivityLifecycleTracker.listeners
                // A new listener is built on each call, so this check depends on
                // NoUiActivityListener's equals.
                if (!activityListeners.contains(listener)) activityListeners.add(listener)
            }


            val config = WelderoAdapterConfig(this.isDebug,context)



            // Initializes every adapter group with the debug flag and context. The completion
            // callback only logs.
            AdapterController.initializeAdapters(
                AdNetworkGroups.groups,
                config,
                { list -> onAdapterInitCompleted(list) },
                errorHandler
            )

        } else {
            initAdListener?.onError(ErrorCode.CONSENT_NOT_SETTING)
            return
        }


    }

    /**
     * Removes and returns all queued requests for the unit in FIFO order and drops the queue. The
     * next tryEnqueueRequest for that unit then returns false and starts a new load.
     */
    fun pollRequests(adUnitId: String): List<AdRequest> {
        synchronized(lock) {
            val queue = requestQueues[adUnitId] ?: return emptyList()

            // An empty queue, left by ensureRequestQueue, is dropped, which ends the in-progress
            // mark.
            if (queue.isEmpty()) {
                requestQueues.remove(adUnitId)
                return emptyList()
            }

            val list = mutableListOf<AdRequest>()
            queue.poll()?.let { list.add(it) }
            while (true) {
                val next = queue.poll() ?: break
                list.add(next)
            }
            // Requests are only added under lock, so the queue is empty here and is removed.
            if (queue.isEmpty()) requestQueues.remove(adUnitId)
            return list
        }
    }

    /**
     * Creates the empty queue that marks a load as under way. An existing queue is left as it is.
     */
    fun ensureRequestQueue(adUnitId: String) {
        synchronized(lock) {
            if (requestQueues[adUnitId] == null) {
                requestQueues[adUnitId] = ConcurrentLinkedQueue()
            }
        }
    }

    fun enqueueRequest(adUnitId: String, adRequest: AdRequest) {
        synchronized(lock) {
            // getOrPut creates the queue when none is there yet; a request already queued is
            // ignored.
            val queue = requestQueues.getOrPut(adUnitId) { ConcurrentLinkedQueue() }
            if (!queue.contains(adRequest)) {
                queue.offer(adRequest)
                LogUtils.d("push ... ${queue.size}")
            }
        }
    }

}
