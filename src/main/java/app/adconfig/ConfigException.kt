package app.adconfig

/**
 * A config answer without a usable config. changeFrequency is true when the server changed the
 * limits of a config that had reached its cap; the request then fails with CHANGE_FREQUENCY, not
 * NO_AD.
 */
class ConfigException(val changeFrequency: Boolean) : Exception()
