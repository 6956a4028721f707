package io.weldero.mobile.core.base

/**
 * A request that says which banner the app wants; a plain AdRequest gets the default banner.
 */
class BannerAdRequest(
    builder: Builder,
    val tag: AdTag = AdTag.Default,
    val adPosition: AdPosition? = null
) : AdRequest(builder) {

    enum class AdTag { Default, Collapsible, MEDIUM_RECTANGLE, Full }

    /**
     * position is the value AdMob's "collapsible" extra takes.
     */
    enum class AdPosition(val position: String) {
        TOP("top"),
        BOTTOM("bottom")
    }

    override fun copyWith(builder: Builder): AdRequest = BannerAdRequest(builder, tag, adPosition)
}
