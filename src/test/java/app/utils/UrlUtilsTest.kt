package app.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlUtilsTest {
    private val search = "https://www.google.com/search?q=%s"

    @Test
    fun explicitSchemeIsLoweredAndKept() {
        assertEquals("https://m.facebook.com/watch", UrlUtils.normalizeUrl("  HTTPS://m.facebook.com/watch ", false, search))
        assertEquals("http://example.com/a b", UrlUtils.normalizeUrl("http://example.com/a b", false, search))
        assertEquals("javascript:alert(1)", UrlUtils.normalizeUrl("javascript:alert(1)", false, search))
    }

    @Test
    fun bareAddressIsGuessedAndOtherTextSearchedOrDropped() {
        assertEquals("http://m.facebook.com/", UrlUtils.normalizeUrl("m.facebook.com", false, search))
        // The space is encoded as +, so "funny cats" becomes q=funny+cats.
        assertEquals("https://www.google.com/search?q=funny+cats", UrlUtils.normalizeUrl("funny cats", true, search))
        assertEquals("", UrlUtils.normalizeUrl("funny cats", false, search))
    }
}
