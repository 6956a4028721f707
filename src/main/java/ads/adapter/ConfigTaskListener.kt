package ads.adapter

import ads.model.AdAdapterState
import app.entry.AdEntry
import cache.AdCacheEntry
import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.utils.AdSizeMapping
import io.weldero.mobile.core.utils.LogUtils
import kotlinx.coroutines.launch
import model.AdError

/**
 * Receives the config the server served for one request. rejectList is that request's skip
 * list: the served ad rejects into it, and a successful load clears it.
 */
class ConfigTaskListener(
    val weldeRoAd: WeldeRoAd,
    val adRequest: AdRequest,
    val adUnitId: String,
    val rejectList: MutableList<AdError>
) {
    /**
     * Caches the state under its unit, so show and isReady find it, then loads it on the main
     * scope.
     */
    fun onConfigResult(state: AdAdapterState) {
        // Reporter keeps the metrics of served units off pub devices.
        AdSizeMapping.adEntries.addIfAbsent(AdEntry(adUnitId))
        state.rejectList = rejectList
        // Config answers arrive on pool threads; the lock keeps one entry per unit.
        synchronized(weldeRoAd.adapterEntries) {
            val entry = weldeRoAd.adapterEntries.firstOrNull { it.adUnitId == adUnitId }
                ?: AdCacheEntry(adUnitId).also { weldeRoAd.adapterEntries.add(it) }
            entry.adapters.add(state)
        }
        weldeRoAd.mainScope.launch {
            try {
                RequestCloneJob(
                    state,
                    adRequest,
                    SingleLoadListener(weldeRoAd, adRequest, adUnitId, rejectList)
                ).execute()
            } catch (e: Exception) {
                // Both scopes share one Job: an escaping exception would cancel the whole SDK.
                LogUtils.d("load of $adUnitId failed : $e")
                adRequest.adLoaderListener?.onError(ErrorCode.NO_AD)
            }
        }
    }
}
