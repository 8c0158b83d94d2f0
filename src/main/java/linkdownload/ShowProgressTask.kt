/*
 * Creates and shows a checking-URL progress dialog that outside taps cannot close, storing it in
 * owner.progressDialog so DismissProgressTask can later close it.
 */
package linkdownload

import android.app.ProgressDialog
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

internal class ShowProgressTask(
    private val owner: LinkDownloadFragment
) : Runnable {
    override fun run() {
        owner.progressDialog = ProgressDialog(owner.activity)
        owner.progressDialog?.apply {
            setMessage(owner.getString(R.string.checking_url))
            setCanceledOnTouchOutside(false)
            show()
        }
    }
}
