package polaris.downloader.browser

import android.view.View
import polaris.downloader.view.BrowserTab
import security.SslState

/**
 * What the presenter calls on the browser screen. Every position argument is a tab index.
 */
interface BrowserView {

    fun updateSslState(sslState: SslState)

    fun notifyTabsCleared()

    fun notifyTabViewChanged(position: Int)

    fun closeTab(position: Int)

    fun notifyTabViewAdded(position: Int)

    fun setTabView(view: View)

    fun removeTabView()

    fun tabChanged(tab: BrowserTab)

    fun updateTabNumber(number: Int)

    fun notifyTabsInitialized()

    fun closeBrowser()

    fun reload()

}
