package io.weldero.mobile.core.base

import android.content.Context
import android.view.ViewGroup
import io.weldero.mobile.core.interfaces.AdLoaderListener
import io.weldero.mobile.core.interfaces.AdShowedListener

/**
 * One load or show call of the app: where to show, who hears the result, and whether the next ad
 * is loaded after this one closes. Requests are compared by identity, so a queued request is
 * never mistaken for a clone of it.
 */
open class AdRequest(builder: Builder) {
    val context: Context = builder.context
    var view: ViewGroup? = builder.view
    var adLoaderListener: AdLoaderListener? = builder.adLoaderListener
    var adShowedListener: AdShowedListener? = builder.adShowedListener
    var isAllowLoadNext: Boolean = builder.isAllowLoadNext
    var requestType: RequestType = RequestType.SINGLE

    enum class RequestType { SINGLE }

    class Builder(val context: Context) {
        internal var view: ViewGroup? = null
        internal var adLoaderListener: AdLoaderListener? = null
        internal var adShowedListener: AdShowedListener? = null
        internal var isAllowLoadNext: Boolean = true

        fun adLoaderListener(l: AdLoaderListener?) = apply { adLoaderListener = l }

        fun adShowedListener(l: AdShowedListener?) = apply { adShowedListener = l }

        fun withView(v: ViewGroup?) = apply { view = v }

        fun isAllowLoadNext(b: Boolean) = apply { isAllowLoadNext = b }

        fun build() = AdRequest(this)
    }

    /**
     * The copy keeps the showed listener, so only the load result is rerouted.
     */
    fun clone(loader: AdLoaderListener?): AdRequest = clone(loader, adShowedListener)

    /**
     * The copy keeps everything but the two listeners, including the runtime type: a banner
     * request stays a banner request with its tag and position.
     */
    fun clone(loader: AdLoaderListener?, showed: AdShowedListener?): AdRequest {
        val builder = Builder(context)
            .withView(view)
            .adLoaderListener(loader)
            .adShowedListener(showed)
            .isAllowLoadNext(isAllowLoadNext)
        return copyWith(builder).also { it.requestType = requestType }
    }

    protected open fun copyWith(builder: Builder): AdRequest = AdRequest(builder)
}
