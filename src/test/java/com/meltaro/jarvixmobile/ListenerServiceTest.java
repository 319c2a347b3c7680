/*
 * Drives the command listener over loopback sockets, with DesktopStandIn playing the desktop. It
 * uses UDP datagrams on port 45893, a TLS port 45895 for pairing and signed commands, and UDP
 * replies to a port the desktop names. Each test starts the listener through the base class, then
 * checks the reply lines or the history from getHistory. Secure pairing needs prepareSecurePairing
 * first. That call stores a pending nonce with an expiry in the jarvix_secure_pairing_v1
 * preferences and returns the certificate fingerprint the desktop pins.
 */
package com.meltaro.jarvixmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import app.channel.PairingProtocol;

import desktop.DesktopStandIn;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class ListenerServiceTest extends AppTestBase {
    static final String LOCAL = "127.0.0.1";

    /**
     * A refusal is exactly one reply line whose JSON has status error. An accepted command gives
     * two lines (received, then the result), so the size check also catches a command that was
     * partly accepted. The line doubles as the failure message, so a failing run shows what came
     * back.
     */
    static void assertRefused(List<String> lines) {
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("\"status\":\"error\""));
    }

    @Test
    public void serviceRunsInTheForegroundOnBothPorts() throws Exception {
        listen(LOCAL, true);
        assertEquals("jarvix_commands", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // Binding the UDP command port a second time must fail while the service holds it, which
        // shows the listener is bound without reaching into the service.
        assertThrows(BindException.class, () -> new DatagramSocket(45893));
        stop();
        service = null;
    }

    @Test
    public void prepareSecurePairingPinsTheServedCertificate() throws Exception {
        // The answer carries the TLS port and the certificateSha256 that the desktop must pin.
        Map<?, ?> answer = (Map<?, ?>) call("prepareSecurePairing", "desktopDeviceId", PC, "nonce", "n0nce");
        assertEquals(45895, answer.get("port"));
        host();
        // With the right fingerprint the exchange completes, while the pin "00" fails the
        // handshake, so the desktop checks the served certificate against the pin.
        DesktopStandIn.exchange(LOCAL, (String) answer.get("certificateSha256"), "{}", null);
        assertThrows(SSLHandshakeException.class, () -> DesktopStandIn.exchange(LOCAL, "00", "{}", null));
        // A blank nonce is rejected with SECURE_PAIRING_FAILED instead of preparing a session.
        assertTrue(call("prepareSecurePairing", "desktopDeviceId", PC, "nonce", " ").toString().startsWith("error SECURE_PAIRING_FAILED"));
    }

    @Test
    public void pairingKeepsTheSecretOnlyForTheLiveNonce() throws Exception {
        listen(LOCAL, true);
        SharedPreferences secure = activity.getSharedPreferences("jarvix_secure_pairing_v1", Context.MODE_PRIVATE);
        String pin = (String) ((Map<?, ?>) call("prepareSecurePairing", "desktopDeviceId", PC, "nonce", "n0nce")).get("certificateSha256");
        // A nonce that differs from the prepared one is refused.
        assertRefused(DesktopStandIn.pair(LOCAL, PC, "wrong", "s3cret", pin));
        // Moving pending_expires one millisecond into the past expires the still-correct nonce, so
        // this attempt is refused and nothing is stored for PC.
        secure.edit().putLong("pending_expires", System.currentTimeMillis() - 1).commit();
        assertRefused(DesktopStandIn.pair(LOCAL, PC, "n0nce", "s3cret", pin));
        assertFalse(secure.contains(secretKey(PC)));
        // A fresh prepare makes the nonce live again. The earlier pin still works, so the served
        // certificate stays the same across prepare calls.
        call("prepareSecurePairing", "desktopDeviceId", PC, "nonce", "n0nce");
        assertTrue(DesktopStandIn.pair(LOCAL, PC, "n0nce", "s3cret", pin).get(0).contains("\"status\":\"success\""));
        // The stored value does not contain the secret in plain text, yet decryptSecret gives it
        // back, so the secret is kept encrypted.
        assertFalse(secure.getString(secretKey(PC), "").contains("s3cret"));
        assertEquals("s3cret", PairingProtocol.decryptSecret(activity, PC));
    }

    @Test
    public void signedCommandIsAnsweredOnItsConnection() throws Exception {
        listen(LOCAL, false);
        // A signed command from the paired PC gets a received line and then its result on the same
        // TLS connection.
        List<String> lines = send(pair(), "set_timer", "seconds", 60);
        assertTrue(lines.get(0).contains("\"status\":\"received\"") && lines.get(1).contains("\"status\":\"success\""));
        // The newest history entry shows the stored result folded into the command message: "Set
        // timer: Timer set".
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) call("getHistory")).get(0);
        assertEquals(List.of("execution_result", "success", "Set timer: Timer set"), List.of(entry.get("stage"), entry.get("status"), entry.get("message")));
    }

    @Test
    public void unsignedPlainUnpairedOrDisabledCommandsAreRefused() throws Exception {
        listen(LOCAL, false);
        String[] pairing = pair();
        // With the signing value dropped (null) or replaced ("other"), the same command is
        // refused.
        assertRefused(send(new String[] {null, pairing[1]}, "set_timer", "seconds", 60));
        assertRefused(send(new String[] {"other", pairing[1]}, "set_timer", "seconds", 60));
        // A plain UDP command gets no reply here, so its refusal can only be seen in the history.
        DesktopStandIn.udp(LOCAL, command("set_timer", "seconds", 60));
        await(() -> history().contains("Refused a plain request"));
        // pc-2 is now paired at another host. An unsigned command claiming pc-2, and one from the
        // unknown pc-9, are both refused.
        call("syncPairedDevices", "devices", List.of(Map.of("id", PC, "host", LOCAL), Map.of("id", "pc-2", "host", "10.9.9.9")));
        assertRefused(DesktopStandIn.send(LOCAL, pairing[1], DesktopStandIn.command("pc-2", "set_timer", new String[] {"seconds=60"}, 0), null));
        assertRefused(DesktopStandIn.send(LOCAL, pairing[1], DesktopStandIn.command("pc-9", "set_timer", new String[] {"seconds=60"}, 0), null));
        // With remoteEnabled off, even a correctly signed command is refused. None of these
        // attempts started an activity.
        config.edit().putBoolean("remoteEnabled", false).commit();
        assertRefused(send(pairing, "set_timer", "seconds", 60));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void plainPcGetsItsResultByUdp() throws Exception {
        listen(LOCAL, false);
        // The desktop side listens on 45990 for two datagrams. The sleep lets its socket bind
        // before the command is sent.
        CompletableFuture<List<String>> pc = CompletableFuture.supplyAsync(() -> {
            try {
                return DesktopStandIn.listen(45990, 2);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(300);
        // replyPort tells the phone where to send the received datagram and the result datagram
        // for a plain command.
        DesktopStandIn.udp(LOCAL, command("set_timer", "seconds", 60, "replyPort", 45990));
        List<String> replies = pc.get(20, TimeUnit.SECONDS);
        assertTrue(replies.get(0).contains("received") && replies.get(1).contains("\"status\":\"success\""));
        await(() -> history().contains("\"status\":\"reply_sent\""));
    }

    @Test
    public void repeatedCommandIdResendsTheStoredResult() throws Exception {
        listen(LOCAL, false);
        String[] pairing = pair();
        Map<String, Object> timer = command("set_timer", "seconds", 60);
        // The first send of this command id gives two lines and starts the timer activity once.
        assertEquals(2, DesktopStandIn.send(LOCAL, pairing[1], timer, pairing[0]).size());
        // Resending the same map, and so the same command id, gives one line carrying the stored
        // result. No second activity starts: after one dequeue the queue is empty.
        List<String> again = DesktopStandIn.send(LOCAL, pairing[1], timer, pairing[0]);
        assertTrue(again.size() == 1 && again.get(0).contains("Timer set"));
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity() != null);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signedCommandFromANewAddressMovesThePairing() throws Exception {
        listen("10.1.1.1", false);
        assertTrue(send(pair(), "set_timer", "seconds", 60).get(1).contains("\"status\":\"success\""));
        assertTrue(config.getString("paired_devices", "").contains("\"host\":\"127.0.0.1\""));
    }

    @Test
    public void malformedAndFloodingDatagramsAreDropped() throws Exception {
        listen(LOCAL, false);
        byte[] junk = "not json".getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            // All 25 junk datagrams go out at once.
            for (int i = 0; i < 25; i++) socket.send(new DatagramPacket(junk, junk.length, InetAddress.getByName(LOCAL), 45893));
        }
        // Only 20 are logged as malformed, and the count is still 20 after another 300 ms, so the
        // rest were dropped.
        await(() -> count(history(), "Rejected a malformed request") == 20);
        Thread.sleep(300);
        assertEquals(20, count(history(), "Rejected a malformed request"));
        // Once the shadow clock has moved on one second, a valid datagram is handled again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        DesktopStandIn.udp(LOCAL, command("set_timer", "seconds", 60));
        await(() -> history().contains("Set timer: received"));
    }

    @Test
    public void brokenHandshakeIsLoggedAndListeningGoesOn() throws Exception {
        listen(LOCAL, false);
        // A plain-text line on the TLS port cannot complete a handshake. The read blocks until the
        // server answers or closes.
        try (Socket raw = new Socket(LOCAL, 45895)) {
            raw.getOutputStream().write("hello\n".getBytes());
            raw.getInputStream().read();
        }
        // The failure is logged at stage tls_handshake, and the next paired command still
        // succeeds, so one bad client does not stop the listener.
        await(() -> history().contains("\"stage\":\"tls_handshake\",\"status\":\"error\""));
        assertTrue(send(pair(), "set_timer", "seconds", 60).get(1).contains("\"status\":\"success\""));
    }

    @Test
    public void unpairedPcLosesItsSecretAndIsRefused() throws Exception {
        listen(LOCAL, false);
        String[] pairing = pair();
        // A sync list without PC removes its secret, after which its signed commands are refused.
        call("syncPairedDevices", "devices", List.of(Map.of("id", "pc-2", "host", LOCAL)));
        assertNull(PairingProtocol.decryptSecret(activity, PC));
        assertRefused(send(pairing, "set_timer", "seconds", 60));
    }
}
