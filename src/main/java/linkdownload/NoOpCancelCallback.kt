/*
 * Permission-denied callback that does nothing, so a denial quietly ends the flow.
 */
package linkdownload

import app.utils.PermissionHelper

class NoOpCancelCallback : PermissionHelper.DeniedListener {
    override fun onDenied() {}
}
