/*
 * Hears how one load request ends: loaded, or an ErrorCode.
 */
package io.weldero.mobile.core.interfaces

import io.weldero.mobile.core.models.ErrorCode

interface AdLoaderListener {
    fun onLoaded()

    fun onError(code: ErrorCode)
}
