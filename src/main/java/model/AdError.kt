package model

import io.weldero.mobile.core.models.ErrorCode

/**
 * A rejected config or a failed adapter. The config ids of a request's entries go to the server as
 * its skip list, so a retry is served another config.
 */
data class AdError(
    val code: ErrorCode? = null,
    val message: String? = null,
    val configId: String? = null
)
