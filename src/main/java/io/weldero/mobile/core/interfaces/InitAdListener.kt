/*
 * Hears how SDK init ends: done, or an ErrorCode such as INIT_ERROR.
 */
package io.weldero.mobile.core.interfaces

import io.weldero.mobile.core.models.ErrorCode

interface InitAdListener {
    fun onDone()

    fun onError(code: ErrorCode)
}
