package io.weldero.mobile.core.models

/**
 * The names match the server's "format" and "displayFormat" values, so they are parsed by name.
 */
enum class AdFormat {
    Banner,
    Interstitial,
    Native
}
