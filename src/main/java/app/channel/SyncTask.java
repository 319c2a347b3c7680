/*
 * Runs remote-pairing network work, choosing one of three jobs by kind. Kinds 0 and 1 hand their
 * outcome to a Flutter MethodChannel.Result by posting a ResultDelivery or CommandTask through
 * MainActivity.runOnUiThread. Any other kind reports back to the desktop through
 * CommandStore.sendCommandResult instead. Kind 0 and the default job first require the remote and
 * inventory-sharing settings and an entry in the paired-device list matching both id and host,
 * then call PairingProtocol. Kind 1 sends a UDP test packet and waits for a reply that echoes a
 * fresh nonce.
 */
package app.channel;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import io.flutter.plugin.common.MethodChannel;

import com.meltaro.jarvixmobile.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * Runnable whose job is picked by kind. 0 syncs the app inventory and 1 runs a connection check;
 * both need a MethodChannel.Result payload and a MainActivity context. Any other kind answers a desktop
 * request and needs a String desktop id as payload.
 */
public final class SyncTask implements Runnable {
    /**
     * Selects the job in run: 0 and 1 are fixed, and every other value takes the desktop-request
     * path.
     */
    public final int kind;

    /**
     * Must be a MainActivity for kinds 0 and 1, since run casts it to reach runOnUiThread.
     */
    public final Context context;
    /**
     * Destination port on host; kind 0 accepts only 1 to 65535.
     */
    public final int port;
    public final String host;
    public final String deviceId;

    /**
     * Result callback for kinds 0 and 1, desktop id string otherwise; run casts it without a
     * check, so a mismatched type fails with ClassCastException.
     */
    public final Object payload;
    public SyncTask(Context context, String host, int port, String deviceId, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.port = port;
        this.host = host;
        this.deviceId = deviceId;
        this.payload = payload;
    }
    /** Creates the app inventory sync task for a paired PC; the result goes to the callback. */
    public SyncTask(MainActivity context, int port, String host, String deviceId, MethodChannel.Result callback) {
        // Takes port before host, the reverse of the general constructor, and always selects kind
        // 0.
        this.kind = 0;
        this.context = context;
        this.port = port;
        this.host = host;
        this.deviceId = deviceId;
        this.payload = callback;
    }

    @Override public final void run() {
        int kind = this.kind, port = this.port;
        String deviceId = this.deviceId, host = this.host;
        Context context = this.context;
        Object payload = this.payload;
        switch (kind) {
            // Syncs the app inventory with the paired PC.
            case 0: {
                MainActivity activity = (MainActivity) context; MethodChannel.Result callback = (MethodChannel.Result) payload;
                        try {
                            // Both settings must be on; otherwise the sharing-disabled error
                            // reaches the catch and is reported as a failure.
                            if (CommandStore.isRemoteEnabled(activity) && CommandStore.isAppInventoryShared(activity)) {
                                // An out-of-range port, an empty pair list or no entry matching
                                // both id and host all fall through to the same not-paired error;
                                // for example port 0 or 70000 is rejected before the list is read.
                                if (1 <= port && port < 65536) {
                                    List pairs = CommandStore.loadPairedDevices(activity);
                                    if (!pairs.isEmpty()) {
                                        Iterator it = pairs.iterator();
                                            while (it.hasNext()) {
                                                JSONObject device = (JSONObject) it.next();
                                                // A device counts only if its stored id and host
                                                // both equal the task's, so a known id at a
                                                // different host is refused.
                                                if (device.optString("id").equals(deviceId) && device.optString("host").equals(host)) {
                                                    final Map result = PairingProtocol.syncInventory(activity, host, port, deviceId);
                                                    // The callback is invoked through runOnUiThread
                                                    // rather than from the thread running this task.
                                                    activity.runOnUiThread(new ResultDelivery(callback, result, 0));
                                                    return;
                                                }
                                            }
                                    }
                                }
                                throw new IllegalArgumentException("The PC is no longer paired");
                            }
                            throw new IllegalArgumentException("App inventory sharing is disabled");
                        } catch (Exception failure) {
                            // Every failure, including the two requirement errors thrown above, is
                            // logged to command history with host:port as target, then handed with
                            // the exception to a kind 1 CommandTask on the UI thread.
                            CommandStore.appendCommandHistory(activity, "apps_sync", "error", "App sync failed: " + failure.getMessage(), "", host + ":" + port);
                            activity.runOnUiThread(new CommandTask(1, callback, failure));
                            return;
                        }
            }
            // Checks over UDP whether the paired Windows app answers.
            case 1: {
                MainActivity activity = (MainActivity) context; MethodChannel.Result callback = (MethodChannel.Result) payload;
                        // A fresh random nonce for each check ties a reply to this request;
                        // replies to earlier checks carry a different value.
                        final String nonce = UUID.randomUUID().toString();
                        Map result;
                                try {
                                    DatagramSocket socket = new DatagramSocket();
                                    try {
                                            // Initial timeout only; each pass of the receive loop
                                            // resets it to the time left before the deadline.
                                            socket.setSoTimeout(3500);
                                            // The request states this socket's local port as
                                            // replyPort, so the answer can come back to this
                                            // ephemeral socket.
                                            byte[] payloadBytes = new JSONObject(MapsKt.mapOf(new Pair("protocol", "jarvix-local-v1"), new Pair("type", "test-connection"), new Pair("desktopDeviceId", deviceId), new Pair("phoneDeviceId", Settings.Secure.getString(activity.getContentResolver(), "android_id")), new Pair("commandPort", Integer.valueOf(45893)), new Pair("replyPort", Integer.valueOf(socket.getLocalPort())), new Pair("nonce", nonce))).toString().getBytes(Charsets.UTF_8);
                                            socket.send(new DatagramPacket(payloadBytes, payloadBytes.length, InetAddress.getByName(host), port));
                                            byte[] buffer = new byte[4096];
                                            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                                            // One overall 3.5 second deadline bounds all receives,
                                            // however many unrelated packets arrive.
                                            long deadline = SystemClock.elapsedRealtime() + 3500;
                                            Map map = null;
                                                while (true) {
                                                    // The loop ends only once a valid reply has built
                                                    // the map; otherwise it keeps receiving until the
                                                    // deadline throws.
                                                    if (map != null) {
                                                        break;
                                                    }
                                                    receive: {
                                                        // Example: if a foreign packet arrives at 1200 ms
                                                        // and is skipped, the next receive waits only 3500 -
                                                        // 1200 = 2300 ms.
                                                        long remainingTimeout = deadline - SystemClock.elapsedRealtime();
                                                        if (remainingTimeout > 0) {
                                                            socket.setSoTimeout((int) remainingTimeout);
                                                            // receive shrinks the packet length to the last
                                                            // datagram's size, so the length is restored to the
                                                            // full 4096 bytes before each read.
                                                            reply.setLength(buffer.length);
                                                            socket.receive(reply);
                                                            // Only replies whose source address text equals host
                                                            // are considered, so host has to be in the same
                                                            // textual form that getHostAddress returns.
                                                            if (reply.getAddress().getHostAddress().equals(host)) {
                                                                byte[] data = reply.getData();
                                                                // A datagram that is not valid JSON makes the
                                                                // JSONObject constructor throw JSONException, which
                                                                // leaves the loop and ends the check as a
                                                                // network_error.
                                                                JSONObject replyJson = new JSONObject(new String(data, 0, reply.getLength(), Charsets.UTF_8));
                                                                boolean typeAllowlisted = CollectionsKt.listOf(new String[]{"test-connection-result", "connection-ack", "pong"}).contains(replyJson.optString("type"));
                                                                // A reply counts only when the protocol, an allowed
                                                                // type and the echoed nonce all match; a packet from
                                                                // the right host that fails any of these is skipped
                                                                // like a foreign one.
                                                                if (replyJson.optString("protocol").equals("jarvix-local-v1") && typeAllowlisted && replyJson.optString("nonce").equals(nonce)) {
                                                                    CommandStore.appendCommandHistory(activity, "connection_test", "success", "Paired Windows device is online", "", "paired PC");
                                                                    map = MapsKt.mapOf(new Pair("online", Boolean.TRUE), new Pair("status", "connected"), new Pair("message", "Connected successfully. " + replyJson.optString("name", "Jarvix Windows") + " is online."));
                                                                    break receive;
                                                                }
                                                            }
                                                            break receive;
                                                        }
                                                        // Thrown by hand once the deadline has passed, so
                                                        // the same timeout branch handles this case and a
                                                        // receive that times out.
                                                        throw new SocketTimeoutException();
                                                    }
                                                }
                                                result = map;
                                    } catch (Throwable error) {
                                        // closeFinally closes the socket before the error is
                                        // rethrown; the call after the try does the same on
                                        // success.
                                        CloseableKt.closeFinally(socket, error);
                                        throw error;
                                    }
                                    CloseableKt.closeFinally(socket, null);
                                } catch (SocketTimeoutException timeout) {
                                    CommandStore.appendCommandHistory(activity, "connection_test", "warning", "Windows app did not answer the connection check", "", "paired PC");
                                    result = MapsKt.mapOf(new Pair("online", Boolean.FALSE), new Pair("status", "windows_offline"), new Pair("message", "Windows app is not online or did not respond. Open Jarvix on Windows and keep both devices on the same Wi-Fi."));
                                } catch (Exception failure) {
                                    CommandStore.appendCommandHistory(activity, "connection_test", "error", "Connection check failed: " + failure.getMessage(), "", "paired PC");
                                    String message = failure.getMessage();
                                    // getMessage can be null, in which case a generic hint fills
                                    // the message.
                                    if (message == null) {
                                        message = "check Wi-Fi and the Windows app";
                                    }
                                    result = MapsKt.mapOf(new Pair("online", Boolean.FALSE), new Pair("status", "network_error"), new Pair("message", "Connection failed: " + message + "."));
                                }
                        // Each of the three outcomes reaches the callback as a map with online,
                        // status and message keys.
                        activity.runOnUiThread(new ResultDelivery(callback, result, 1));
                        return;
            }
            // Answers a desktop request with the app inventory.
            default: {
                // Here payload is the requesting desktop's id, which is checked against the pair
                // list together with host.
                String desktopId = (String) payload;
                try {
                    if (!CommandStore.isRemoteEnabled(context) || !CommandStore.isAppInventoryShared(context)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    List pairs = CommandStore.loadPairedDevices(context);
                    if (!pairs.isEmpty()) {
                        Iterator it = pairs.iterator();
                        while (it.hasNext()) {
                            JSONObject device = (JSONObject) it.next();
                            if (device.optString("id").equals(desktopId) && device.optString("host").equals(host)) {
                                JSONObject inventory = PairingProtocol.buildAppInventory(context);
                                // On a match the inventory is sent and run returns, so the error
                                // reply below is not sent.
                                CommandStore.sendCommandResult(context, host, port, deviceId, "success", "App inventory ready on the protected channel", inventory);
                                return;
                            }
                        }
                    }
                    // Both requirement failures and any error from building or sending land in the
                    // catch, so the desktop gets one generic error reply with no inventory
                    // whatever the cause.
                    throw new IllegalArgumentException("Failed requirement.");
                } catch (Exception failure) {
                    CommandStore.sendCommandResult(context, host, port, deviceId, "error", "App sharing unavailable; check pairing and permission to share", null);
                }
                return;
            }
        }
    }
}
