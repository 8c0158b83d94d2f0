/*
 * Passes a stored URL to handleParsedUrl once storage permission is granted; the URL must not be
 * null.
 */
package linkdownload

import app.utils.PermissionHelper

class LinkDownloadStarter(
    private val owner: LinkDownloadFragment,
    private val url: String?
) : PermissionHelper.GrantedListener {
    override fun onGranted() {
        LinkDownloadFragment.handleParsedUrl(owner, url!!)
    }
}
