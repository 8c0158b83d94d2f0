/*
 * Recognizes Twitter links: a non-empty string containing "t.co" passes; otherwise it must contain
 * a twitter.com status URL, optionally with a www, m or mobile prefix.
 */
package app.share

import android.text.TextUtils
import java.util.regex.Pattern

object TwitterUrls {
    private val TWITTER_STATUS_PATTERN: Pattern? =
        Pattern.compile("https?://(?:www\\.|m\\.|mobile\\.)?twitter\\.com/(?:i/web|[^/]+)/status/(\\d+)")

    @JvmStatic
    fun isTwitterUrl(url: String?): Boolean {
        if (TextUtils.isEmpty(url)) return false
        if (url!!.contains("t.co")) return true
        return !TextUtils.isEmpty(url) && TWITTER_STATUS_PATTERN != null && TWITTER_STATUS_PATTERN.matcher(url).find()
    }
}
