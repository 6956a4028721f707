package io.weldero.mobile.core.utils

import android.content.SharedPreferences

/**
 * The SDK's preferences, set by WeldeRoAd.init before anything reads them.
 */
object PrefsStore {
    lateinit var prefs: SharedPreferences

    fun isReady() = ::prefs.isInitialized
}
