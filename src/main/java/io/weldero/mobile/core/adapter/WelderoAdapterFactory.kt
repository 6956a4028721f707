package io.weldero.mobile.core.adapter

import ads.model.AdAdapterState
import io.weldero.mobile.core.base.BaseAd

/**
 * One ad network's adapter, found by AdapterController by class name and built with a
 * WelderoAdapterConfig.
 */
interface WelderoAdapterFactory {
    /**
     * Starts the network's SDK; callback(true) once it is ready, callback(false) if it failed.
     */
    fun initialize(callback: (Boolean) -> Unit)

    /**
     * The ad for a served config, or null when this network has no ad of that format.
     */
    fun createAd(state: AdAdapterState): BaseAd?
}
