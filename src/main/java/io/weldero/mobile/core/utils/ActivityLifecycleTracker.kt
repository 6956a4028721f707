package io.weldero.mobile.core.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its listeners when the app goes to the background: no activity of the app is started any
 * more. All callbacks arrive on the main thread.
 */
class ActivityLifecycleTracker private constructor() : Application.ActivityLifecycleCallbacks {

    interface Listener {
        fun onAppBackground()
    }

    private var application: Application? = null

    /**
     * The activities between start and stop. Resumed ones count too, because the tracker is
     * registered while the app's activity is already started: without that, the invisible NoUI
     * activity stopping would look like the app leaving the screen.
     */
    private val visible = HashSet<Activity>()

    /**
     * Registers once per application; init may run more than once.
     */
    fun register(application: Application) {
        if (this.application === application) return
        this.application?.unregisterActivityLifecycleCallbacks(this)
        visible.clear()
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        visible.add(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        visible.add(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        if (visible.remove(activity) && visible.isEmpty()) {
            LogUtils.d("app in background")
            listeners.forEach { it.onAppBackground() }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        visible.remove(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    companion object {
        val tracker = ActivityLifecycleTracker()
        val listeners = CopyOnWriteArrayList<Listener>()
    }
}
