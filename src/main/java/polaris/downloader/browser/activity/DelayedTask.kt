/*
 * Runnable that asks the activity's tabs manager to update when run.
 */
package polaris.downloader.browser.activity

internal class DelayedTask(private val activity: FacebookActivity) : Runnable {

    override fun run() {
        activity.tabsManager.update()
    }
}
