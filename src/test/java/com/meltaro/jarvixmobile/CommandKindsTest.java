/*
 * End-to-end tests of the commands a paired PC sends. Each test hosts the listener service through
 * AppTestBase, pairs with DesktopStandIn and sends commands over TLS or UDP. It then checks the
 * reply lines and the Android effects Robolectric records: started activities, media key events,
 * notifications and the ringtone MediaPlayer. Where approval is on, the send runs in a background
 * future via later, because its reply comes only after the test approves or denies. That decision
 * is given through the phone channel, a notification action or CommandApprovalActivity. Stored
 * state is read straight from the jarvix_command_config preferences, such as pending_approvals and
 * command_results.
 */
package com.meltaro.jarvixmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.AlarmClock;

import app.channel.CommandResult;
import app.channel.CommandStore;
import app.channel.PairingProtocol;

import desktop.DesktopStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class CommandKindsTest extends AppTestBase {
    static final String LOCAL = "127.0.0.1";

    /**
     * Tests judge each send by its final response line.
     */
    static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    /**
     * Runs work on the common pool so a blocking send can wait while the test thread answers
     * approvals. Checked exceptions are wrapped, so they surface as ExecutionException from get.
     */
    static <T> CompletableFuture<T> later(Callable<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Pops the next recorded startActivity intent, or null when none is left.
     */
    Intent nextActivity() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    List<?> pending() throws Exception {
        return (List<?>) call("getPendingApprovals");
    }

    /** Waits for the one waiting approval and its prompt, and gives its id. */
    String awaitApproval() throws Exception {
        // An empty stored list is "[]", two characters long, so anything longer holds at least one
        // approval. The prompt notification is then awaited separately, before the id is returned.
        await(() -> config.getString("pending_approvals", "[]").length() > 2);
        String id = (String) ((Map<?, ?>) pending().get(0)).get("commandId");
        await(() -> notification(id) != null);
        return id;
    }

    Notification notification(String commandId) {
        // Looks up the notification posted under the command id's hashCode; null if there is none.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(commandId.hashCode());
    }

    @Test
    public void kindsRunAtOnceWithApprovalOff() throws Exception {
        listen(LOCAL, false);
        String[] pairing = pair();
        assertTrue(last(send(pairing, "ring_phone")).contains("\"status\":\"success\""));
        // Reads CommandStore's private static ringtonePlayer field to confirm playback actually
        // started.
        assertTrue(((MediaPlayer) ReflectionHelpers.getStaticField(CommandStore.class, "ringtonePlayer")).isPlaying());
        // Two CommandResults built from equal fields collapse to one HashSet entry, so equals and
        // hashCode compare values.
        assertEquals(1, new HashSet<>(List.of(new CommandResult(null, "Ringing", null), new CommandResult(null, "Ringing", null))).size());
        assertTrue(last(send(pairing, "set_alarm", "hour", 7, "minute", 5)).contains("\"status\":\"success\""));
        assertEquals(7, nextActivity().getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        // Hour 25 is out of range and must yield an error reply rather than a launched intent.
        assertTrue(last(send(pairing, "set_alarm", "hour", 25, "minute", 0)).contains("\"status\":\"error\""));
        assertTrue(last(send(pairing, "set_timer", "seconds", 90)).contains("\"status\":\"success\""));
        assertEquals(90, nextActivity().getIntExtra(AlarmClock.EXTRA_LENGTH, -1));
        assertTrue(last(send(pairing, "media_play")).contains("\"status\":\"success\""));
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Two dispatched media key events are awaited before the second is checked for key code
        // 126.
        await(() -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 2);
        assertEquals(126, shadowOf(audio).getDispatchedMediaKeyEvents().get(1).getKeyCode());
        assertTrue(last(send(pairing, "open_app", "packageName", "com.example.notepad")).contains("\"status\":\"success\""));
        // The launch is awaited instead of being read right after the reply.
        await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        assertEquals("com.example.notepad", nextActivity().getPackage());
        assertTrue(last(send(pairing, "open_app", "packageName", "com.example.missing")).contains("not installed"));
        // Clearing the automation service's static instance makes open_app answer with an
        // Accessibility settings hint instead of launching.
        JarvixAutomationService.instance = null;
        assertTrue(last(send(pairing, "open_app", "packageName", "com.example.notepad")).contains("Accessibility settings"));
    }

    @Test
    public void callFindsOneNumber() throws Exception {
        listen(LOCAL, false);
        String[] pairing = pair();
        // Four contacts, where the queries overlap. A number-like query is dialled as typed. "bob"
        // dials 555-0199 even though two names contain it. "smith" hits the one matching surname.
        contacts.add("Alice Smith", "555-0100").add("Alicia", "555-0111").add("Bob", "555-0199").add("Bobby", "555-0123");
        for (String[] asked : new String[][] {{"+1 555 0000", "+1 555 0000"}, {"bob", "555-0199"}, {"smith", "555-0100"}}) {
            assertTrue(last(send(pairing, "call", "contact", asked[0])).contains("\"status\":\"success\""));
            Intent dial = nextActivity();
            // The dial must be ACTION_CALL with the chosen number as the data URI's
            // scheme-specific part.
            assertEquals(List.of(Intent.ACTION_CALL, asked[1]), List.of(dial.getAction(), dial.getData().getSchemeSpecificPart()));
        }
        assertTrue(last(send(pairing, "call", "contact", "Zed")).contains("No contact matches"));
        // An ambiguous query fails and lists every candidate as name (number), comma separated.
        assertTrue(last(send(pairing, "call", "contact", "ali")).contains("Alice Smith (555-0100), Alicia (555-0111)"));
    }

    @Test
    public void approvalsFromTheChannelTheNotificationAndTheCallReceiver() throws Exception {
        listen(LOCAL, true);
        String[] pairing = pair();
        // With approval on, the send blocks until a decision, so it runs in a future while the
        // test approves through the channel.
        CompletableFuture<List<String>> timer = later(() -> send(pairing, "set_timer", "seconds", 60));
        String id = awaitApproval();
        assertEquals("Set timer", ((Map<?, ?>) pending().get(0)).get("title"));
        Notification prompt = notification(id);
        // Command prompts use the jarvix_commands channel, with Approve as the first action and
        // Deny as the second.
        assertEquals(List.of("jarvix_commands", "Approve", "Deny"), List.of(prompt.getChannelId(), prompt.actions[0].title, prompt.actions[1].title));
        assertEquals(true, call("respondToApproval", "commandId", id, "approve", true));
        assertTrue(last(timer.get(10, TimeUnit.SECONDS)).contains("\"status\":\"success\""));

        CompletableFuture<List<String>> alarm = later(() -> send(pairing, "set_alarm", "hour", 6, "minute", 0));
        // Approves through the notification's first action: its saved intent builds
        // CommandApprovalActivity, then MainActivity is paused and resumed before the reply is
        // awaited.
        Intent approve = shadowOf(notification(awaitApproval()).actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(CommandApprovalActivity.class, approve).create();
        controller.pause().resume();
        assertTrue(last(alarm.get(10, TimeUnit.SECONDS)).contains("\"status\":\"success\""));

        CompletableFuture<List<String>> denied = later(() -> send(pairing, "ring_phone"));
        // A denial through the channel still returns true and makes the blocked send reply with
        // status denied.
        assertEquals(true, call("respondToApproval", "commandId", awaitApproval(), "approve", false));
        assertTrue(last(denied.get(10, TimeUnit.SECONDS)).contains("\"status\":\"denied\""));
        // An unknown id answers false rather than an error.
        assertEquals(false, call("respondToApproval", "commandId", "unknown", "approve", true));

        // Command approval is off here but call approval is still on from listen, so a call still
        // prompts. It does so on the separate jarvix_call_approvals channel, and sending that
        // prompt's approve action completes the dial.
        config.edit().putBoolean("requireCommandApproval", false).commit();
        CompletableFuture<List<String>> dial = later(() -> send(pairing, "call", "contact", "555-0100"));
        Notification callPrompt = notification(awaitApproval());
        assertEquals("jarvix_call_approvals", callPrompt.getChannelId());
        callPrompt.actions[0].actionIntent.send();
        await(dial::isDone);
        assertTrue(last(dial.get()).contains("\"status\":\"success\""));
        boolean called = false;
        // Drains every started activity, since any of them may be the ACTION_CALL.
        for (Intent next; (next = nextActivity()) != null; ) called |= Intent.ACTION_CALL.equals(next.getAction());
        assertTrue(called);
    }

    @Test
    public void approvalQueueSupersedesLimitsAndExpires() throws Exception {
        listen(LOCAL, true);
        List<String> ids = new java.util.ArrayList<>();
        // Sends 22 commands over UDP, each 1 s apart on the shadow clock: two set_timer, then
        // twenty file_offer. Each send waits until the command has either a stored result or a
        // pending entry.
        for (int i = 0; i < 22; i++) {
            Map<String, Object> command = i < 2 ? command("set_timer", "seconds", 60) : command("file_offer", "name", "f" + i, "size", i, "sha256", "00");
            ids.add((String) command.get("commandId"));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            DesktopStandIn.udp(LOCAL, command);
            await(() -> config.getString("command_results", "").contains((String) command.get("commandId")) || config.getString("pending_approvals", "").contains((String) command.get("commandId")));
        }
        // The first timer ends superseded. Of the remaining 21 commands, 20 stay pending (one
        // timer and 19 offers), and the 22nd is refused as over the limit.
        assertEquals("superseded", new JSONObject(config.getString("command_results", "")).getJSONObject(ids.get(0)).getString("status"));
        assertEquals(20, pending().size());
        assertEquals("Too many pending requests; approve or deny existing requests first",
                new JSONObject(config.getString("command_results", "")).getJSONObject(ids.get(21)).getString("message"));
        JSONArray approvals = new JSONArray(config.getString("pending_approvals", ""));
        // Backdating the first pending entry by 5 minutes makes it expire: the list drops to 19,
        // and responding to it returns false.
        approvals.getJSONObject(0).put("createdAt", System.currentTimeMillis() - 5 * 60 * 1000);
        config.edit().putString("pending_approvals", approvals.toString()).commit();
        assertEquals(19, pending().size());
        assertEquals(false, call("respondToApproval", "commandId", approvals.getJSONObject(0).getString("commandId"), "approve", true));
    }

    @Test
    public void appsAreSharedOnlyWhenAllowed() throws Exception {
        listen(LOCAL, false);
        String[] pairing = pair();
        // Until shareAppInventory is set, sync_phone_data reports app sharing as unavailable.
        assertTrue(last(send(pairing, "sync_phone_data")).contains("App sharing unavailable"));
        call("setSetting", "key", "shareAppInventory", "value", true);
        String apps = "[{\"name\":\"camera\",\"packageName\":\"com.example.camera\"},{\"name\":\"Notepad\",\"packageName\":\"com.example.notepad\"}]";
        // JSON-escaped slashes are undone before the apps array is compared as text.
        assertTrue(last(send(pairing, "sync_phone_data")).replace("\\/", "/").contains("\"apps\":" + apps));
        // A listener on port 45991 collects one message; the 300 ms sleep gives it time to bind
        // before scanAndSendApps connects.
        CompletableFuture<List<String>> pc = later(() -> DesktopStandIn.listen(45991, 1));
        Thread.sleep(300);
        Map<?, ?> answer = (Map<?, ?>) call("scanAndSendApps", "host", LOCAL, "port", 45991, "desktopDeviceId", PC);
        assertEquals(List.of(true, 2), List.of(answer.get("sent"), answer.get("count")));
        JSONObject inventory = new JSONObject(pc.get(10, TimeUnit.SECONDS).get(0));
        assertEquals("app-inventory", inventory.getString("type"));
        // The pushed inventory must verify against the pairing secret in pairing[0].
        assertTrue(PairingProtocol.hasValidSignature(inventory, pairing[0]));
        assertEquals(2, ((List<?>) call("getInstalledApps")).size());
        // A blank host is refused with a BAD_DEVICE error.
        assertTrue(call("scanAndSendApps", "host", " ", "desktopDeviceId", PC).toString().startsWith("error BAD_DEVICE"));
    }

    @Test
    public void offeredFilesArriveIntactOrNotAtAll() throws Exception {
        listen(LOCAL, false);
        String[] pairing = pair();
        byte[] bytes = new byte[100_000];
        // A seeded Random makes the 100,000 bytes the same every run; the saved file must match
        // them byte for byte.
        new Random(7).nextBytes(bytes);
        Path file = Files.createTempDirectory("pc").resolve("notes.bin");
        Files.write(file, bytes);
        assertTrue(last(DesktopStandIn.sendFile(LOCAL, pairing[1], PC, pairing[0], file)).contains("Saved to"));
        Map<?, ?> saved = (Map<?, ?>) ((List<?>) call("getFileTransfers")).get(0);
        // size and received come back as longs, hence the 100_000L values.
        assertEquals(List.of("notes.bin", "complete", 100_000L, 100_000L), List.of(saved.get("name"), saved.get("status"), saved.get("size"), saved.get("received")));
        assertArrayEquals(bytes, Files.readAllBytes(Path.of((String) saved.get("savedLocation"))));

        // Offers 3 bytes with the hash "00", then pulls transferId out of the reply text with a
        // regex.
        String offer = (String) send(pairing, "file_offer", "name", "bad.bin", "size", 3, "sha256", "00").toString().replaceAll(".*\"transferId\":\"([^\"]+)\".*", "$1");
        // The 3 bytes sent cannot match that hash, so the transfer errors, is listed as failed,
        // and its file is removed from savedLocation.
        assertTrue(last(data(pairing, offer)).contains("\"status\":\"error\""));
        Map<?, ?> failed = (Map<?, ?>) ((List<?>) call("getFileTransfers")).get(0);
        assertEquals("failed", failed.get("status"));
        assertFalse(Files.exists(Path.of((String) failed.get("savedLocation"))));

        config.edit().putBoolean("requireCommandApproval", true).commit();
        // A denied offer's command id is then used as the transfer id: data sent for it is
        // answered with "not accepted", and the transfer is listed as denied.
        CompletableFuture<List<String>> refused = later(() -> send(pairing, "file_offer", "name", "x.bin", "size", 3, "sha256", "00"));
        String id = awaitApproval();
        call("respondToApproval", "commandId", id, "approve", false);
        refused.get(10, TimeUnit.SECONDS);
        assertTrue(last(data(pairing, id)).contains("not accepted"));
        assertEquals("denied", ((Map<?, ?>) ((List<?>) call("getFileTransfers")).get(0)).get("status"));
    }

    /**
     * Sends a signed file-data message for the given transfer with a fresh commandId, followed
     * over TLS by the three-byte body 1, 2, 3.
     */
    List<String> data(String[] pairing, String transferId) throws Exception {
        Map<String, Object> data = new TreeMap<>(Map.of("protocol", "jarvix-local-v1", "type", "file-data", "commandId", UUID.randomUUID().toString(),
                "transferId", transferId, "desktopDeviceId", PC));
        Path body = Files.createTempFile("body", ".bin");
        Files.write(body, new byte[] {1, 2, 3});
        return DesktopStandIn.exchange(LOCAL, pairing[1], DesktopStandIn.signed(data, pairing[0]), body);
    }
}
