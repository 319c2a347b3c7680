/*
 * Drives the phone app inside Robolectric from a single JUnit test. prepareDevice fakes the system
 * pieces the app queries. start then launches MainActivity and issues method-channel calls through
 * call, which pumps the main looper until an answer arrives. A polling loop alternates
 * hostServices, which turns recorded startService and stopService intents into a real service
 * lifecycle, with looper idling. Each pass prints new command-history entries and answers
 * permission prompts, result screens and pending approvals as a user would. AppTestBase reuses
 * prepareDevice, call and hostServices, so any change to them affects every test.
 */
package com.meltaro.jarvixmobile;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import host.AndroidKeyStoreStandIn;
import host.ContactsStandIn;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: the phone app under Robolectric (the Android host). It launches MainActivity, plays the
 * Dart side through the phone channel, starts the listener service when the app asks Android to, and
 * keeps it listening for -Dseconds, printing history, so that DesktopStandIn can talk to it.
 * Options: -Dpair=<desktopId> pairs that PC at 127.0.0.1 and prepares secure pairing;
 * -Dcalls='[["method",{args},"channel"?],...]' makes more channel calls, answering system dialogs as the user; -Danswer=approve|deny answers approvals;
 * -Dcontacts='Name=number,...' fills the contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** What the system would provide: keystore, media, a clock app, launcher apps, accessibility, battery exemption, permissions. */
    public static ContactsStandIn prepareDevice() {
        // Comes first, so it is in place before either caller builds MainActivity.
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        // Pins Settings.Secure.ANDROID_ID to a constant, so every run sees the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c0ffee0a11d");
        // Grants the calling, contacts and notification permissions up front, so those paths never
        // stop at a runtime permission request.
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE", "android.permission.READ_CONTACTS", "android.permission.POST_NOTIFICATIONS");
        // Registers media info for the default alarm sound URI: a 1000 ms duration and no
        // preparation delay. Without it, ShadowMediaPlayer has no media info for that data source
        // and a player given it has nothing to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both the set-alarm and set-timer actions resolve to the same clock activity, so each
        // intent has a handler to launch.
        for (String action : new String[] {AlarmClock.ACTION_SET_ALARM, AlarmClock.ACTION_SET_TIMER}) {
            ResolveInfo clock = new ResolveInfo();
            clock.activityInfo = new android.content.pm.ActivityInfo();
            clock.activityInfo.packageName = "com.android.deskclock";
            clock.activityInfo.name = "com.android.deskclock.AlarmClock";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), clock);
        }
        // These two packages, each with a launcher activity, are the inventory CommandKindsTest
        // expects back: camera, then Notepad.
        installApp(app, "com.example.notepad", "Notepad");
        installApp(app, "com.example.camera", "camera");
        // Builds the AccessibilityServiceInfo the app will see as enabled. Its ResolveInfo points
        // at JarvixAutomationService in this package, and it is written into the private
        // mResolveInfo field by reflection.
        ServiceInfo automation = new ServiceInfo();
        automation.packageName = app.getPackageName();
        automation.name = JarvixAutomationService.class.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = automation;
        org.robolectric.util.ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabledAccessibilityServiceList(List.of(info));
        // Calls onServiceConnected directly, as the system would after binding an enabled
        // accessibility service.
        Robolectric.setupService(JarvixAutomationService.class).onServiceConnected();
        // Reports the app as already exempt from battery optimizations.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Registered last and returned, so callers can add contacts afterwards: start does so from
        // -Dcontacts, tests call add directly.
        return ContactsStandIn.register();
    }

    /**
     * Installs a labelled package plus a MAIN/LAUNCHER activity named packageName +
     * ".MainActivity"; for example, com.example.notepad gets com.example.notepad.MainActivity,
     * which a launcher-intent query then returns.
     */
    public static void installApp(Context context, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        // The activity is registered before an intent filter is attached to it, since the filter
        // is keyed by that component.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Plays the Dart side: one call, answered as Dart would see it; waits up to 10 s, running the main looper. */
    public static Object call(MethodChannel channel, String method, Object arguments) throws InterruptedException {
        // A distinct sentinel compared with ==, so a null result from success still ends the wait;
        // only the sentinel itself means "still waiting".
        String none = "(no answer yet)";
        // A one-element array lets the anonymous Result write the answer, since inner classes
        // capture only effectively final locals.
        Object[] answer = {none};
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = result; }
            // Failures are folded into a string, for example "error BAD_DEVICE: ...", which tests
            // match with startsWith; a caller that casts the answer to List or Map will throw on
            // such a string.
            @Override public void error(String code, String message, Object details) { answer[0] = "error " + code + ": " + message; }
            @Override public void notImplemented() { answer[0] = "not implemented"; }
        });
        // Polls every 5 ms for at most 10 s, idling the main looper each time so replies posted to
        // it are delivered. On timeout the sentinel string itself is returned.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); answer[0] == none && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer[0];
    }

    /** Starts or stops the listener service as Android would for the intents the app gave it. */
    public static ServiceController<CommandListenerService> hostServices(ServiceController<CommandListenerService> running) {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every queued start intent, then every stop intent. At most one
        // CommandListenerService controller exists, so a second start while one runs is consumed
        // and ignored. A start followed by a stop in the same drain ends with null.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (running == null && CommandListenerService.class.getName().equals(started.getComponent().getClassName())) {
                // create() then startCommand(0, 1) mirrors a first start: flags 0, startId 1, with
                // the app's own intent attached.
                running = Robolectric.buildService(CommandListenerService.class, started).create().startCommand(0, 1);
            }
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop with no running controller is simply dropped; nulling after destroy lets a
            // later start bring up a fresh instance.
            if (running != null && CommandListenerService.class.getName().equals(stopped.getComponent().getClassName())) {
                running.destroy();
                running = null;
            }
        }
        // Returns the possibly replaced controller; callers must pass it back in on the next call,
        // as start's loop does.
        return running;
    }

    /**
     * Recursively converts org.json values into plain Java collections that the channel's standard
     * codec can encode. Objects become insertion-ordered LinkedHashMaps, arrays become ArrayLists,
     * and strings, numbers and booleans pass through; for example, {"a":[1,null]} becomes {a=[1,
     * null]}.
     */
    static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(toJava(((JSONArray) value).opt(i)));
            return list;
        }
        // JSONObject.NULL is a sentinel object, so it is compared by identity and mapped to null.
        return value == JSONObject.NULL ? null : value;
    }

    @Test
    public void start() throws Exception {
        ContactsStandIn contacts = prepareDevice();
        // -Dcontacts holds comma-separated Name=number pairs. The split limit of 2 keeps any later
        // '=' inside the number, and entries without '=', including the empty default, are
        // skipped.
        for (String contact : System.getProperty("contacts", "").split(",")) {
            if (contact.contains("=")) contacts.add(contact.split("=", 2)[0], contact.split("=", 2)[1]);
        }
        // setup() takes the activity through create, start and resume, so its Flutter engine
        // exists before the channel is built on it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Same channel name AppTestBase uses; it rides on the activity's Dart executor, so calls
        // on it reach the handlers the app registers there.
        MethodChannel phone = new MethodChannel(activity.getFlutterEngine().getDartExecutor(), "com.meltaro.jarvixmobile/phone");
        System.out.println("getPhoneInfo -> " + call(phone, "getPhoneInfo", null));
        System.out.println("getSettings -> " + call(phone, "getSettings", null));
        String desktopId = System.getProperty("pair", "");
        if (!desktopId.isEmpty()) {
            call(phone, "syncPairedDevices", Map.of("devices", List.of(Map.of("id", desktopId, "name", "PC stand-in", "host", "127.0.0.1"))));
            String nonce = UUID.randomUUID().toString().substring(0, 8);
            System.out.println("prepareSecurePairing nonce " + nonce + " -> " + call(phone, "prepareSecurePairing", Map.of("desktopDeviceId", desktopId, "nonce", nonce)));
        }
        // -Dcalls is a JSON array of [method, args, optional channel]. Each call is fired without
        // waiting, and its answer is printed whenever the looper later delivers it, which happens
        // inside the loop below. A missing args element becomes null.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray one = calls.getJSONArray(i);
            String method = one.getString(0);
            // A third element names another channel on the same Dart executor; otherwise the phone
            // channel is used.
            MethodChannel channel = one.length() > 2 ? new MethodChannel(activity.getFlutterEngine().getDartExecutor(), one.getString(2)) : phone;
            channel.invokeMethod(method, toJava(one.opt(1)), new MethodChannel.Result() {
                @Override public void success(Object result) { System.out.println(method + " -> " + result); }
                @Override public void error(String code, String message, Object details) { System.out.println(method + " -> error " + code + ": " + message); }
                @Override public void notImplemented() { System.out.println(method + " -> not implemented"); }
            });
        }
        // answered remembers the last permission request handled, because
        // getLastRequestedPermission keeps returning the same request; shown keeps history lines
        // from being printed twice across passes.
        ShadowActivity.PermissionsRequest answered = null;
        ServiceController<CommandListenerService> service = null;
        java.util.Set<String> shown = new java.util.HashSet<>();
        // With the default of 0 seconds the do-while still makes one pass, so started services and
        // queued calls get one round of handling.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(Long.getLong("seconds", 0L));
        do {
            service = hostServices(service);
            shadowOf(Looper.getMainLooper()).idle();
            JSONArray history = new JSONArray(activity.getSharedPreferences("jarvix_command_config", 0).getString("command_history", "[]"));
            // Walks the stored history from its last element to its first and prints each entry
            // not printed before, compared by its JSON text.
            for (int i = history.length() - 1; i >= 0; i--) {
                String entry = history.getJSONObject(i).toString();
                if (shown.add(entry)) System.out.println("history: " + entry);
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // Each new request is granted and reported to the activity with an int array of zeros,
            // which equals PERMISSION_GRANTED for every permission.
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("user grants " + java.util.Arrays.toString(asked.requestedPermissions));
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            }
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            // Plain startActivity goes through startActivityForResult with request code -1, so the
            // >= 0 test keeps only real result requests; those are answered at once with
            // RESULT_CANCELED.
            if (screen != null && screen.requestCode >= 0) {
                System.out.println("user leaves " + screen.intent);
                shadowOf(activity).receiveResult(screen.intent, android.app.Activity.RESULT_CANCELED, null);
            }
            // Drains and prints the remaining launched activities, such as dial or clock intents,
            // with their extras.
            for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("started activity: " + started + " " + started.getExtras());
            }
            String answer = System.getProperty("answer", "");
            // With -Danswer, every pending approval is answered on each pass: only the exact value
            // "approve" approves, and any other non-empty value denies.
            if (!answer.isEmpty()) {
                for (Object approval : (List<?>) call(phone, "getPendingApprovals", null)) {
                    Object id = ((Map<?, ?>) approval).get("commandId");
                    System.out.println("respondToApproval " + approval + " -> " + call(phone, "respondToApproval", Map.of("commandId", id, "approve", answer.equals("approve"))));
                }
            }
            // Sleeps in real time so socket threads make progress, then advances the shadow clock
            // by 200 ms so delayed main-looper tasks come due.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        } while (System.nanoTime() < end);
        // Destroys the controller the loop left running, if there is one.
        if (service != null) service.destroy();
    }
}
