// Stand-in for com.anthonycr.grant:permissions (not served by the registry): the callback of a
// permission request, answered once with the result.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
