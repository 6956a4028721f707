package io.weldero.mobile.core.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * The per-unit cap of the config response's "adUnitConfig": at most maxShow shows of a unit, all
 * configs together, within maxTime ms of the window's first show.
 */
object SkipAdUnitProvider {
    private class UnitCap(val maxShow: Long, val maxTime: Long) {
        var windowStart = 0L
        var countShow = 0L
    }

    private val caps = ConcurrentHashMap<String, UnitCap>()

    /**
     * Called with each config response; unchanged limits keep the running window, and a
     * non-positive limit lifts the cap.
     */
    fun addSkipAdUnit(unit: String, maxShow: Long, maxTimeMs: Long) {
        if (maxShow <= 0 || maxTimeMs <= 0) {
            caps.remove(unit)
            return
        }
        val current = caps[unit]
        if (current == null || current.maxShow != maxShow || current.maxTime != maxTimeMs) {
            caps[unit] = UnitCap(maxShow, maxTimeMs)
        }
    }

    /**
     * Counts one show; the first show after an expired window opens a new one.
     */
    fun indexTimeShow(unit: String) {
        val cap = caps[unit] ?: return
        synchronized(cap) {
            val now = System.currentTimeMillis()
            if (cap.countShow == 0L || now - cap.windowStart > cap.maxTime) {
                cap.windowStart = now
                cap.countShow = 0
            }
            cap.countShow++
        }
    }

    fun isAllowToShow(unit: String, now: Long): Boolean {
        val cap = caps[unit] ?: return true
        synchronized(cap) {
            // Like the config window, exactly maxTime ms after the start is still inside it.
            return cap.countShow < cap.maxShow || now - cap.windowStart > cap.maxTime
        }
    }
}
