package io.util

import adsdk.AdSdkSettings
import android.util.Log
import java.io.Closeable
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState
import omid.OmidSdkInfo
import utility.Utility

/**
 * Every log call catches Exception, so logging failures are printed instead of propagating.
 */
object LogUtils: Utility {
    @JvmStatic
    fun logInfo(value: String?) {
        try {
            val logger = AdSdkSettings.getInstance().getLogConfig()
            if (logger != null && logger.isEnabled()) {
                logger.getVersion()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    @JvmStatic
    fun logWarning(tag: String?, value: String?) {
        try {
            val logger = AdSdkSettings.getInstance().getLogConfig()
            if (logger != null && logger.isEnabled()) {
                logger.getVersion()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    @JvmStatic
    fun logDebug(tag: String?, value: String?) {
        try {
            val logger = AdSdkSettings.getInstance().getLogConfig()
            if (logger != null && logger.isEnabled()) {
                logger.getVersion()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    @JvmStatic
    fun logVerbose(value: String?) {
        try {
            val logger = AdSdkSettings.getInstance().getLogConfig()
            if (logger != null && logger.isEnabled()) {
                logger.getVersion()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    @JvmStatic
    fun logError(tag: String?, value: String?) {
        try {
            val logger = AdSdkSettings.getInstance().getLogConfig()
            if (logger != null && logger.isEnabled()) {
                val version = logger.getVersion()?: ""
                // The tag is the logger's getVersion() value plus "log" plus tag. For example, getVersion() of "2"
                // and tag "Ads" give "2logAds". A null getVersion() gives "logAds".
                Log.e("${version}log$tag", value)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    @JvmStatic
    fun Closeable.closeQuietly(cause: Throwable?) = when (cause) {
        null -> close()
        else -> try {
            close()
        } catch (closeException: Throwable) {
            cause.addSuppressed(closeException)
        }
    }

    @JvmStatic
    fun logTrace(value: String?) {
        try {
            val logger = AdSdkSettings.getInstance().getLogConfig()
            if (logger != null && logger.isEnabled()) {
                logger.getVersion()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    // Rounds x up to the next power of two
    @JvmStatic
    fun nextPowerOfTwo(x: Int): Int {
        // x=5: numberOfLeadingZeros(4)=29 and 1 shl 3 gives 8. x=8 gives 8. x=1 and x=0 both give
        // 1, because the shift count wraps mod 32. x above 2^30 gives Int.MIN_VALUE.
        return 1 shl (32 - Integer.numberOfLeadingZeros(x - 1))
    }

    // Invokes the block directly in the given coroutine and returns its completed state, or the suspension marker
    @JvmStatic
    fun <T, R> runSuspending(
        coroutine: ScopeCoroutine<T>,
        receiver: R,
        block: suspend R.() -> T
    ): Any? {
        coroutine.initParentJob()
        // A thrown exception becomes a CompletedExceptionally value, so it is passed to
        // coroutine.makeCompletingOnce like any other result.
        val result: Any? = try {
            (block as (R, Continuation<T>) -> Any?).invoke(receiver, coroutine)
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }
        // Suspension returns immediately, without calling coroutine.makeCompletingOnce.
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = coroutine.makeCompletingOnce(result)
        if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
        // Rethrows the stored cause instead of returning it.
        if (state is CompletedExceptionally) throw state.cause
        return state.unboxState()
    }

    @JvmStatic
    fun logOmidError(message: String?, e: Exception?) {
        val version = OmidSdkInfo.version
        // Logs under the fixed tag OMIDLIB with the exception's stack trace.
        Log.e("OMIDLIB", message, e)
    }

}
