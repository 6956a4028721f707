package app.entry

/**
 * An ad unit whose config the server has served; a data class so each unit is recorded once.
 */
data class AdEntry(val adId: String)
