package cache

import ads.model.AdAdapterState
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The adapter states served for one ad unit, oldest first; show takes the newest that holds a
 * loaded ad. Loads add to it while shows read it on another thread, hence the copy-on-write list.
 */
class AdCacheEntry(
    val adUnitId: String,
    val adapters: MutableList<AdAdapterState> = CopyOnWriteArrayList()
)
