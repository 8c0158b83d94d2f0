package polaris.downloader.browser.activity

import app.utils.PermissionHelper

/**
 * Denied listener that does nothing, so denial never opens the sniffer dialog.
 */
class EmptyCallback internal constructor() : PermissionHelper.DeniedListener {
  override fun onDenied() {
    // Nothing to do when the permission is denied.
  }
}
