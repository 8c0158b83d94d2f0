package polaris.downloader.view

import android.webkit.WebView

/**
 * A tab that stays blank.
 */
class BlankTabInitializer : TabInitializer {

    override fun initialize(webView: WebView) = Unit
}
