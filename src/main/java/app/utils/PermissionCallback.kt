/*
 * Adapts PermissionUtils' result callback to two optional listeners. A grant calls the granted
 * listener. A denial reaches the denied listener only when no permission was denied forever.
 */
package app.utils

import polaris.downloader.utils.PermissionUtils

class PermissionCallback constructor(
    private val grantedListener: PermissionHelper.GrantedListener?,
    private val deniedListener: PermissionHelper.DeniedListener?
) : PermissionUtils.FullCallback {

    override fun onGranted(permissionsGranted: List<String>) {
        grantedListener?.onGranted()
    }

    override fun onDenied(
        permissionsDeniedForever: List<String>,
        permissionsDenied: List<String>
    ) {
        if (!permissionsDeniedForever.isEmpty()) {
            return
        }
        deniedListener?.onDenied()
    }
}
