package io.weldero.mobile.core.models

import model.PrebidMethod

/**
 * The prebid part of an ad config. A null method, or no bidder code, makes the ad load straight
 * through AdMob.
 */
data class PrebidConfig(
    val prebidMethod: PrebidMethod?,
    val partnerUnitIdBidderCode: String?
)
