/*
 * Reports whether a package with the given name is installed. An empty name, or a
 * NameNotFoundException from the package manager, counts as not installed.
 */
package app.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object PackageUtils {
    fun isPackageInstalled(context: Context, pkgName: String): Boolean {
        if (pkgName.isEmpty()) {
            return false
        }

        var info: PackageInfo? = null
        try {
            info = context.packageManager.getPackageInfo(pkgName, 0)
        } catch (ignore: PackageManager.NameNotFoundException) {
        }

        return info != null
    }
}
