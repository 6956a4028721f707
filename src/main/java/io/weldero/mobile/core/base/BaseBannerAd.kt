package io.weldero.mobile.core.base

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.weldero.mobile.core.base.BannerAdRequest.AdTag
import io.weldero.mobile.core.utils.LogUtils

abstract class BaseBannerAd(
    id: String,
    adCode: String,
    appKeyId: String,
    timeDelay: Long,
    timeOut: Long,
    maxShow: Long
) : BaseAdTimeOutAndMaxShow(id, adCode, appKeyId, timeDelay, timeOut, maxShow) {

    /**
     * A banner lives in the app's layout, so only the frequency rule limits it.
     */
    override fun isAllowShow() = checkIndexShow()

    /**
     * Holds the banner's place while it loads, so the layout does not jump when the ad arrives;
     * show() replaces it with the ad view. colorCTA is kept for placeholders that draw a button.
     */
    fun loadShimmerLoading(
        context: Context,
        container: ViewGroup,
        colorCTA: Int,
        background: Int,
        size: AdTag
    ) {
        val density = context.resources.displayMetrics.density
        // The sizes follow the AdSize AdmobBanner asks for: 300x250, 320x100, or full width x 50.
        val (width, height) = when (size) {
            AdTag.MEDIUM_RECTANGLE -> (300 * density).toInt() to (250 * density).toInt()
            AdTag.Full -> (320 * density).toInt() to (100 * density).toInt()
            else -> ViewGroup.LayoutParams.MATCH_PARENT to (50 * density).toInt()
        }
        val placeholder = View(context)
        placeholder.setBackgroundColor(background)
        container.removeAllViews()
        container.addView(placeholder, ViewGroup.LayoutParams(width, height))
        LogUtils.d("shimmer $size : $width x $height, cta $colorCTA")
    }

    /**
     * Admins and debug sessions see which config filled the slot, written over the banner.
     */
    fun addDebugView(context: Context, container: ViewGroup) {
        if (!LogUtils.isAdminMode() && !LogUtils.isDebug()) return
        val label = TextView(context)
        label.text = toLog()
        label.textSize = 8f
        label.setTextColor(Color.BLACK)
        label.setBackgroundColor(0x99FFFFFF.toInt())
        container.addView(
            label,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }
}
