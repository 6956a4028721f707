package ads.state

import network.AdNetwork
import network.AdNetworkGroups
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Process-wide init state. Adapters report from their own threads and the controller reads
 * `initialized` from the app's, so the flags are volatile and the collections thread-safe.
 */
object AdGlobalState {
    @Volatile
    var initialized = false

    /**
     * What the next post() publishes as `initialized`: set true when the server's init config is
     * applied, false when a network of failedNetworks fails.
     */
    @Volatile
    var initResult = false

    @Volatile
    var signalReceived = false

    val activeNetworks: MutableSet<AdNetwork> = CopyOnWriteArraySet()
    val errorNetworks: MutableSet<AdNetwork> = CopyOnWriteArraySet()

    /**
     * A failure of one of these networks turns init off: the ones started from the server's config.
     */
    val failedNetworks: List<AdNetwork> get() = AdNetworkGroups.server

    val pendingListeners: MutableList<(Boolean) -> Unit> = CopyOnWriteArrayList()

    /**
     * Queues an init-done callback; the next post() calls it.
     */
    @Synchronized
    fun addListener(l: (Boolean) -> Unit) {
        pendingListeners.add(l)
    }

    /**
     * Publishes initResult as `initialized`, then tells `l` and every queued callback. The queue is
     * taken under the lock, so a callback queued meanwhile is kept for the next post, not lost.
     */
    fun post(l: (Boolean) -> Unit) {
        val result: Boolean
        val queued: List<(Boolean) -> Unit>
        synchronized(this) {
            initialized = initResult
            result = initialized
            queued = pendingListeners.toList()
            pendingListeners.clear()
        }
        l(result)
        queued.forEach { it(result) }
    }
}
