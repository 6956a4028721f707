package io.weldero.mobile.core.interfaces

interface AppDeActiveListener {
    /**
     * Called when no activity of the app is started any more, i.e. the app went to the background.
     */
    fun onAppDeActive()
}
