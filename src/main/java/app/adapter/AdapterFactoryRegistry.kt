package app.adapter

import io.weldero.mobile.core.adapter.WelderoAdapterFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * The adapter factories found so far, by capitalised network name; adapters of several networks
 * may register from different threads.
 */
object AdapterFactoryRegistry {
    val factories = ConcurrentHashMap<String, WelderoAdapterFactory>()
}
