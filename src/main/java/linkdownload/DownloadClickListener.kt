/*
 * Handles the download button: reads the URL field, asks for storage permission for a valid link,
 * warns on an empty field, otherwise hands the text to processLink, and logs an analytics event on
 * every tap.
 */
package linkdownload

import analytics.Analytics
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.Toast
import app.utils.PermissionHelper
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

internal class DownloadClickListener(private val owner: LinkDownloadFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // owner.view!! requires the fragment's view to exist when the button is tapped.
        val urlInput = owner.view!!.findViewById<EditText>(R.id.url_edit)
        val url = urlInput.text.toString()
        // The link check runs before the empty check. On grant the URL goes straight to
        // handleParsedUrl and skips processLink.
        if (LinkDownloadFragment.isValidLink(owner, url)) {
            PermissionHelper.requestStoragePermission(UrlConfirmCallback(owner, url), EmptyCancelCallback())
        } else if (TextUtils.isEmpty(url)) {
            Toast.makeText(LinkDownloadFragment.getHostActivity(owner), R.string.no_link_found, Toast.LENGTH_SHORT).show()
        } else {
            LinkDownloadFragment.processLink(owner, url)
        }
        Analytics.getInstance().logEvent("downloadwithlink_download_click")
    }

    /**
     * Carries the URL captured at tap time to handleParsedUrl once storage permission is granted.
     */
    class UrlConfirmCallback(
        private val owner: LinkDownloadFragment,
        private val url: String
    ) : PermissionHelper.GrantedListener {
        override fun onGranted() {
            LinkDownloadFragment.handleParsedUrl(owner, url)
        }
    }

    class EmptyCancelCallback : PermissionHelper.DeniedListener {
        /**
         * Denial is ignored, so the download simply does not start.
         */
        override fun onDenied() {}
    }
}
