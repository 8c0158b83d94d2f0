/*
 * None and Valid are single shared objects compared by identity, while each Error wraps its own
 * SslError.
 */
package security

import android.net.http.SslError

/**
 * The SSL state of the page a tab shows.
 */
sealed class SslState {

    object None : SslState()

    object Valid : SslState()

    class Error(val sslError: SslError) : SslState()
}
