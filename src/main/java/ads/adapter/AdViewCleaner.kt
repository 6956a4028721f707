/*
 * Clears all child views from the request's view, when present.
 */
package ads.adapter

import io.weldero.mobile.core.base.AdRequest

class AdViewCleaner(private val request: AdRequest) {
    fun clearView() {
        request.view?.removeAllViews()
    }

}
