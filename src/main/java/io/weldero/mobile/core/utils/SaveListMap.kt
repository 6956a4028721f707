package io.weldero.mobile.core.utils

import io.weldero.mobile.core.base.BaseAdTimeOutAndMaxShow.Frequency
import java.util.Collections
import org.json.JSONException
import org.json.JSONObject

/**
 * The frequency tables, one per ad class name and keyed by config id, kept across app starts as
 * JSON in PrefsStore.prefs. Every ad of a class shares the one map getMap returns.
 */
object SaveListMap {
    private const val PREFIX = "frequency_"
    private val maps = HashMap<String, MutableMap<String, Frequency>>()

    @Synchronized
    fun getMap(name: String): MutableMap<String, Frequency> =
        maps.getOrPut(name) { Collections.synchronizedMap(read(name)) }

    fun saveMap(name: String) {
        val map = synchronized(this) { maps[name] } ?: return
        if (!PrefsStore.isReady()) return
        val json = JSONObject()
        synchronized(map) {
            map.forEach { (configId, f) ->
                json.put(
                    configId, JSONObject()
                        .put("maxTime", f.maxTime)
                        .put("maxShow", f.maxShow)
                        .put("timeStart", f.timeStart)
                        .put("countShow", f.countShow)
                )
            }
        }
        PrefsStore.prefs.edit().putString(PREFIX + name, json.toString()).apply()
    }

    private fun read(name: String): MutableMap<String, Frequency> {
        val map = LinkedHashMap<String, Frequency>()
        val text = if (PrefsStore.isReady()) PrefsStore.prefs.getString(PREFIX + name, null) else null
        if (text == null) return map
        try {
            val json = JSONObject(text)
            json.keys().forEach { configId ->
                val f = json.getJSONObject(configId)
                map[configId] = Frequency(
                    f.getLong("maxTime"),
                    f.getLong("maxShow"),
                    f.getLong("timeStart"),
                    f.getLong("countShow")
                )
            }
        } catch (e: JSONException) {
            // A damaged table only resets the counts, it must not stop the ad.
            LogUtils.d("frequency table $name unreadable : $e")
        }
        return map
    }
}
