package polaris.downloader.browser

import android.view.View
import o9.SslState

/**
 * Every position argument is a tab index.
 */
interface BrowserView {

    fun hideTabs()

    fun setTabEventListener(sslState: SslState)

    fun clearTabs()

    fun switchTab(position: Int)

    fun closeTab(position: Int)

    fun removeTab(position: Int)

    fun setTabPosition(position: Int)

    fun setTabView(view: View)

    /**
     * incognito selects a private tab for the url.
     */
    fun openUrl(url: String, incognito: Boolean)

    fun reload()

    fun stopLoading()

    fun goForward()

}
