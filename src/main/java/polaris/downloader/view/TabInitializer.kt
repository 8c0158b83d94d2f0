package polaris.downloader.view

import android.webkit.WebView

/**
 * What a new tab does with its WebView once the tab has set it up.
 */
interface TabInitializer {

    fun initialize(webView: WebView)
}
