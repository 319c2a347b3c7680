/*
 * Shared fixture for app tests. Before each test it prepares the device through
 * AppStart.prepareDevice, launches MainActivity, and opens the phone channel and the
 * jarvix_command_config preferences. After each test it stops ringing and, if a service was
 * hosted, destroys it and waits until its UDP and TLS ports can be bound again. Subclasses call
 * listen or host to start the listener service, pair to complete secure pairing with
 * DesktopStandIn, and command or send to build and issue desktop commands. await pumps the main
 * looper while it polls.
 */
package com.meltaro.jarvixmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.channel.CommandStore;

import desktop.DesktopStandIn;

import host.ContactsStandIn;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The app as the start joins it: device set up, MainActivity launched, the phone channel played as Dart. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Desktop id used for every pairing and command in these tests.
     */
    static final String PC = "pc-1";
    ContactsStandIn contacts;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MethodChannel phone;
    SharedPreferences config;
    /**
     * Null until host runs; stop tears down the service and waits for the ports only when it is
     * set.
     */
    ServiceController<CommandListenerService> service;

    @Before
    public void launch() {
        contacts = AppStart.prepareDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        phone = new MethodChannel(activity.getFlutterEngine().getDartExecutor(), "com.meltaro.jarvixmobile/phone");
        config = activity.getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE);
    }

    @After
    public void stop() throws InterruptedException {
        // Stops ringing on the CommandStore.INSTANCE singleton, whether or not the test started
        // it.
        CommandStore.INSTANCE.stopRinging(activity);
        if (service != null) {
            service.destroy();
            // Waits until ports 45893 (UDP) and 45895 (TCP, used by the TLS listener) can be bound
            // again, so the next test's service can bind them.
            await(AppTestBase::portsFree);
        }
    }

    /** A socket closed while its listener blocks in it frees the port once that thread leaves. */
    static boolean portsFree() {
        // Opening and immediately closing both sockets succeeds only when nothing holds either
        // port; any IOException, such as address in use, means the ports are not yet free.
        try (java.net.DatagramSocket udp = new java.net.DatagramSocket(45893); java.net.ServerSocket tls = new java.net.ServerSocket(45895)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Turns alternating key, value varargs into an argument map: call("x", "a", 1) sends {a=1}. No
     * varargs still sends an empty map rather than null, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    Object call(String method, Object... keysAndValues) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return AppStart.call(phone, method, arguments);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s plus work
        // time. A final check then fails the test with a message.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    String history() {
        return config.getString("command_history", "[]");
    }

    /** Pairs a PC at the given host (no secret yet), settings as given, and hosts the service the app starts. */
    void listen(String host, boolean approval) throws Exception {
        // Command and call approval are both set to the same value before the devices are synced
        // and the service is started.
        config.edit().putBoolean("requireCommandApproval", approval).putBoolean("requireCallApproval", approval).commit();
        // Pairs the PC by id and host only; no pairing secret exists until pair runs.
        call("syncPairedDevices", "devices", List.of(Map.of("id", PC, "name", "Office PC", "host", host)));
        host();
    }

    /** Hosts the service the app asked Android for, once both listeners are bound. */
    void host() throws InterruptedException {
        // Starts from null, so a fresh controller is built from the start intent the app queued.
        service = AppStart.hostServices(null);
        // Binding is observed through the command history in preferences: a successful udp_bind
        // entry, plus any tls_bind entry.
        await(() -> history().contains("\"udp_bind\",\"status\":\"success\"") && history().contains("tls_bind"));
    }

    /** Secure pairing as the PC does it: returns {secret, pin}. */
    String[] pair() throws Exception {
        // The value prepareSecurePairing returns under certificateSha256 serves as the PIN.
        // DesktopStandIn pairs with it, the fixed nonce and the secret in pairing[0].
        Map<?, ?> pin = (Map<?, ?>) call("prepareSecurePairing", "desktopDeviceId", PC, "nonce", "n0nce");
        String[] pairing = {"s3cret", (String) pin.get("certificateSha256")};
        DesktopStandIn.pair("127.0.0.1", PC, "n0nce", pairing[0], pairing[1]);
        return pairing;
    }

    /**
     * Starts from DesktopStandIn's command for PC with no extra arguments, then overlays key-value
     * pairs the same way call does.
     */
    Map<String, Object> command(String kind, Object... keysAndValues) {
        Map<String, Object> command = DesktopStandIn.command(PC, kind, new String[0], 0);
        for (int i = 0; i < keysAndValues.length; i += 2) command.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return command;
    }

    /** A command over TLS as the PC sends it, signed with pairing[0] when that is given. */
    List<String> send(String[] pairing, String kind, Object... keysAndValues) throws Exception {
        return DesktopStandIn.send("127.0.0.1", pairing[1], command(kind, keysAndValues), pairing[0]);
    }

    int count(String json, String text) {
        // Counts occurrences of text: the -1 limit keeps trailing empty pieces, so "a,b," split on
        // "," gives 3 pieces and a count of 2. Pattern.quote makes text match literally.
        return json.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    static String secretKey(String desktopId) throws Exception {
        // The key name is "desktop_" plus the hex SHA-256 of the id's bytes in the platform
        // default charset.
        return "desktop_" + DesktopStandIn.hex(java.security.MessageDigest.getInstance("SHA-256").digest(desktopId.getBytes()));
    }
}
