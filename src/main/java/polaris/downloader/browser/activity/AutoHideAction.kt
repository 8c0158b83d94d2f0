/*
 * Posted as a Runnable, so the activity's own onHideCustomView does the closing when it runs.
 */
package polaris.downloader.browser.activity

/**
 * Runs when the video player opens: a page video still shown fullscreen is closed.
 */
internal class AutoHideAction(private val activity: FacebookActivity) : Runnable {
    override fun run() {
        activity.onHideCustomView()
    }
}
