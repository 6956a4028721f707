package io.weldero.mobile.core.utils

import android.content.Context
import com.google.android.ump.UserMessagingPlatform

/**
 * The UMP consent state, read fresh on every call so a consent given meanwhile counts at once.
 */
class GoogleMobileAdsConsentManager private constructor(private val context: Context) {

    fun canRequestAds(): Boolean =
        UserMessagingPlatform.getConsentInformation(context).canRequestAds()

    companion object {
        fun get(context: Context) = GoogleMobileAdsConsentManager(context.applicationContext ?: context)
    }
}
