/*
 * Wraps URLUtil.guessFileName and, when asked, cleans its result in a single regex pass.
 */
package app.utils

import android.webkit.URLUtil

/**
 * Names the file a download is saved as, from its address, a Content-Disposition header and its
 * MIME type, as the platform guesses it: the last path segment, with the type's extension when it
 * has none.
 */
object DownloadFileNamer {
    /**
     * Matches backslash, slash, colon, star, question mark, double quote, angle brackets and pipe,
     * so "a:b?.mp4" becomes "a_b_.mp4".
     */
    private val UNSAFE_CHARS = Regex("[\\\\/:*?\"<>|]")

    /**
     * With safeName set, characters that file systems refuse in a name become '_'.
     */
    @JvmStatic
    fun generateFileName(url: String?, contentDisposition: String?, mimeType: String?, safeName: Boolean): String {
        val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
        return if (safeName) name.replace(UNSAFE_CHARS, "_") else name
    }
}
