/*
 * The Flutter host activity. It registers the permission plugin and the phone method channel
 * served by PlatformCallHandler, and starts the command listener service. On each resume it
 * resolves the decisions queued by CommandApprovalActivity.
 */
package com.meltaro.jarvixmobile;

import android.content.Intent;
import android.os.Build;

import app.channel.PairingProtocol;
import app.channel.PlatformCallHandler;
import app.platform.compat.PermissionPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;

public final class MainActivity extends FlutterActivity {
    /**
     * A single background thread owned by this activity; onDestroy shuts it down and drops any
     * queued tasks.
     */
    public final ExecutorService executor;

    public MainActivity() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    public final void startListenerService() {
        final Intent serviceIntent = new Intent(this, CommandListenerService.class);
        // On Android 8.0 and later a foreground start is used, and the service must then call
        // startForeground promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(serviceIntent);
        } else {
            this.startService(serviceIntent);
        }
    }

    @Override
    public final void configureFlutterEngine(final FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new PermissionPlugin());
        new MethodChannel(flutterEngine.getDartExecutor(), "com.meltaro.jarvixmobile/phone").setMethodCallHandler(new PlatformCallHandler(this));
    }

    @Override
    public final void onDestroy() {
        this.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        // Drains the whole queue so that every decision queued while the activity was paused is
        // resolved; poll returns null once the queue is empty.
        while (true) {
            final Pair keyValuePair = CommandApprovalActivity.pendingApprovals.poll();
            if (keyValuePair == null) {
                break;
            }
            // The second element is a Boolean, unboxed by the cast.
            PairingProtocol.resolveApproval(this, (String) keyValuePair.getFirst(), (boolean) keyValuePair.getSecond());
        }
    }
}
