/*
 * Declares what a tab and its clients may ask of the hosting activity: view and toolbar changes,
 * full-screen custom views, file choosing, new windows and tabs, and notices as tabs are added,
 * changed, set up or cleared. Implementers must supply every member except refreshTab.
 */
package browser

import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.CustomViewCallback
import polaris.downloader.dialog.FBDialogBuilder
import security.SslState

/**
 * The browser activity as its tabs, their web and chrome clients and the tab openers see it.
 * FacebookActivity implements it.
 */
interface UIController {

    fun setTabView(view: View)

    fun removeTabView()

    fun updateTabNumber(number: Int)

    fun resetToolbar()

    fun showActionBar()

    fun hideActionBar()

    fun closeBrowser()

    fun showNetworkError()

    fun hideNetworkError()

    fun requestTabFocus()

    fun updateUrl(url: String?, isOpenVideo: Boolean)

    fun updateProgress(progress: Int)

    fun updateSslState(sslState: SslState)

    fun showFileChooser(filePathCallback: ValueCallback<Array<Uri>>)

    fun showCustomView(view: View, callback: CustomViewCallback, requestedOrientation: Int)

    fun onShowCustomView(view: View, callback: CustomViewCallback)

    fun onHideCustomView()

    fun onCreateWindow(resultMsg: Message)

    fun newTabWithUrl(whereOpen: FBDialogBuilder.NewTab, url: String)

    fun tabChanged(tab: polaris.downloader.view.BrowserTab)

    fun tabCloseClicked(tab: polaris.downloader.view.BrowserTab)

    fun notifyTabViewAdded(position: Int)

    fun notifyTabViewChanged(position: Int)

    fun notifyTabViewInitialized()

    fun notifyTabsInitialized()

    fun notifyTabsCleared()

    /**
     * The only default method: only the shown tab pushes its URL to the address bar, so a
     * background tab's refresh leaves it alone; isOpenVideo is always false here.
     */
    fun refreshTab(tab: polaris.downloader.view.BrowserTab) {
        if (tab.isShown) {
            updateUrl(tab.url, false)
        }
    }
}
