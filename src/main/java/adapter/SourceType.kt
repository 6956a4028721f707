package adapter

/**
 * Where a config's ad comes from; every served config is bought directly.
 */
enum class SourceType {
    Direct
}
