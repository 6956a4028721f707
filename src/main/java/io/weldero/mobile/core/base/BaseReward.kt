package io.weldero.mobile.core.base

/**
 * Full-screen rewarded format; it shares the interstitial's on-screen flag.
 */
abstract class BaseReward(
    id: String,
    adCode: String,
    appKeyId: String,
    timeDelay: Long,
    timeOut: Long,
    maxShow: Long
) : BaseAdTimeOutAndMaxShow(id, adCode, appKeyId, timeDelay, timeOut, maxShow)
