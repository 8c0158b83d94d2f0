/*
 * Checks two IoUtils extensions under Robolectric. getCacheFile maps a URL to a 32-character name
 * in the external "image" folder, and the same URL gives the same file on a second call, while an
 * existing path comes back as that file. trimSpaces edits the StringBuilder in place, removing
 * spaces at both ends and leaving an all-space builder empty.
 */
package app.io

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.io.IoUtils.getCacheFile
import app.io.IoUtils.trimSpaces
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IoUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun cacheFileIsTheUrlsMd5InTheImageFolderUnlessAlreadyAPath() {
        val file = context.getCacheFile("https://scontent.fbcdn.net/p.jpg")
        assertEquals(context.getExternalFilesDir("image"), file.parentFile)
        assertEquals(32, file.name.length)
        assertEquals(file, context.getCacheFile("https://scontent.fbcdn.net/p.jpg"))
        // An absolute path is returned as its own File, not hashed into the image folder.
        assertEquals(File("/sdcard/a.jpg"), context.getCacheFile("/sdcard/a.jpg"))
        // MD5 of "" is d41d8cd98f00b204e9800998ecf8427e: hex digits below 0x10 keep their zero.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", context.getCacheFile("").name)
    }

    @Test
    fun trimSpacesTrimsBothEnds() {
        val text = StringBuilder("  video name ")
        text.trimSpaces()
        assertEquals("video name", text.toString())
        val blank = StringBuilder("   ")
        blank.trimSpaces()
        // With spaces only, the two ends meet and nothing is left.
        assertEquals("", blank.toString())
    }
}
