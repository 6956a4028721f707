package io.weldero.mobile.core.utils

import android.view.View
import java.util.WeakHashMap

/**
 * Banner refreshes, posted on the banner's container so they run on its thread and die with it.
 * One refresh per config index and view: a new one replaces the pending one.
 */
object RefreshTimeProvider {
    class RefreshTime(val index: Int, val runnable: Runnable)

    // Weak keys, so a container the app dropped is not kept alive by its refresh entry.
    private val pending = WeakHashMap<View, MutableMap<Int, Runnable>>()

    fun add(view: View, refreshTime: RefreshTime, delay: Long) {
        val previous = synchronized(pending) {
            pending.getOrPut(view) { HashMap() }.put(refreshTime.index, refreshTime.runnable)
        }
        if (previous != null) view.removeCallbacks(previous)
        view.postDelayed(refreshTime.runnable, delay)
    }
}
