package io.weldero.mobile.core.utils

import app.entry.AdEntry
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The units whose config the server served in this process; Reporter keeps their metrics off pub
 * devices.
 */
object AdSizeMapping {
    val adEntries = CopyOnWriteArrayList<AdEntry>()
}
