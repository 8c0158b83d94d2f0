// Stand-in for com.anthonycr.grant:permissions (not served by the registry): asks Android for the
// permissions that are not yet granted and answers each pending action when the result arrives.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PermissionsManager {

    private static final int REQUEST_CODE = 1;
    private static final PermissionsManager INSTANCE = new PermissionsManager();

    /**
     * Holds each pending action by a strong reference until it is answered, whereas the library
     * keeps its pending actions through weak references.
     */
    private final List<Pending> pending = new ArrayList<>();

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    /**
     * This stub requests any ungranted permission as given, while the library first checks each
     * against the permissions the app's manifest declares.
     */
    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                                   PermissionsResultAction action) {
        Set<String> missing = new HashSet<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (action != null) {
                action.onGranted();
            }
            return;
        }
        if (action != null) {
            pending.add(new Pending(missing, action));
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /** Called from onRequestPermissionsResult with Android's answer. */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        Iterator<Pending> iterator = pending.iterator();
        while (iterator.hasNext()) {
            Pending request = iterator.next();
            for (int i = 0; i < permissions.length && i < results.length; i++) {
                if (!request.missing.contains(permissions[i])) {
                    continue;
                }
                if (results[i] != PackageManager.PERMISSION_GRANTED) {
                    iterator.remove();
                    request.action.onDenied(permissions[i]);
                    break;
                }
                request.missing.remove(permissions[i]);
                if (request.missing.isEmpty()) {
                    iterator.remove();
                    request.action.onGranted();
                    break;
                }
            }
        }
    }

    private static final class Pending {
        final Set<String> missing;
        final PermissionsResultAction action;

        Pending(Set<String> missing, PermissionsResultAction action) {
            this.missing = new HashSet<>(missing);
            this.action = action;
        }
    }
}
