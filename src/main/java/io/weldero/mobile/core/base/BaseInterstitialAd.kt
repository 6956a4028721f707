package io.weldero.mobile.core.base

abstract class BaseInterstitialAd(
    id: String,
    adCode: String,
    appKeyId: String,
    timeDelay: Long,
    timeOut: Long,
    maxShow: Long
) : BaseAdTimeOutAndMaxShow(id, adCode, appKeyId, timeDelay, timeOut, maxShow) {

    /**
     * Besides the frequency rule, only one full-screen ad may be on screen at a time.
     */
    override fun isAllowShow() = checkIndexShow() && !isAdShowed()

    companion object {
        /**
         * Shared by every full-screen format: set when one is shown, cleared on hide, destroy, show
         * error and each init.
         */
        @Volatile
        private var adShowed = false

        /**
         * When the last full-screen ad closed, in epoch ms (0 before any).
         */
        @Volatile
        var lastHideTime: Long = 0
            private set

        @JvmStatic
        fun isAdShowed(): Boolean = adShowed

        @JvmStatic
        fun setAdShowed(b: Boolean) {
            adShowed = b
        }

        @JvmStatic
        fun setTimeShowAd(t: Long) {
            lastHideTime = t
        }
    }
}
