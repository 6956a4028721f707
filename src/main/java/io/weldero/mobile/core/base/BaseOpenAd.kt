package io.weldero.mobile.core.base

/**
 * Full-screen app-open format; it shares the interstitial's on-screen flag.
 */
abstract class BaseOpenAd(
    id: String,
    adCode: String,
    appKeyId: String,
    timeDelay: Long,
    timeOut: Long,
    maxShow: Long
) : BaseAdTimeOutAndMaxShow(id, adCode, appKeyId, timeDelay, timeOut, maxShow)
