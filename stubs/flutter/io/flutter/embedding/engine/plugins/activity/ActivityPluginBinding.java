// Stand-in for Flutter's ActivityPluginBinding (the engine is not served): the attached activity
// and the listeners that FlutterActivity forwards its results to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ActivityPluginBinding {
    private final Activity activity;
    final Set<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new CopyOnWriteArraySet<>();
    final Set<PluginRegistry.ActivityResultListener> resultListeners = new CopyOnWriteArraySet<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.remove(listener);
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    /**
     * As in Flutter every listener runs, but their boolean answers are dropped, where Flutter
     * reports whether any listener handled the result.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginRegistry.RequestPermissionsResultListener listener : permissionListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        for (PluginRegistry.ActivityResultListener listener : resultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
