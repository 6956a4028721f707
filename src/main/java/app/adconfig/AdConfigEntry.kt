package app.adconfig

/**
 * One entry of a config answer's "frequency" list: a config's cap, with maxImpressionTime already
 * in ms.
 */
data class AdConfigEntry(
    val configId: String,
    val maxImpressionsPerUser: Long,
    val maxImpressionTime: Long
)
