/*
 * Callable that returns a NewTabRequest for the given URL, or
 * TabsManager.getDefaultRequest(tabsManager) when the URL is null.
 */
package polaris.downloader.browser

import java.util.concurrent.Callable
import polaris.downloader.view.NewTabRequest

internal class ViewTabCallable(private val url: String?, private val tabsManager: TabsManager) : Callable<Any> {

    override fun call() : Any {
        return if (url == null) TabsManager.getDefaultRequest(tabsManager) else NewTabRequest(url)
    }

}
