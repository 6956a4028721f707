/*
 * Declares the calls the app makes for an ad unit key: load, show, load-and-show, and a readiness
 * check.
 */
package io.weldero.mobile.core.interfaces

import android.content.Context
import android.view.ViewGroup
import io.weldero.mobile.core.base.AdRequest

/**
 * What the app calls through WeldeRoAd.getAdController(). Every short form fills in the missing
 * parts and ends in the AdRequest-based overload.
 */
interface WeldeRoAdController {
    fun load(context: Context, key: String, adLoaderListener: AdLoaderListener?)

    fun load(context: Context, key: String)

    /**
     * The AdRequest carries the target view, both listeners and whether the next ad loads after
     * this one closes.
     */
    fun load(key: String, adRequest: AdRequest)

    /**
     * parentView may be null, as for full-screen ads, which need no container.
     */
    fun show(context: Context, key: String, parentView: ViewGroup?, adShowedListener: AdShowedListener?)

    fun show(context: Context, key: String)

    fun show(key: String, adRequest: AdRequest)

    fun show(context: Context, key: String, parentView: ViewGroup?)

    fun loadAndShow(context: Context, key: String, parentView: ViewGroup?)

    fun loadAndShow(context: Context, key: String)

    fun loadAndShow(
        context: Context,
        key: String,
        parentView: ViewGroup?,
        adLoaderListener: AdLoaderListener?,
        adShowedListener: AdShowedListener?
    )

    /**
     * The request's adLoaderListener hears the load result and its adShowedListener hears the
     * show.
     */
    fun loadAndShow(key: String, adRequest: AdRequest)

    fun isReady(key: String): Boolean
}
