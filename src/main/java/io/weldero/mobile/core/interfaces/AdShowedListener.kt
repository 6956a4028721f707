package io.weldero.mobile.core.interfaces

import io.weldero.mobile.core.models.ErrorCode

interface AdShowedListener {
    fun onAdShowed()

    /**
     * Told when a full-screen ad closes; the SDK passes null.
     */
    fun onAdHide(x: Any?)

    fun onError(code: ErrorCode)
}
