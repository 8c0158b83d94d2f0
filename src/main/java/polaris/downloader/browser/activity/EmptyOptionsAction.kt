/*
 * Another action callback that does nothing when invoked and holds no state.
 */
package polaris.downloader.browser.activity

import fn.core.ActionCallback

internal object EmptyOptionsAction : ActionCallback {
    override fun invoke() = Unit
}
