package io.weldero.mobile.core.utils

import android.util.Log

/**
 * The SDK's log, and the three modes that decide what it does: debug (set by the app: test ad
 * units, full logs, no reports), admin (the server lists this device as an admin's: logs and the
 * test-mode screen) and pub device (the publisher's own test device: its metrics are logged, and
 * known units are not reported).
 */
object LogUtils {
    private const val TAG = "WeldeRo"

    @JvmField
    var isDebug = false

    @Volatile
    private var adminMode = false

    @Volatile
    private var pubDevice = false

    fun isDebug() = isDebug

    fun enableDebug(b: Boolean) {
        isDebug = b
    }

    fun d(msg: String) {
        if (isDebug || adminMode) Log.d(TAG, msg)
    }

    fun d(tag: String, msg: String) {
        if (isDebug || adminMode) Log.d(TAG, "$tag $msg")
    }

    /**
     * Metric and report lines, which the publisher checks on a test device.
     */
    fun pub2(msg: String) {
        if (isDebug || adminMode || pubDevice) Log.i(TAG, msg)
    }

    fun isAdminMode() = adminMode

    fun setAdminMode(b: Boolean) {
        adminMode = b
    }

    fun isPubDevice() = pubDevice

    fun setPubDevice(b: Boolean) {
        pubDevice = b
    }

    /**
     * Nothing is reported in dev mode, which is debug mode.
     */
    fun isDevMode() = isDebug
}
