package io.weldero.mobile.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.google.android.gms.ads.FullScreenContentCallback
import io.weldero.mobile.core.models.AdFormat

/**
 * Shows a view-based ad (a loaded banner) full screen, with a "Close" button. The callback hears
 * shown when the screen is up and dismissed when it goes, whichever way it is closed.
 */
class FullScreenAdActivity : Activity() {
    private var callback: FullScreenContentCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = pendingView
        callback = pendingCallback
        pendingView = null
        pendingCallback = null
        // Recreated without a pending ad (e.g. after the process was killed): nothing to show.
        if (view == null) {
            finish()
            return
        }
        (view.parent as? ViewGroup)?.removeView(view)
        val root = FrameLayout(this)
        root.addView(
            view,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        val close = Button(this)
        close.text = "Close"
        close.setOnClickListener { finish() }
        root.addView(
            close,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END
            )
        )
        setContentView(root)
        callback?.onAdShowedFullScreenContent()
    }

    override fun onDestroy() {
        // finish() from the button, Back, or the system closing the task all end here.
        callback?.onAdDismissedFullScreenContent()
        callback = null
        super.onDestroy()
    }

    companion object {
        // One full-screen ad at a time (BaseInterstitialAd.isAdShowed), so one pending slot.
        private var pendingView: View? = null
        private var pendingCallback: FullScreenContentCallback? = null

        fun startFullAd(
            context: Context,
            format: AdFormat,
            view: View,
            callback: FullScreenContentCallback?
        ) {
            LogUtils.d("startFullAd : $format")
            pendingView = view
            pendingCallback = callback
            val intent = Intent(context, FullScreenAdActivity::class.java)
            // The context may be an Application, which can only start an activity in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
