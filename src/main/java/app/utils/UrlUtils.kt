/*
 * Turns text typed into an address bar into a URL to load, or into a search URL when the text is
 * not a web address.
 */
package app.utils

import android.util.Patterns
import android.webkit.URLUtil
import java.util.Locale
import java.util.regex.Pattern

object UrlUtils {
    val defaultFlag = 0
    fun normalizeUrl(url: String, isSearchWeb: Boolean, searchUrl: String): String {
        var rawUrl = url
        rawUrl = rawUrl.trim()
        val hasSpace = rawUrl.contains(" ")
        val rawUrlMatcher = URL_SCHEME_PATTERN.matcher(rawUrl)
        if (rawUrlMatcher.matches()) {
            val scheme = rawUrlMatcher.group(1)
            val lcScheme = scheme.lowercase(Locale.getDefault())
            if (lcScheme != scheme) {
                rawUrl = lcScheme + rawUrlMatcher.group(2)
            }
            return if (hasSpace && Patterns.WEB_URL.matcher(rawUrl).matches()) {
                rawUrl.replace(" ", "%20")
            } else rawUrl
        }
        if (!hasSpace && Patterns.WEB_URL.matcher(rawUrl).matches()) {
            return URLUtil.guessUrl(rawUrl)
        }
        return if (isSearchWeb) URLUtil.composeSearchUrl(rawUrl, searchUrl, "%s") else ""
    }

    /**
     * Group 1 is the prefix: one of the listed schemes, or anything up to an @ that has a colon
     * before it; group 2 is the rest.
     */
    private val URL_SCHEME_PATTERN = Pattern.compile(
        "(?i)((?:http|https|file)://|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)"
    )
}
