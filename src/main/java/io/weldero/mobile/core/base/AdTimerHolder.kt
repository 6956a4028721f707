package io.weldero.mobile.core.base

import android.os.CountDownTimer
import io.weldero.mobile.core.utils.LogUtils

object AdTimerHolder {

    /**
     * Fires once after maxLoadTime ms. updateWhenAdLoaded cancels it, so it only reports a load
     * that took too long. CountDownTimer needs a Looper thread, and fires on it.
     */
    class LoadTimeOutTimer(
        maxLoadTime: Long,
        private val ad: BaseAdTimeOutAndMaxShow,
        private val request: AdRequest
    ) : CountDownTimer(maxLoadTime, maxLoadTime) {

        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            LogUtils.d("load timeout : ${ad.adConfigId ?: ad.id}")
            ad.updateWhenAdLoadFailed(request)
        }
    }
}
