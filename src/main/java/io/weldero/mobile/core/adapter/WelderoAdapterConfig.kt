package io.weldero.mobile.core.adapter

import android.content.Context

/**
 * What an adapter is created with: the debug flag and context, and the values of the server's init
 * config (defaults at the first init, before the server has answered).
 */
class WelderoAdapterConfig(
    val isDebug: Boolean,
    val context: Context,
    val networkName: String = "",
    val adapterFlags: Int = 0,
    val deActiveListeners: Boolean = false,
    val appKey: String = "",
    val priority: Int = 0,
    val timeoutMs: Long = 0,
    val retryCount: Int = 0,
    val adapterSettings: String = "",
    val bundleId: String = ""
)
