package io.weldero.mobile.adapter.prebid.utils

import android.app.Activity
import android.os.Bundle
import io.weldero.mobile.core.utils.LogUtils

/**
 * Invisible activity that init starts with action "NoUI", so the app has been brought up through an
 * activity of the SDK once; it has nothing to show and finishes at once.
 */
class PrebidInterstitialAdActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.d("NoUI activity : ${intent.action}")
        finish()
    }
}
