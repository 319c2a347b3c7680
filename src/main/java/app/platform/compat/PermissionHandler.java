/*
 * Serves permission requests from the Flutter side. Status checks are answered at once from the
 * context. Permission requests and the app settings screen need an attached activity: their Result
 * is parked in a field and answered when the matching request code comes back through the listener
 * callbacks.
 */
package app.platform.compat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the permission channel: permission states read from the context, requests and the app
 * settings screen through the attached activity, answered from its results.
 */
public final class PermissionHandler implements MethodChannel.MethodCallHandler,
        PluginRegistry.RequestPermissionsResultListener, PluginRegistry.ActivityResultListener {
    /**
     * The two request codes tell apart the callbacks this handler claims from those of other
     * plugins.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 24;
    public static final int SETTINGS_REQUEST_CODE = 25;

    public final Context context;
    public Activity activity;
    /**
     * One slot each: a Result stays here until its callback answers it.
     */
    public MethodChannel.Result pendingPermissions;
    public MethodChannel.Result pendingSettings;

    public PermissionHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "checkPermissionStatus":
                // Any result other than granted is reported as denied.
                result.success(status(context.checkSelfPermission((String) call.arguments)));
                return;
            case "requestPermissions":
                if (activity == null) {
                    result.error("NO_ACTIVITY", "Permissions need an attached activity", null);
                    return;
                }
                List<String> names = call.arguments();
                // Kept before the request, because the answer arrives later in
                // onRequestPermissionsResult.
                pendingPermissions = result;
                activity.requestPermissions(names.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
                return;
            case "openAppSettings":
                if (activity == null) {
                    result.error("NO_ACTIVITY", "App settings need an attached activity", null);
                    return;
                }
                pendingSettings = result;
                activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.getPackageName())), SETTINGS_REQUEST_CODE);
                return;
            default:
                result.notImplemented();
        }
    }

    @Override
    public final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_CODE || pendingPermissions == null) {
            return false;
        }
        Map<String, String> states = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            // A grant missing from a shorter results array counts as denied, so every requested
            // name gets a state.
            states.put(permissions[i], status(i < grantResults.length ? grantResults[i] : PackageManager.PERMISSION_DENIED));
        }
        pendingPermissions.success(states);
        // Cleared so the Result is answered only once; returning true claims the callback.
        pendingPermissions = null;
        return true;
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SETTINGS_REQUEST_CODE || pendingSettings == null) {
            return false;
        }
        // Answers true whatever the settings screen returns, only telling the caller the user came
        // back.
        pendingSettings.success(true);
        pendingSettings = null;
        return true;
    }

    private static String status(int grantResult) {
        return grantResult == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
    }
}
