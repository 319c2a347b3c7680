/*
 * Connects a PermissionHandler to the Flutter engine and activity lifecycle. On engine attach it
 * creates the handler with the application context and routes calls on the permissions method
 * channel to it. On activity attach the handler receives the activity and is registered for
 * permission and activity results, and detach undoes both. Config-change detach and reattach reuse
 * the normal paths, so the handler always follows the current activity.
 */
package app.platform.compat;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class PermissionPlugin implements FlutterPlugin, ActivityAware {
    public MethodChannel methodChannel;
    public PermissionHandler permissionHandler;
    public ActivityPluginBinding activityBinding;

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        // Reuses the normal attach path, so the handler points at the recreated activity and the
        // listeners are registered on the new binding.
        onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public final void onDetachedFromActivity() {
        final PermissionHandler nullableHandler = this.permissionHandler;
        if (nullableHandler != null) {
            nullableHandler.activity = null;
        }
        // The binding is null if no activity was ever attached; listeners are removed from the old
        // binding before the reference is dropped.
        if (this.activityBinding != null) {
            this.activityBinding.removeRequestPermissionsResultListener(this.permissionHandler);
            this.activityBinding.removeActivityResultListener(this.permissionHandler);
        }
        this.activityBinding = null;
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        Activity activity = binding.getActivity();
        PermissionHandler nullableHandler = this.permissionHandler;
        if (nullableHandler != null) {
            nullableHandler.activity = activity;
        }
        this.activityBinding = binding;
        // Flutter attaches a plugin to the engine before any activity, so the handler registered
        // here has normally been created already.
        binding.addRequestPermissionsResultListener(this.permissionHandler);
        binding.addActivityResultListener(this.permissionHandler);
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public final void onAttachedToEngine(final FlutterPluginBinding flutterPluginBinding) {
        final Context applicationContext = flutterPluginBinding.getApplicationContext();
        this.permissionHandler = new PermissionHandler(applicationContext);
        final BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
        this.methodChannel = new MethodChannel(messenger, "flutter.baseflow.com/permissions/methods");
        this.methodChannel.setMethodCallHandler(this.permissionHandler);
    }

    @Override
    public final void onDetachedFromEngine(final FlutterPluginBinding binding) {
        // Clearing the handler stops Dart calls from reaching the handler, but the handler object
        // itself is kept.
        this.methodChannel.setMethodCallHandler(null);
        this.methodChannel = null;
    }
}
