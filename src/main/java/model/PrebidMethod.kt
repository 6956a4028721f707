package model

/**
 * How a config fetches Prebid demand; ADMOB runs it through AdMob mediation.
 */
enum class PrebidMethod {
    ADMOB
}
