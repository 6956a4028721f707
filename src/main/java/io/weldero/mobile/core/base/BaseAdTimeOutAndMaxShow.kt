/*
 * Caps how often each ad config may be shown within a time window of timeOut milliseconds and up
 * to maxShow shows, and routes load, show, hide, error and destroy events to listeners, metrics
 * and reload scheduling. The window state lives in listMap, keyed by adConfigId ?: id.
 * checkIndexShow opens or resets a window with a count of 0 before a show. After a show,
 * updateWhenAdShowed calls updateTimeAndIndexShow, which counts that show and hands the map back
 * to SaveListMap. A load timeout timer started by callCountDownTask is cancelled when the load
 * succeeds, fails or the ad is destroyed.
 */
package io.weldero.mobile.core.base

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.interfaces.AdLoaderListener
import io.weldero.mobile.core.interfaces.AdShowedListener
import io.weldero.mobile.core.interfaces.AppDeActiveListener
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.core.utils.RefreshTimeProvider
import io.weldero.mobile.core.utils.SaveListMap
import io.weldero.mobile.core.utils.SkipAdUnitProvider
import io.weldero.mobile.core.utils.TimeOutProvider
import io.weldero.mobile.core.utils.ShowLimitReporter
import io.weldero.mobile.report.Metrics
import io.weldero.mobile.testmode.TestModeActivity

import java.util.Date
import java.util.LinkedHashMap

import kotlinx.coroutines.launch

@Keep
abstract class BaseAdTimeOutAndMaxShow(
    id: String,
    adCode: String,
    appKeyId: String,
    timeDelay: Long,
    timeOut: Long,
    maxShow: Long
) : BaseAd(id, adCode, appKeyId, timeDelay, timeOut, maxShow) {

    /**
     * Holds one Frequency window per key adConfigId ?: id. The init block replaces this map with
     * the one SaveListMap returns for getCurrentClassFullName().
     */
    private var listMap: MutableMap<String, Frequency> = LinkedHashMap()
    /**
     * Load timeout timer: callCountDownTask sets it, and resetCountDown cancels it and sets it to
     * null.
     */
    var countDownTimeOut: CountDownTimer? = null
    /**
     * Unregistered from WeldeRoAd in destroy.
     */
    var appDeActiveListener: AppDeActiveListener? = null

    init {
        listMap = SaveListMap.getMap(getCurrentClassFullName())
    }

    fun updateTimeAndIndexShow() {
        // Records the show in listMap first, so the limit check below sees the updated count.
        frequency()

        (adUnit)?.let {
            SkipAdUnitProvider.indexTimeShow(it)
        }

        val idTimeOut = (adConfigId ?: id)
        val freq = listMap[idTimeOut]
        val adUnitTmp = adUnit
        val adConfigIdTmp = adConfigId

        // Reports only when the show just counted reaches the cap inside a still open window with
        // both limits enabled. For example, maxShow 3 and timeOut 60000, with the count reaching 3
        // at 20000 ms after timeStart, is reported.
        if (freq != null &&
            System.currentTimeMillis() - freq.timeStart < timeOut &&
            freq.countShow >= maxShow && freq.maxShow > 0 && timeOut > 0 &&
            adUnitTmp != null && adConfigIdTmp != null
        ) {
            ShowLimitReporter.onShowLimitReached(adUnitTmp, adConfigIdTmp, freq)
        }
        // checkIndexShow only edits the map in memory; this call is the only place in this class
        // that passes it back to SaveListMap.
        SaveListMap.saveMap(getCurrentClassFullName())
        // Uses the same key that reloadAd(adRequest) registers its TimeOut under, so a pending
        // automatic reload for this config is dropped once the ad has shown.
        TimeOutProvider.remove(idTimeOut)
    }

    // Counts one more show in the current window, or starts a new window when the limits changed
    private fun frequency() {
        // The entry is read and written under adConfigId ?: id. With unchanged limits, a count of
        // 0 means checkIndexShow has just opened the window, so the window's start moves to this
        // first show. For example, maxShow 3 and timeOut 60000 with a count of 2 give a count of 3
        // and keep the old start.
        val freq = listMap[(adConfigId ?: id)]
        freq?.let {
            if (freq.maxShow == maxShow && freq.maxTime == timeOut) {
                listMap[(adConfigId ?: id)] = Frequency(
                    timeOut, maxShow,
                    if (freq.countShow == 0L) {
                        System.currentTimeMillis()
                    } else {
                        freq.timeStart
                    },
                    freq.countShow + 1
                )
            } else {
                listMap[(adConfigId ?: id)] = Frequency(
                    timeOut,
                    maxShow,
                    System.currentTimeMillis(),
                    1
                )
            }
        } ?: run {
            listMap[(adConfigId ?: id)] = Frequency(
                timeOut,
                maxShow,
                System.currentTimeMillis(),
                1
            )
        }
    }

    /**
     * Returns the simple class name with no package. It serves both as the SaveListMap key and as
     * the "Partner" log value, so overriding it changes both.
     */
    open fun getCurrentClassFullName(): String {
        return javaClass.simpleName
    }


    fun toLog(): String {
        // Builds key/value lines for the test mode screen, without enclosing braces.
        return """
            "AdUnit": "$adUnit",
            "PartnerID": "$id",
            "Partner": "${getCurrentClassFullName()}",
            "Refresh/Timeout": "$timeDelay",
            "ImpressionPer": "$maxShow/$timeOut"
    """.trimIndent()
    }

    /**
     * True when the ad loaded less than numMilliSeconds ago; a limit of zero or less counts as no
     * limit. For example, an ad loaded 10000 ms ago with a limit of 30000 gives true.
     */
    fun wasLoadTimeLess(numMilliSeconds: Long): Boolean {
        if (numMilliSeconds <= 0) {
            return true
        }

        val dateDifference = Date().time - loadTime
        return dateDifference < numMilliSeconds
    }

    /**
     * Has no guard for zero: numHours 0 gives false for any ad loaded in the past. numHours 4
     * allows 14400000 ms.
     */
    fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    open fun checkIndexShow(): Boolean {
        // With either limit turned off there is no frequency cap, and only the ad unit check
        // applies.
        if (timeOut <= 0 || maxShow <= 0) {
            return isAdUnitAllowShow()
        }

        LogUtils.d("getAdConfigId() : $adConfigId")
        val freq = listMap[(adConfigId ?: id)]
        if (freq != null) {

            LogUtils.d("timeStart : ${freq.timeStart}")
            LogUtils.d("time form start : ${System.currentTimeMillis() - freq.timeStart}")
            LogUtils.d("timeOut : $timeOut")
            if (freq.maxShow == maxShow && freq.maxTime == timeOut) {
                // The window has ended (strictly longer than timeOut), so a new one starts now
                // with a count of 0. For example, a timeOut of 60000 and a start 61000 ms ago
                // opens a new window.
                if (System.currentTimeMillis() - freq.timeStart > timeOut) {
                    listMap[(adConfigId ?: id)] = Frequency(
                        timeOut,
                        maxShow,
                        System.currentTimeMillis(),
                        0
                    )
                    return isAdUnitAllowShow()
                }
            } else {
                // The stored limits differ from the current config, so the old count no longer
                // applies and a fresh window starts.
                listMap[(adConfigId ?: id)] = Frequency(
                    timeOut,
                    maxShow,
                    System.currentTimeMillis(),
                    0
                )
                return isAdUnitAllowShow()
            }

            // Same window and same limits: showing is allowed while the count is under maxShow.
            // For example, with maxShow 3, a count of 2 passes, while a count of 3 falls through
            // to false.
            if (freq.countShow < maxShow) {
                return isAdUnitAllowShow()
            }
        } else {
            listMap[(adConfigId ?: id)] = Frequency(
                timeOut,
                maxShow,
                System.currentTimeMillis(),
                0
            )
            return isAdUnitAllowShow()
        }
        return false
    }

    /**
     * With no adUnit nothing blocks; otherwise SkipAdUnitProvider decides for the current time.
     */
    private fun isAdUnitAllowShow(): Boolean {
        adUnit?.let {
            return SkipAdUnitProvider.isAllowToShow(it, System.currentTimeMillis())
        }
        return true
    }

    override fun getCountAdShow(): Long {
        // Gives the number the next show would have: the stored count plus one, or 1 when no entry
        // exists yet.
        val freq = listMap[(adConfigId ?: id)]
        val currentCount = freq?.countShow ?: 0L
        return currentCount + 1
    }

    fun reloadAd(adRequest: AdRequest) {
        // A timeDelay of zero or less (-1 when the config gives none) turns automatic reload off.
        if (timeDelay <= 0L) return

        // After timeDelay, marks the ad unloaded and loads again on the main scope.
        // updateTimeAndIndexShow can cancel it through the key registered below.
        val runnable = Runnable {
            isLoaded = false
            WeldeRoAd.getScopeMain().launch {
                load(adRequest)
            }
        }
        TimeOutProvider.add(
            TimeOutProvider.TimeOut(adConfigId ?: id, runnable),
            timeDelay
        )
    }

    fun callWhenError(adLoaderListener: AdLoaderListener?, errorCode: ErrorCode) {
        // These three codes mark the ad as rejected; only load and show errors also add a metric.
        if (errorCode == ErrorCode.SHOW_ERROR || errorCode == ErrorCode.LOADED_ERROR || errorCode == ErrorCode.REJECT_BY_FREQUENCY) {
            rejectAd()
        }

        if (errorCode == ErrorCode.LOADED_ERROR) {
            updateReportNet(Metrics.Loader_Error)
        }

        if (errorCode == ErrorCode.SHOW_ERROR) {
            updateReportNet(Metrics.Show_Error)
        }

        adLoaderListener?.let {
            // The listener receives the code with this ad's rejectList attached.
            errorCode.rejectList = rejectList
            adLoaderListener.onError(errorCode)
        }
    }

    fun callWhenError(
        adShowedListener: AdShowedListener?,
        errorCode: ErrorCode
    ) {
        // Show-side variant: it rejects on the same codes but sends no metrics.
        if (errorCode == ErrorCode.SHOW_ERROR || errorCode == ErrorCode.LOADED_ERROR || errorCode == ErrorCode.REJECT_BY_FREQUENCY) {
            rejectAd()
        }

        adShowedListener?.let {
            errorCode.rejectList = rejectList
            adShowedListener.onError(errorCode)
        }
    }

    fun reloadAd(view: View, adRequest: AdRequest) {
        if (timeDelay <= 0L) return

        // lateinit lets the runnable refer to itself, so the STARTED branch can reschedule the
        // same refresh for another timeDelay.
        lateinit var runnable: Runnable
        runnable = Runnable {

            /**
             * Only refresh while the hosting activity is in a suitable lifecycle state
             */
            if (view.context is AppCompatActivity) {
                val lifecycleState = (view.context as AppCompatActivity).lifecycle.currentState
                when (lifecycleState) {
                    // A visible activity gets a fresh ad: the current one is destroyed, then a new
                    // one is loaded and shown.
                    Lifecycle.State.RESUMED -> {
                        destroy()
                        loadAndShow(false, adRequest)
                    }
                    Lifecycle.State.STARTED -> {
                        RefreshTimeProvider.add(
                            view,
                            RefreshTimeProvider.RefreshTime(configIndex, runnable),
                            timeDelay
                        )
                    }
                    Lifecycle.State.CREATED -> {
                        view.removeCallbacks(null)
                    }
                    // A destroyed activity gets no new ad: refresh stops and the ad is released.
                    Lifecycle.State.DESTROYED -> {
                        destroy()
                    }
                    else -> {
                        LogUtils.d("lifecycleState : $lifecycleState")
                    }
                }
            } else {
                // With no AppCompatActivity to check, the refresh always goes ahead.
                destroy()
                loadAndShow(false, adRequest)
            }
        }

        RefreshTimeProvider.add(
            view,
            RefreshTimeProvider.RefreshTime(configIndex, runnable),
            timeDelay
        )
    }

    // Onshow

    open fun updateWhenAdShowed(request: AdRequest) {
        // Only full-screen kinds set the shared "ad showed" flag; updateWhenAdHide,
        // updateWhenAdDestroy and updateWhenAdShowError clear it.
        if (
            this is BaseInterstitialAd ||
            this is BaseReward ||
            this is BaseOpenAd
        ) {
            BaseInterstitialAd.setAdShowed(true)
        }

        // Once shown, the ad is no longer cached or loaded. The show is counted last, after the
        // listener and reports.
        isLoaded = false
        cacheListener?.onCacheChange(null)
        adShowedListener?.onAdShowed()
        LogUtils.d("updateReportImpression : $adConfigId")
        updateReportImpression(request)
        updateReportNet(Metrics.Viewability)
        updateTimeAndIndexShow()
    }

    // Onloaded

    open fun updateWhenAdLoaded(
        isAllowShow: Boolean,
        request: AdRequest,
        isReload: Boolean = false
    ) {
        // Loaded ads report Pa_Inventories, or Prebid_Request when the subclass says it is prebid.
        // Subclasses can turn this off with isAllowUpdateReportWhenAdLoaded.
        if (isAllowUpdateReportWhenAdLoaded()) {
            if (!isPrebid()) {
                updateReportNet(Metrics.Pa_Inventories)
            } else {
                LogUtils.d("Prebid_Request")
                updateReportNet(Metrics.Prebid_Request)
            }
        }

        // wasLoadTimeLess measures the ad's age from this loadTime.
        loadTime = System.currentTimeMillis()
        isLoaded = true
        resetCountDown()
        // The ad is either shown at once or kept in the cache, with an automatic reload scheduled
        // when isReload is set.
        if (isAllowShow) {
            request.adLoaderListener?.onLoaded()
            show(request)
        } else {
            cacheListener?.onCacheChange(this)
            request.adLoaderListener?.onLoaded()
            if (isReload) {
                reloadAd(request)
            }
        }
    }

    open fun isAllowUpdateReportWhenAdLoaded(): Boolean {
        return true
    }

    fun callCountDownTask(maxLoadTime: Long, request: AdRequest) {
        // Cancels any earlier timer so each ad has at most one load timeout running.
        countDownTimeOut?.cancel()
        countDownTimeOut = AdTimerHolder.LoadTimeOutTimer(maxLoadTime, this, request)
        countDownTimeOut?.start()
    }


    private fun resetCountDown() {
        countDownTimeOut?.cancel()
        countDownTimeOut = null
    }

    // Onloaded Failed

    open fun updateWhenAdLoadFailed(request: AdRequest) {
        // Clears the timeout and the cache entry, then notifies the listener of LOADED_ERROR.
        resetCountDown()
        isLoaded = false
        callWhenError(request.adLoaderListener, ErrorCode.LOADED_ERROR)
        cacheListener?.onCacheChange(null)
        if (isPrebid()) {
            LogUtils.d("call Prebid_Request with id ${this.id}")
            updateReportNet(Metrics.Prebid_Request)
        }
    }

    // Rejected by frequency

    open fun updateWhenAdRejectFrequency(request: AdRequest, isRefresh: Boolean = true) {
        // For view-based ads, clears the container and schedules a refresh so the slot retries
        // after timeDelay.
        if (isRefresh) {
            val view: ViewGroup? = request.view
            if (view != null) {
                view.removeAllViews()
                reloadAd(view, request)
            }
        }
        cacheListener?.onCacheChange(null)
        callWhenError(request.adLoaderListener, ErrorCode.REJECT_BY_FREQUENCY)
    }

    //AdIsReady

    open fun updateWhenAdReady(
        isAllowShow: Boolean,
        request: AdRequest,
        isNeedCheckDelay: Boolean = true
    ) {
        if (isAllowShow) {
            request.adLoaderListener?.onLoaded()
            show(request)
        } else {
            // A cached ad older than timeDelay is refused when not shown at once. For example,
            // timeDelay 30000 and an ad loaded 45000 ms ago give LOADED_ERROR. A timeDelay of zero
            // or less never refuses.
            if (isNeedCheckDelay && !wasLoadTimeLess(timeDelay)) {
                callWhenError(request.adLoaderListener, ErrorCode.LOADED_ERROR)
                return
            }
            request.adLoaderListener?.onLoaded()
        }
    }

    // Onhide

    open fun updateWhenAdHide(request: AdRequest) {
        // Close the test mode screen
        if (LogUtils.isAdminMode()) {
            // Sends an intent for the test mode screen, only in admin mode.
            LocalBroadcastManager.getInstance(request.context)
                .sendBroadcast(Intent("ACTION_CLOSE_TEST_MODE"))
        }

        // Preloads the next ad with isAllowLoadNext set again, so the chain of preloads goes on.
        if (request.isAllowLoadNext) {
            cacheListener?.onCacheChange(null, true)
            load(AdRequest(AdRequest.Builder(request.context).isAllowLoadNext(true)))
        }
        // Stores when the full-screen ad ended and clears the shared flag before notifying.
        BaseInterstitialAd.setTimeShowAd(System.currentTimeMillis())
        BaseInterstitialAd.setAdShowed(false)
        // Only interstitial and open ads forward onAdHide here.
        if ((this is BaseInterstitialAd || this is BaseOpenAd) && adShowedListener != null) {
            adShowedListener?.onAdHide(null)
        }
    }

    // Destroyed

    open fun updateWhenAdDestroy(request: AdRequest) {
        // Same preload and flag reset as on hide, then releases this ad.
        if (request.isAllowLoadNext) {
            cacheListener?.onCacheChange(null, true)
            load(AdRequest(AdRequest.Builder(request.context).isAllowLoadNext(true)))
        }
        BaseInterstitialAd.setTimeShowAd(System.currentTimeMillis())
        BaseInterstitialAd.setAdShowed(false)
        destroy()
    }

    // Onshow error

    open fun updateWhenAdShowError(request: AdRequest) {
        // Clears the shared flag so another full-screen ad is not blocked, then rejects with
        // SHOW_ERROR.
        BaseInterstitialAd.setAdShowed(false)
        callWhenError(adShowedListener, ErrorCode.SHOW_ERROR)
    }

    //Admin Log
    fun showLogForAdmin(context: Context) {
        // The log is built before the admin check, but the screen only opens in admin mode.
        val log = toLog()
        if (!LogUtils.isAdminMode()) {
            return
        }
        val intent = Intent(context, TestModeActivity::class.java)
        intent.putExtra("TEST_MODE_LOG", log)
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    open fun isPrebid(): Boolean {
        return false;
    }

    override fun destroy() {
        // Stops any load timeout and unregisters the app deactivation listener, if one was set.
        resetCountDown()
        appDeActiveListener?.let {
            WeldeRoAd.removeAppDeActiveListener(it)
        }
    }

    override fun isReady(): Boolean {
        // Ready means loaded: set true on load, false on show, on load failure and when a reload
        // starts.
        return isLoaded
    }

    /**
     * maxTime and maxShow record the limits the window was opened with; a mismatch with the
     * current config resets the window. timeStart is in epoch milliseconds, and countShow counts
     * the shows in that window.
     */
    @Keep
    data class Frequency(
        val maxTime: Long = -1,
        val maxShow: Long = -1,
        val timeStart: Long = 0,
        val countShow: Long = 0
    )

}
