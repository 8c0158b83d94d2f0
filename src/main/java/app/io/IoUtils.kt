/*
 * Standalone helpers with no shared state: adding to and subtracting from an AtomicLong request
 * counter where Long.MAX_VALUE means unbounded, null checks that throw, closing a resource
 * quietly, naming a cache file from a URL's MD5 hex, small StringBuilder edits, and converting dp
 * to pixels. Both counter helpers read the value, compute a new one and retry with compareAndSet
 * until no other thread has changed it in between.
 */
package app.io

import android.content.Context
import java.io.Closeable
import java.io.File
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicLong
import io.reactivex.plugins.RxJavaPlugins

object IoUtils {
    // Adds to the requested amount, capping at Long.MAX_VALUE; returns the previous amount.
    fun increment(requested: AtomicLong, additional: Long): Long {
        while (true) {
            val existing = requested.get()
            // Once the counter reaches MAX_VALUE it is treated as unbounded and is never changed
            // again.
            if (existing == Long.MAX_VALUE) return Long.MAX_VALUE
            // A sum that wraps negative counts as overflow and is capped, so MAX_VALUE - 1 plus 5
            // stores MAX_VALUE.
            val updated = (existing + additional).takeIf { it >= 0 } ?: Long.MAX_VALUE
            if (requested.compareAndSet(existing, updated)) return existing
        }
    }

    // Subtracts from the requested amount, never below zero; returns the new amount.
    fun decrement(requested: AtomicLong, amount: Long): Long {
        while (true) {
            val requestedLong = requested.get()
            if (requestedLong == Long.MAX_VALUE) return Long.MAX_VALUE
            var produced = requestedLong - amount
            // Producing more than was requested is reported to RxJavaPlugins.onError instead of
            // being thrown, and the count is clamped; requested 3 and produced 5 gives -2, which
            // is reported and stored as 0.
            if (produced < 0) {
                RxJavaPlugins.onError(IllegalStateException("More produced than requested: $produced"))
                produced = 0L
            }
            if (requested.compareAndSet(requestedLong, produced)) return produced
        }
    }

    fun checkNotNull(reference: Any?, errorMessage: String) {
        if (reference == null) throw IllegalArgumentException(errorMessage)
    }

    fun <T : Any> T?.requireSet(propertyType: Class<T>) {
        if (this == null) throw IllegalStateException("${propertyType.canonicalName} must be set")
    }

    /**
     * A null closeable does nothing; RuntimeExceptions from close propagate, while checked ones
     * such as IOException are dropped.
     */
    fun closeQuietly(closeable:Closeable?) {
        try {
            closeable?.close()
        } catch (e : RuntimeException) {
            throw e
        } catch (ignored: Exception) {
        }
    }


    /**
     * A path starting with "/" is used as is; any other string becomes a file in the external
     * "image" directory, named by the hex MD5 of its UTF-8 bytes.
     */
    fun Context.getCacheFile(url: String): File {
        if (url.startsWith("/")) {
            return File(url)
        }
        val cacheDir = getExternalFilesDir("image")

        var digest: MessageDigest? = null
        try {
            digest = MessageDigest.getInstance("MD5")
            digest.reset()
            digest.update(url.toByteArray(charset("UTF-8")))

        } catch (e: NoSuchAlgorithmException) {
            System.exit(-1)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        val hashBytes = digest!!.digest()

        val hashString = StringBuffer()
        for (hashByte in hashBytes) {
            // Each byte is masked to 0..255 and padded to two hex digits, so 0x0A gives "0a"; the
            // 16 digest bytes therefore give exactly 32 characters.
            if (Integer.toHexString(0xFF and hashByte.toInt()).length == 1) {
                hashString.append("0").append(Integer.toHexString(0xFF and hashByte.toInt()))
            } else {
                hashString.append(Integer.toHexString(0xFF and hashByte.toInt()))
            }
        }

        val cacheName = hashString.substring(0, 32)
        return File(cacheDir, cacheName)
    }

    fun StringBuilder.trimSpaces(){
        while (indexOf(" ") == 0) replace(0, 1, "")
        // The length check is needed because on an empty builder lastIndexOf returns -1, which
        // equals length - 1, and replace(-1, 0) would then be called.
        while (lastIndexOf(" ") == length - 1 && length > 0) replace(length - 1, length, "")
    }

    /**
     * Changes only the first match and leaves the builder untouched when there is none.
     */
    fun StringBuilder.replaceFirst(toReplace:String,replaceBy:String) {
        val index = indexOf(toReplace)
        if(index>=0) replace(index,index+toReplace.length,replaceBy)
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel: 3dp at density 1.5
     * gives 4.5 + 0.5, which becomes 5.
     */
    fun Context.dpToPx(dp: Float): Int =
        (dp * resources.displayMetrics.density + 0.5f).toInt()
}
