/*
 * Exercises the method-channel calls the Flutter side makes to the phone, through the base class's
 * call helper, and the Android pieces they reach. These include settings and paired devices in
 * SharedPreferences, the listener service started and stopped from them, and command history. They
 * also cover ringing, alarm and timer intents, automation and battery settings screens, key event
 * replies and the permissions channel. Errors come back as strings of the form "error CODE:
 * message", and an unknown method gives "not implemented". Several tests read static state that
 * outlives a single call: ActiveRequests.pendingIds, CommandStore.ringtonePlayer and
 * JarvixAutomationService.instance.
 */
package com.meltaro.jarvixmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.provider.AlarmClock;
import android.provider.Settings;

import app.channel.ActiveRequests;
import app.channel.CommandStore;
import app.channel.PlatformCallHandler;
import app.platform.compat.PermissionPlugin;

import desktop.DesktopStandIn;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

public class PhoneChannelTest extends AppTestBase {
    @Test
    public void phoneInfoIsTheIdAndMakerAndModel() throws Exception {
        // The name is the maker and the model joined by one space. The id is the value the test
        // environment provides.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        assertEquals(Map.of("id", "5e1f0c0ffee0a11d", "name", "Google Pixel 8"), call("getPhoneInfo"));
    }

    @Test
    public void settingsReadWriteAndDriveTheListener() throws Exception {
        // By default remote commands, both approvals and notifications are on, and app inventory
        // sharing is off.
        assertEquals(Map.of("remoteEnabled", true, "requireCallApproval", true, "requireCommandApproval", true,
                "shareAppInventory", false, "notifications", true), call("getSettings"));
        call("setSetting", "key", "requireCallApproval", "value", false);
        assertEquals(false, ((Map<?, ?>) call("getSettings")).get("requireCallApproval"));
        // A missing key and an unknown key give different BAD_KEY messages.
        assertEquals("error BAD_KEY: Missing setting key", call("setSetting", "value", true));
        assertEquals("error BAD_KEY: Unknown setting", call("setSetting", "key", "volume", "value", true));
        // With one paired device stored, switching remoteEnabled on starts CommandListenerService,
        // and switching it off stops it again.
        config.edit().putString("paired_devices", "[{\"id\":\"pc-1\",\"host\":\"127.0.0.1\"}]").commit();
        call("setSetting", "key", "remoteEnabled", "value", true);
        assertEquals(CommandListenerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        call("setSetting", "key", "remoteEnabled", "value", false);
        assertEquals(CommandListenerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void syncPairedDevicesPurgesRevokedSecrets() throws Exception {
        SharedPreferences secrets = activity.getSharedPreferences("jarvix_secure_pairing_v1", Context.MODE_PRIVATE);
        String keep = secretKey("pc-1");
        String revoked = secretKey("pc-2");
        config.edit().putString("paired_devices", "[{\"id\":\"pc-1\"},{\"id\":\"pc-2\"}]").commit();
        secrets.edit().putString(keep, "a").putString(revoked, "b").commit();
        // Sync rewrites paired_devices from the given list, so pc-1's host becomes 10.0.0.2. It
        // deletes the secret of pc-2, which is no longer listed, and keeps pc-1's. The listener is
        // started while a device remains.
        call("syncPairedDevices", "devices", List.of(Map.of("id", "pc-1", "host", "10.0.0.2")));
        assertEquals("10.0.0.2", new org.json.JSONArray(config.getString("paired_devices", "")).getJSONObject(0).getString("host"));
        assertEquals(Map.of(keep, "a"), secrets.getAll());
        assertTrue(shadowOf(activity).getNextStartedService() != null);
        // An empty list removes every secret and stops the listener.
        call("syncPairedDevices", "devices", List.of());
        assertTrue(secrets.getAll().isEmpty());
        assertTrue(shadowOf(activity).getNextStoppedService() != null);
    }

    @Test
    public void beginAppDataSessionClearsPendingIds() throws Exception {
        // pendingIds is static, so the test fills it directly and checks that the call empties it.
        ActiveRequests.pendingIds.add("c-1");
        call("beginAppDataSession");
        assertTrue(ActiveRequests.pendingIds.isEmpty());
    }

    @Test
    public void historyIsNewestFirstWithStoredResults() throws Exception {
        // c-7 is logged as received, then its result is recorded, then a newer udp_bind entry is
        // added.
        CommandStore.appendCommandHistory(activity, "execution_result", "received", "Open Notepad: queued", "c-7", "pc");
        CommandStore.INSTANCE.recordCommandResult(activity, "c-7", "success", "done", null);
        CommandStore.appendCommandHistory(activity, "udp_bind", "success", "Listening", "", "");
        List<?> entries = (List<?>) call("getHistory");
        assertEquals("Listening", ((Map<?, ?>) entries.get(0)).get("message"));
        // History is newest first. For c-7 the recorded status replaces the logged one, and the
        // text after the colon becomes the result: "Open Notepad: queued" turns into "Open
        // Notepad: done".
        assertEquals("Open Notepad: done", ((Map<?, ?>) entries.get(1)).get("message"));
        assertEquals("success", ((Map<?, ?>) entries.get(1)).get("status"));
    }

    @Test
    public void fileTransfersAndInstalledAppsReadWhatIsStored() throws Exception {
        activity.getSharedPreferences("jarvix_file_transfers", Context.MODE_PRIVATE).edit().putString("history",
                "[{\"id\":\"t1\",\"name\":\"a.txt\",\"size\":5,\"received\":5,\"status\":\"complete\",\"savedLocation\":\"/d/a.txt\"}]").commit();
        config.edit().putString("installed_launchable_apps", "[{\"name\":\"Notepad\",\"packageName\":\"com.example.notepad\"}]").commit();
        Map<?, ?> transfer = (Map<?, ?>) ((List<?>) call("getFileTransfers")).get(0);
        // Numbers read back from the stored JSON come out as Long, so the expectation uses 5L; an
        // Integer 5 would not be equal.
        assertEquals(List.of("t1", 5L, "complete", "/d/a.txt"), List.of(transfer.get("id"), transfer.get("received"), transfer.get("status"), transfer.get("savedLocation")));
        assertEquals(List.of(Map.of("name", "Notepad", "packageName", "com.example.notepad")), call("getInstalledApps"));
    }

    @Test
    public void testConnectionNeedsTheNonceEchoed() throws Exception {
        Thread pc = new Thread(() -> {
            try {
                // The desktop side answers one exchange on 45892. The sleep below lets it bind
                // before testConnection runs.
                DesktopStandIn.listen(45892, 1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        pc.start();
        Thread.sleep(300);
        // With the listener answering, testConnection reports connected.
        assertEquals("connected", ((Map<?, ?>) call("testConnection", "host", "127.0.0.1", "id", PC)).get("status"));
        pc.join();
        // Port 45999 has no listener, giving windows_offline. A blank host gives not_paired.
        assertEquals("windows_offline", ((Map<?, ?>) call("testConnection", "host", "127.0.0.1", "id", PC, "port", 45999)).get("status"));
        assertEquals("not_paired", ((Map<?, ?>) call("testConnection", "host", " ", "id", PC)).get("status"));
    }

    @Test
    public void ringingStopsFromTheNotificationAndTheChannel() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Each pass rings and then stops, once through the notification's STOP action and once
        // through stopRinging. The second pass only starts clean if the first one cleared the
        // player and the notification.
        for (boolean fromNotification : new boolean[] {true, false}) {
            assertEquals(true, call("ringPhone"));
            // ringtonePlayer is a private static read by reflection. It loops while ringing and
            // must be null afterwards.
            MediaPlayer player = ReflectionHelpers.getStaticField(CommandStore.class, "ringtonePlayer");
            assertTrue(player.isPlaying() && player.isLooping());
            Notification ringing = shadowOf(manager).getNotification(45910);
            // Notification 45910 is ongoing, so it cannot be swiped away while the phone rings.
            assertTrue((ringing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals("STOP", ringing.actions[0].title);
            if (fromNotification) {
                // The action's PendingIntent is unwrapped to its saved Intent and delivered
                // straight to PhoneToolReceiver, as a tap would deliver it.
                Intent stop = shadowOf(ringing.actions[0].actionIntent).getSavedIntent();
                new PhoneToolReceiver().onReceive(activity, stop);
            } else {
                assertEquals(true, call("stopRinging"));
            }
            assertNull(ReflectionHelpers.getStaticField(CommandStore.class, "ringtonePlayer"));
            assertNull(shadowOf(manager).getNotification(45910));
        }
    }

    @Test
    public void alarmAndTimerIntentsCarryTheirValues() throws Exception {
        String label = "x".repeat(100);
        assertEquals(true, call("setAlarm", "hour", 7, "minute", 30, "label", label));
        Intent alarm = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The 100-character label arrives as 80 characters, so labels are cut to 80.
        assertEquals(List.of(AlarmClock.ACTION_SET_ALARM, 7, 30, 80), List.of(alarm.getAction(), alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1),
                alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1), alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE).length()));
        assertEquals(true, call("setTimer", "seconds", 300));
        Intent timer = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The timer carries its length in seconds and the fixed message "Jarvix timer".
        assertEquals(List.of(300, "Jarvix timer"), List.of(timer.getIntExtra(AlarmClock.EXTRA_LENGTH, -1), timer.getStringExtra(AlarmClock.EXTRA_MESSAGE)));
        // Hour 24 and a zero-second timer are out of range, so both calls return false without
        // starting anything.
        assertEquals(false, call("setAlarm", "hour", 24, "minute", 0));
        assertEquals(false, call("setTimer", "seconds", 0));
    }

    @Test
    public void automationAndBatteryCalls() throws Exception {
        // The status is true under the default test setup and turns false once the enabled
        // accessibility service list is emptied.
        assertEquals(true, call("getAutomationStatus"));
        assertEquals(true, call("openAutomationSettings"));
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(true, call("getBatteryOptimizationStatus"));
        assertEquals(true, call("requestBatteryOptimizationExemption"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("not implemented", call("unknownMethod"));
        shadowOf(activity.getSystemService(android.view.accessibility.AccessibilityManager.class)).setEnabledAccessibilityServiceList(List.of());
        assertEquals(false, call("getAutomationStatus"));
    }

    @Test
    public void keyEventReplyPassesHandledOn() {
        List<Boolean> responses = new ArrayList<>();
        // The handler is wrapped twice around the key event response handler. reply passes on true
        // only when "handled" is present and true, and false for a null or empty reply.
        PlatformCallHandler reply = new PlatformCallHandler(new PlatformCallHandler(
                (io.flutter.embedding.engine.systemchannels.KeyEventChannel.EventResponseHandler) responses::add));
        reply.reply(new JSONObject(Map.of("handled", true)));
        reply.reply(null);
        reply.reply(new JSONObject());
        assertEquals(List.of(true, false, false), responses);
    }

    @Test
    public void permissionChannelAnswersFromTheActivity() throws Exception {
        MethodChannel permissions = new MethodChannel(activity.getFlutterEngine().getDartExecutor(), "flutter.baseflow.com/permissions/methods");
        // Under the test setup CALL_PHONE counts as granted and CAMERA as denied.
        assertEquals("granted", AppStart.call(permissions, "checkPermissionStatus", "android.permission.CALL_PHONE"));
        assertEquals("denied", AppStart.call(permissions, "checkPermissionStatus", "android.permission.CAMERA"));
        List<Object> answers = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override public void success(Object value) { answers.add(value); }
            @Override public void error(String code, String message, Object details) { answers.add(code); }
            @Override public void notImplemented() { answers.add("none"); }
        };
        // The request is answered by feeding a grant back through onRequestPermissionsResult with
        // the recorded request code, so the first answer is a map from the permission to granted.
        permissions.invokeMethod("requestPermissions", List.of("android.permission.CAMERA"), result);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // openAppSettings starts the app details screen for a result, and even a cancelled result
        // is answered with true.
        permissions.invokeMethod("openAppSettings", null, result);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        ((PermissionPlugin) activity.getFlutterEngine().getPlugins().added.get(0)).onDetachedFromActivity();
        // Once the plugin is detached from the activity, a new request fails with NO_ACTIVITY.
        permissions.invokeMethod("requestPermissions", List.of("android.permission.CAMERA"), result);
        assertEquals(List.of(Map.of("android.permission.CAMERA", "granted"), true, "NO_ACTIVITY"), answers);
    }

    @Test
    public void automationServiceConnectsAndLeaves() {
        // The service counts as connected only after onServiceConnected. That call sets the static
        // instance and logs an automation_service entry as the first history item; destroy clears
        // the instance again.
        ServiceController<JarvixAutomationService> automation = Robolectric.buildService(JarvixAutomationService.class).create();
        automation.get().onServiceConnected();
        assertSame(automation.get(), JarvixAutomationService.instance);
        assertTrue(history().startsWith("[{\"command\":\"automation_service\""));
        automation.destroy();
        assertNull(JarvixAutomationService.instance);
    }
}
