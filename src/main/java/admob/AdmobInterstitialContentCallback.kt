package admob

import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import io.weldero.mobile.core.base.AdRequest
import io.weldero.mobile.core.base.BaseAdTimeOutAndMaxShow
import io.weldero.mobile.core.utils.LogUtils
import io.weldero.mobile.report.Metrics

/**
 * Passes a full-screen ad's events to its ad: shown counts the show and, on admin devices, opens
 * the test-mode log over it; dismissed hides it (and loads the next when the request allows).
 */
open class AdmobInterstitialContentCallback(
    private val ad: BaseAdTimeOutAndMaxShow,
    private val request: AdRequest,
    private val context: Context
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        ad.updateWhenAdShowed(request)
        ad.showLogForAdmin(context)
    }

    override fun onAdDismissedFullScreenContent() {
        ad.updateWhenAdHide(request)
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        LogUtils.d("show failed : ${error.message}")
        ad.updateWhenAdShowError(request)
    }

    override fun onAdClicked() {
        ad.updateReportNet(Metrics.Click)
    }
}
