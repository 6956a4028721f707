package io.weldero.mobile.core.base

/**
 * Told whenever the ad an owner may show changes: the ad itself once it is loaded and cached, null
 * once it is shown, failed or gone. loadNext is true when the next ad is being loaded at once.
 */
interface CacheListener {
    fun onCacheChange(ad: BaseAd?, loadNext: Boolean = false)
}
