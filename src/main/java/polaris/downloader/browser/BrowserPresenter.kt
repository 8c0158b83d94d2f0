/*
 * Connects BrowserView and TabsManager. Each operation first changes the manager's tab list, then
 * tells the view the new index, the count and the current tab. Showing a tab switches the manager,
 * mounts its WebView and moves the single SSL subscription to that tab. The view must be an
 * Activity, because tabs are built with it, and shutdown must be called to release the
 * subscription.
 */
package polaris.downloader.browser

import android.app.Activity
import android.content.Intent
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import logging.Logger
import polaris.downloader.view.BrowserTab
import polaris.downloader.view.NewTabRequest
import polaris.downloader.view.TabInitializer
import preferences.AppPreferences

/**
 * Opens, shows and closes the tabs of the browser screen. A tab is shown through the view's
 * tabChanged, which also gives it the activity's listeners, and then comes back to tabChanged here.
 */
class BrowserPresenter(private val view: BrowserView,
                       private val isIncognito: Boolean,
                       private val preferences: AppPreferences,
                       private val tabsManager: TabsManager,
                       private val mainScheduler: Scheduler,
                       private val backStack: TabStateStack,
                       private val logger: Logger) {

    /**
     * Watches only one tab's SSL state at a time. It is replaced on every tabChanged and cleared
     * by shutdown.
     */
    private var sslStateSubscription: Disposable? = null

    /** Opens the first tab, on the intent's url or else on the home page, and shows it. */
    fun setupTabs(intent: Intent?) {
        // The callable runs right here on the caller's thread, not on a scheduler.
        val initializer = ViewTabCallable(intent?.dataString, tabsManager).call() as TabInitializer
        // Precondition: the view must be an Activity, since the tab is created with it.
        val tab = tabsManager.newTab(view as Activity, initializer, isIncognito)
        // The index is read after newTab appended the tab, so the first tab is at index 0.
        view.notifyTabViewAdded(tabsManager.indexOfTab(tab))
        view.tabChanged(tab)
        view.updateTabNumber(tabsManager.tabCount())
        view.notifyTabsInitialized()
    }

    /** An intent with a url opens it in a new tab; others are left alone. */
    fun onNewIntent(intent: Intent?) {
        // The cast to a nullable type lets a null result reach the elvis operator, which returns
        // without touching the tabs.
        val request = UrlTabCallable(intent?.dataString).call() as NewTabRequest? ?: return
        // A tab opened from an intent is always shown.
        newTab(request, true)
    }

    fun newTab(initializer: TabInitializer, show: Boolean) {
        val tab = tabsManager.newTab(view as Activity, initializer, isIncognito)
        view.notifyTabViewAdded(tabsManager.indexOfTab(tab))
        view.updateTabNumber(tabsManager.tabCount())
        // With show false, the tab is added behind the current one, but the view still gets its
        // index and the new count so its list stays in step.
        if (show) {
            view.tabChanged(tab)
        }
    }

    /** Makes the tab current and puts its WebView on screen. */
    fun tabChanged(tab: BrowserTab) {
        val position = tabsManager.indexOfTab(tab)
        // A tab that the manager no longer holds, such as one already deleted, is ignored rather
        // than switched to.
        if (position < 0) {
            return
        }
        tabsManager.switchToTab(position)
        view.setTabView(tab.webView)
        view.notifyTabViewChanged(position)
        // Set at once from the tab, before subscribing, so the view doesn't keep showing the
        // previous tab's state.
        view.updateSslState(tab.sslState)
        // Disposing first drops the previous tab's stream, so an old tab can no longer change the
        // indicator.
        sslStateSubscription?.dispose()
        // observeOn delivers updates on mainScheduler, because each update touches the view.
        sslStateSubscription = tab.sslStateObservable()
                .observeOn(mainScheduler)
                .subscribe { view.updateSslState(it) }
    }

    /**
     * Closes the tab at position, keeping its state on the back stack. Closing the current tab
     * shows its neighbour; closing the last one closes the browser.
     */
    fun deleteTab(position: Int) {
        // An out-of-range position does nothing.
        val tab = tabsManager.getTabAtPosition(position) ?: return
        // Compared before deletion, because TabsManager.deleteTab clears its current tab.
        val wasCurrent = tab == tabsManager.currentTab()
        // The state is saved before deleteTab destroys the tab.
        backStack.push(tab.saveState())
        if (wasCurrent) {
            // The WebView leaves the screen before its tab is destroyed.
            view.removeTabView()
        }
        tabsManager.deleteTab(position)
        view.updateTabNumber(tabsManager.tabCount())
        if (tabsManager.tabCount() == 0) {
            logger.log(TAG, "Last tab closed")
            view.notifyTabsCleared()
            view.closeBrowser()
        } else if (wasCurrent) {
            // Example: with three tabs, closing the current tab 2 leaves a count of 2, and
            // minOf(2, 1) shows tab 1. Closing the current tab 0 shows the new tab 0, the old
            // right neighbour. The count is at least 1 here, so the index is always in range for
            // the !!.
            view.tabChanged(tabsManager.getTabAtPosition(minOf(position, tabsManager.tabCount() - 1))!!)
        }
    }

    fun loadUrlInCurrentView(url: String) {
        // Does nothing when there is no current tab, as right after the current tab was deleted.
        tabsManager.currentTab()?.loadUrl(url)
    }

    fun shutdown() {
        sslStateSubscription?.dispose()
        sslStateSubscription = null
    }

    companion object {
        private const val TAG = "BrowserPresenter"
    }
}
