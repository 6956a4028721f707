package ads.model

/**
 * The server's init config ("data" of GET /init): where ORTB ads and the device test list come
 * from, and the values every adapter is configured with.
 */
data class InitConfig(
    val ortbUrl: String,
    val deviceListUrl: String,
    val networkName: String,
    val adapterFlags: Int,
    val deActiveListeners: Boolean,
    val appKey: String,
    val priority: Int,
    val timeoutMs: Long,
    val retryCount: Int,
    val adapterSettings: String,
    val bundleId: String
)
