/*
 * Checks NetworkUtils against a ConnectivityManager whose active network is set through its
 * Robolectric shadow. Any connected type counts as connected, and only a connected Wi-Fi network
 * counts as Wi-Fi. A disconnected network, no active network and a null context all read as not
 * connected.
 */
package app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun network(type: Int, state: NetworkInfo.DetailedState) {
        // The last argument follows the state, so DISCONNECTED gives a network that is available
        // but not connected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED))
    }

    @Test
    fun wifiAndMobileAreConnectedButOnlyWifiCountsAsWifi() {
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED)
        assertTrue(NetworkUtils.isNetworkConnected(context))
        assertTrue(NetworkUtils.isWifiConnected(context))
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED)
        assertTrue(NetworkUtils.isNetworkConnected(context))
        assertFalse(NetworkUtils.isWifiConnected(context))
    }

    @Test
    fun noNetworkOrNoContextIsNotConnected() {
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED)
        assertFalse(NetworkUtils.isNetworkConnected(context))
        assertFalse(NetworkUtils.isWifiConnected(context))
        // A null active network must read as disconnected rather than throw.
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(NetworkUtils.isNetworkConnected(context))
        // A null context is answered without a lookup.
        assertFalse(NetworkUtils.isNetworkConnected(null))
    }
}
