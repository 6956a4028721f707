package io.weldero.mobile.core.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/**
 * Delayed runnables on the main looper, at most one per key: adding under a key replaces the
 * pending one, and remove(key) cancels it.
 */
object TimeOutProvider {
    class TimeOut(val key: String, val runnable: Runnable)

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val pending = ConcurrentHashMap<String, Runnable>()

    fun add(timeOut: TimeOut, delay: Long) {
        remove(timeOut.key)
        val task = object : Runnable {
            override fun run() {
                pending.remove(timeOut.key, this)
                timeOut.runnable.run()
            }
        }
        pending[timeOut.key] = task
        handler.postDelayed(task, delay)
    }

    fun remove(key: String) {
        pending.remove(key)?.let { handler.removeCallbacks(it) }
    }
}
