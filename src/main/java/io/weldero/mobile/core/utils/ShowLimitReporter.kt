package io.weldero.mobile.core.utils

import app.adconfig.AdConfigEntry
import io.weldero.mobile.core.base.BaseAdTimeOutAndMaxShow.Frequency
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers the configs that reached their cap, per unit, with the limits they reached it under.
 * Such a config is sent in the skip list; when the server then gives it other limits, the client
 * must know the cap changed (CHANGE_FREQUENCY) instead of taking the missing config as NO_AD.
 */
object ShowLimitReporter {
    private val reached = ConcurrentHashMap<String, MutableMap<String, Frequency>>()

    fun onShowLimitReached(unit: String, configId: String, freq: Frequency) {
        LogUtils.d("show limit reached : $unit / $configId ${freq.countShow}/${freq.maxShow}")
        reached.getOrPut(unit) { ConcurrentHashMap() }[configId] = freq
    }

    /**
     * True when a capped config of the unit now has other limits. Such configs are forgotten: the
     * new limits open a new window (checkIndexShow), so their old cap no longer holds.
     */
    fun shouldChangeFrequency(unit: String, list: List<AdConfigEntry>): Boolean {
        val capped = reached[unit] ?: return false
        val changed = list.filter { entry ->
            val freq = capped[entry.configId]
            freq != null &&
                (freq.maxShow != entry.maxImpressionsPerUser || freq.maxTime != entry.maxImpressionTime)
        }
        changed.forEach { capped.remove(it.configId) }
        return changed.isNotEmpty()
    }
}
