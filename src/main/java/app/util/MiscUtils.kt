/*
 * Top-level helpers for starting a coroutine, handling throwables and Result values, mapping
 * primitive classes, reading asset text, classifying HTTP methods and detaching views. They share
 * no state; startCoroutineCatching uses failure to turn a throwable raised during startup into a
 * failed Result.
 */
package app.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.coroutines.resume

// Starts the coroutine cancellably; a failure while starting is handed to the completion.
fun <R, T> (suspend R.() -> T).startCoroutineCatching(receiver: R, completion: Continuation<T>) {
    // A throwable thrown synchronously while creating or resuming the coroutine reaches the
    // completion as a failed Result instead of propagating to the caller.
    try {
        createCoroutineUnintercepted(receiver, completion).intercepted().resume(Unit)
    } catch (e: Throwable) {
        completion.resumeWith(failure(e))
    }
}

inline fun addSuppressedException(suppressedBy: Throwable, thr: Throwable) {
    // The identity check matters because Throwable.addSuppressed throws IllegalArgumentException
    // when a throwable is asked to suppress itself.
    if (suppressedBy !== thr) suppressedBy.addSuppressed(thr)
}

/**
 * Rethrows only VM errors, ThreadDeath and linkage errors, so callers can catch Throwable broadly
 * and still let these escape; every other throwable returns Unit.
 */
fun Throwable.rethrowIfFatal() = when(this) {
    is VirtualMachineError, is ThreadDeath, is LinkageError -> throw this
    else -> {}
}

inline fun failure(exception: Throwable): Result<Nothing> = Result.failure(exception)

// Maps a primitive class to its boxed counterpart.
@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
inline fun <T : Any> KClass<T>.toJavaObjectType(): Class<T> {
    // Non-primitive classes come back unchanged; a primitive such as int maps to Integer, and void
    // maps to Void.
    val thisClass = (this as ClassBasedDeclarationContainer).jClass
    if (!thisClass.isPrimitive) return thisClass as Class<T>
    return when (thisClass.name) {
        "double" -> Double::class.javaObjectType
        "int" -> Int::class.javaObjectType
        "byte" -> Byte::class.javaObjectType
        "char" -> Char::class.javaObjectType
        "long" -> Long::class.javaObjectType
        "void" -> Void::class.java
        "boolean" -> Boolean::class.javaObjectType
        "float" -> Float::class.javaObjectType
        "short" -> Short::class.javaObjectType
        else -> thisClass
    } as Class<T>
}

/**
 * Does nothing on success and rethrows the stored exception on failure.
 */
inline fun Result<*>.throwOnFailure() {
    exceptionOrNull()?.let { throw it }
}

/**
 * readLine strips line endings and none are added back, so "a\nb" yields "ab"; after an
 * IOException the text read so far is returned, which is empty if the asset cannot be opened.
 */
@JvmName("readAssetText")
fun Context.readAssetText(filePath: String): String {
    val text: StringBuilder = StringBuilder()
    try {
        BufferedReader(InputStreamReader(assets.open(filePath))).use { br ->
            while (true) {
                val line = br.readLine() ?: break
                text.append(line)
            }
        }
    }
    catch (e: IOException) {
        e.printStackTrace()
    }
    return text.toString()
}

val String.isUnsafeMethod: Boolean
    /**
     * The comparison is case-sensitive, so every method other than exactly "GET" or "HEAD" counts,
     * including "get".
     */
    inline get() = this != "GET" && this != "HEAD"


/**
 * Each read removes the view from its parent; a null view or a parent that is not a ViewGroup
 * gives null and changes nothing.
 */
val View?.removeFromParent: Unit?
    inline get() = this?.let { view -> (view.parent as? ViewGroup)?.removeView(view) }
