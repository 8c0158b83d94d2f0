/*
 * Turns activity lifecycle events into one app-wide ready flag on BrowserApp. Start and resume set
 * it, pause clears it, and create, stop, save and destroy leave it unchanged, so it stays false
 * from a pause until the next start or resume.
 */
package polaris.downloader

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Ready is true from an activity's start or resume until its pause.
 */
class ActivityLifecycleListener internal constructor() : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        BrowserApp.setReady(true)
    }

    override fun onActivityResumed(activity: Activity) {
        BrowserApp.setReady(true)
    }

    override fun onActivityPaused(activity: Activity) {
        BrowserApp.setReady(false)
    }

    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

}
