package polaris.downloader.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import polaris.downloader.BrowserApp;

/**
 * Asks the platform for runtime permissions and tells one FullCallback the answer. Permissions
 * already held are answered at once, on the calling thread; the others are asked for through
 * PermissionActivity, a see-through screen under the platform's permission prompt, and answered
 * on the main thread once the user has decided.
 */
public final class PermissionUtils {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 1;

    /** The request waiting for PermissionActivity's answer; a newer request replaces it. */
    private static PermissionUtils pending;

    private final List<String> permissions;
    private FullCallback callback;

    private PermissionUtils(String... permissions) {
        this.permissions = expand(permissions);
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils callback(FullCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        Context context = BrowserApp.getInstance();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onGranted(new ArrayList<>(permissions));
            }
            return;
        }
        pending = this;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, missing.toArray(new String[0]));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * All held gives onGranted; otherwise onDenied, where a permission counts as denied forever
     * when the platform will no longer show its prompt.
     */
    void deliver(Activity activity) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> deniedForever = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    deniedForever.add(permission);
                }
            }
        }
        if (callback == null) {
            return;
        }
        if (denied.isEmpty()) {
            callback.onGranted(granted);
        } else {
            callback.onDenied(deniedForever, denied);
        }
    }

    /**
     * A permission group stands for the permissions of it that the running platform still grants
     * one by one: the storage pair below Android 13 (writing only below Android 11), none above.
     */
    private static List<String> expand(String... names) {
        List<String> result = new ArrayList<>();
        for (String name : names) {
            if (Manifest.permission_group.STORAGE.equals(name)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    result.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            } else {
                result.add(name);
            }
        }
        return result;
    }

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }

    /**
     * Shows nothing itself: it asks for the missing permissions, hands the answer to the waiting
     * request and closes.
     */
    public static class PermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] missing = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            if (pending == null || missing == null) {
                finish();
                return;
            }
            // After a re-creation the platform's prompt is still open and answers this instance.
            if (savedInstanceState == null) {
                ActivityCompat.requestPermissions(this, missing, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            PermissionUtils request = pending;
            pending = null;
            if (request != null) {
                request.deliver(this);
            }
            finish();
        }
    }
}
