/*
 * Defers parsing one url until the task is run, so the caller can post it to a thread or handler.
 * The fragment's web view, context and handler are read when it runs, not when it is built.
 */
package linkdownload

import app.facebook.FacebookVideoParser

internal class ParseUrlTask(
    private val owner: LinkDownloadFragment,
    private val url: String
) : Runnable {
    /**
     * A new FacebookVideoParser is created on each run, using the owner's web view and message
     * handler.
     */
    override fun run() {
        FacebookVideoParser().parseUrl(
            LinkDownloadFragment.getWebView(owner),
            url,
            owner.context,
            LinkDownloadFragment.getMessageHandler(owner)
        )
    }
}
