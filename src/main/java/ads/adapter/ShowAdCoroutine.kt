/*
 * Shows a loaded ad for one ad unit: it records the current time under adId in the tracker's
 * pendingRequests, finds the unit's adapter entry and shows the latest adapter holding a loaded
 * ad, with auto reload. A missing entry, no loaded ad or an exception reports SHOW_ERROR to the
 * show listener.
 */
package ads.adapter

import io.weldero.mobile.core.api.WeldeRoAd
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.models.ErrorCode
import io.weldero.mobile.core.utils.LogUtils
import ads.model.AdAdapterState

class ShowAdCoroutine(
    private val tracker: AdControllerImpl,
    private val adId: String,
    private val adInstance: WeldeRoAd,
    private val adRequest: AdRequest
) {
    fun startShow() {
        tracker.pendingRequests[adId] = System.currentTimeMillis()

        // An entry whose adUnitId access throws counts as non-matching instead of ending the
        // search.
        val entry = adInstance.adapterEntries.find {
            try {
                it.adUnitId == adId
            } catch (e: Exception) {
                false
            }
        }

        entry?.adapters?.let {
            try {
                // The most recently added adapter that holds a loaded instance is shown
                val adapter: AdAdapterState? = it.findLast { it.loadedAd != null }
                adapter?.show(autoReload = true, adRequest) ?: run {
                    // Logs each adapter's network and bid info when none holds a loaded ad.
                    LogUtils.d("call show error : ${it.size}")
                    it.forEach {
                        LogUtils.d("other : ${it.adNetwork}")
                        LogUtils.d("prebidConfig : ${it.bidInfo}")
                    }
                    adRequest.adShowedListener?.onError(ErrorCode.SHOW_ERROR)
                }
            } catch (e: Exception) {
                LogUtils.d("call show error 2")
                adRequest.adShowedListener?.onError(ErrorCode.SHOW_ERROR)
            }
        } ?: run {
            adRequest.adShowedListener?.onError(ErrorCode.SHOW_ERROR)
        }
    }
}
