/*
 * Opens the system send action for one local file, optionally aimed at one app. The file is shared
 * as a content URI from the app's FileProvider, with read permission granted. Any failure, such as
 * no app handling the intent or a path outside the provider's configured roots, is printed and
 * otherwise ignored.
 */
package app.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

object ShareUtils {
    @JvmStatic
    fun shareFile(context: Context, filePath: String, packageName: String?) {
        try {
            context.startActivity(createShareIntent(filePath, context, packageName))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createShareIntent(
        filePath: String,
        context: Context,
        packageName: String?
    ): Intent {
        val share = Intent()
        val file =
            File(filePath)
        // NEW_TASK lets the share start from a context that is not an Activity.
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        share.setAction(Intent.ACTION_SEND)

        var mimetype: String? = FileUtils.getMimeType(file)
        // When FileUtils gives no specific type, the type comes from the path's extension:
        // "/sdcard/clip.mp4" gives "mp4" and then "video/mp4".
        if (mimetype == "*/*") {
            val fileType = MimeTypeMap.getFileExtensionFromUrl(filePath)
            mimetype = if (fileType != null) {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType)
            } else {
                "video/*"
            }
        }
        // The file is shared through a content URI from the FileProvider
        val uriForFile: Uri = FileProvider.getUriForFile(
            context,
            "videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.fileprovider",
            file
        )
        share.setType(mimetype)
        if (packageName != null) {
            share.setPackage(packageName)
        }
        share.putExtra(Intent.EXTRA_STREAM, uriForFile)
        // Lets the receiving app read the content URI without holding storage permission.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return share
    }
}
