/*
 * Callable that wraps a non-null URL in a NewTabRequest and returns null when the URL is null.
 */
package polaris.downloader.browser

import java.util.concurrent.Callable
import polaris.downloader.view.NewTabRequest

internal class UrlTabCallable(private val value: String?) : Callable<Any?> {

    override fun call() : Any? {
        return if (value == null) null else NewTabRequest(value)
    }

}
