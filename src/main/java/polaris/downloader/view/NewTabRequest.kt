package polaris.downloader.view

import android.os.Message
import android.webkit.WebView
import preferences.AppPreferences

/**
 * Starts a new tab: on a url, on the home page, or as the new window a page asked for.
 */
class NewTabRequest private constructor(private val url: String?, private val resultMessage: Message?) : TabInitializer {

    constructor(url: String) : this(url, null)

    /** The window a page opened: the message carries the WebViewTransport the new WebView goes in. */
    constructor(resultMessage: Message) : this(null, resultMessage)

    /** The home page. */
    constructor(preferences: AppPreferences) : this(BrowserTab.HOME_URL, null)

    override fun initialize(webView: WebView) {
        if (resultMessage != null) {
            (resultMessage.obj as WebView.WebViewTransport).webView = webView
            resultMessage.sendToTarget()
        } else if (url != null) {
            webView.loadUrl(url)
        }
    }
}
