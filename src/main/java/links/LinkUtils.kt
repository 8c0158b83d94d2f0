/*
 * Sorts links by the host part of the url.
 */
package links

import android.net.Uri

object LinkUtils {

    /** True when the link's host is instagram.com or one of its subdomains. */
    @JvmStatic
    fun isInstagramUrl(url: String): Boolean {
        // A string that Uri.parse finds no host in, such as a bare path, is never Instagram.
        val host = Uri.parse(url).host ?: return false
        return host == "instagram.com" || host.endsWith(".instagram.com")
    }
}
