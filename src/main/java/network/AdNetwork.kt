package network

/**
 * The ad networks a served config can name; AdapterController derives each adapter's class name
 * from these names.
 */
enum class AdNetwork {
    Admob,
    ORTB
}
