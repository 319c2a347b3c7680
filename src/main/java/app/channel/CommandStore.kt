/*
 * Keeps the phone side of a command channel in shared preferences: per-command results, a command
 * history, paired desktops, pending approvals and file-transfer history, each stored as one JSON
 * string under its own key. Writers load the whole JSON value, change it and write it back, and
 * each of them holds the object's lock so these read-modify-write steps cannot interleave.
 * sendCommandResult records a result first, then writes it to a stream still waiting in
 * CommandListenerService.pendingReplies, or hands it to ResultSender on the command pool. Saving
 * paired devices re-runs the pending-approval prune. It also rings the phone with a looping alarm
 * sound and opens the system alarm and timer screens.
 */
package app.channel

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.provider.AlarmClock
import androidx.core.app.NotificationCompat
import com.meltaro.jarvixmobile.CommandListenerService
import com.meltaro.jarvixmobile.PhoneToolReceiver
import com.meltaro.jarvixmobile.R
import org.json.JSONArray
import org.json.JSONObject

internal object CommandStore {
    /**
     * The one player startRinging holds, or null when nothing rings; read and replaced only under
     * the object's lock.
     */
    private var ringtonePlayer: MediaPlayer? = null

    @Synchronized
    fun getCommandResult(context: CommandListenerService, commandId: String): JSONObject? {
        val root = JSONObject(
            context
                .getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
                .getString("command_results", "{}") ?: "{}",
        )
        return root.optJSONObject(commandId)
    }

    @Synchronized
    fun recordCommandResult(
        context: Context,
        commandId: String,
        status: String,
        message: String,
        extra: JSONObject?,
    ) {
        // Ids must be 1 to 128 characters from the allowed set, and intermediate statuses are
        // never stored, so only final outcomes are kept; for example "cmd:42" with "done" is
        // stored, while "a b" or status "received" returns without a write.
        if (!Regex("[A-Za-z0-9_.:-]{1,128}").matches(commandId) ||
            status in listOf("received", "pending_approval", "waiting_for_approval")
        ) {
            return
        }
        val now = System.currentTimeMillis()
        val root = JSONObject(
            context
                .getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
                .getString("command_results", "{}") ?: "{}",
        )
        // Entries older than 24 hours are dropped, and one without completedAt reads as 0 and is
        // always dropped; keys are copied to a list first so removal does not disturb the live key
        // iterator.
        root.keys().asSequence().toList().forEach { key ->
            val completedAt = root.optJSONObject(key)?.optLong("completedAt") ?: 0L
            if (now - completedAt > 24L * 60L * 60L * 1000L) root.remove(key)
        }
        // Trims before the put, so the map holds at most 500 entries afterwards; the first key in
        // Android's insertion-ordered JSONObject is the earliest stored.
        while (root.length() >= 500) {
            val oldest = root.keys().asSequence().firstOrNull() ?: break
            root.remove(oldest)
        }
        // Extra keys are copied after status, message and completedAt, so an extra named "status"
        // overwrites the status passed in.
        root.put(
            commandId,
            JSONObject(
                mapOf(
                    "status" to status,
                    "message" to message,
                    "completedAt" to now,
                ),
            ).also { result ->
                extra?.keys()?.forEach { key -> result.put(key, extra.opt(key)) }
            },
        )
        // commit writes synchronously, so the call returns only after the preferences write has
        // finished.
        context.getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
            .edit()
            .putString("command_results", root.toString())
            .commit()
    }

    @JvmStatic
    fun sendCommandResult(
        context: Context,
        host: String,
        port: Int,
        commandId: String,
        status: String,
        message: String,
        artifact: JSONObject?,
    ) {
        recordCommandResult(context, commandId, status, message, artifact)
        // An entry here means a request connection is still open and waiting for this command's
        // outcome.
        val waitingStream = CommandListenerService.pendingReplies[commandId]
        if (waitingStream != null) {
            // Artifact keys are copied last and overwrite any same-named protocol field.
            val response = JSONObject(
                mapOf(
                    "protocol" to "jarvix-local-v1",
                    "type" to "command-result",
                    "commandId" to commandId,
                    "status" to status,
                    "message" to message,
                ),
            ).also { result ->
                artifact?.keys()?.forEach { key -> result.put(key, artifact.opt(key)) }
            }
            // Locking the stream keeps this line from interleaving with other writes to it;
            // runCatching swallows write failures, so a closed stream still reaches the countDown
            // below.
            synchronized(waitingStream.stream) {
                runCatching {
                    waitingStream.stream.write(response.toString().toByteArray())
                    // The newline ends the JSON line, which is how the reader tells one reply from
                    // the next.
                    waitingStream.stream.write('\n'.code)
                    waitingStream.stream.flush()
                }
            }
            // Only final statuses release the waiter; after "received" or an approval status it
            // stays blocked for later updates, and the method returns either way without a network
            // send.
            if (status !in listOf("received", "pending_approval", "waiting_for_approval")) {
                waitingStream.ready.countDown()
            }
            return
        }
        // A paired desktop with a stored secret must not get a plain reply.
        val pairedDevices = loadPairedDevices(context)
        // Devices are matched by host alone; the first match whose decrypted secret is non-blank
        // logs a warning and ends the call, while matches without a secret let the plain send go
        // ahead.
        pairedDevices.forEach { device ->
            if (device.optString("host") == host) {
                val deviceId = device.optString("id")
                if (!PairingProtocol.decryptSecret(context, deviceId).isNullOrBlank()) {
                    addCommandHistory(
                        context,
                        "result_reply",
                        "warning",
                        "Secure result channel is no longer open",
                        commandId,
                        "paired PC",
                    )
                    return
                }
            }
        }
        // An out-of-range port drops the send silently, although the result was already recorded
        // above.
        if (port !in 1..65535) return
        // ResultSender runs on the pool, so this call returns without waiting for delivery.
        CommandListenerService.commandPool.execute(ResultSender(commandId, status, message, context, host, port))
    }

    @JvmStatic @JvmName("appendCommandHistory")
    fun addCommandHistory(
        context: Context,
        command: String,
        status: String,
        message: String,
        commandId: String = "",
        source: String = "",
    ) {
        // "stage" carries the same value as "command" in each entry.
        val entry = JSONObject(
            mapOf("command" to command, "stage" to command, "status" to status, "message" to message, "commandId" to commandId, "source" to source),
        )
        // Locks the same monitor the @Synchronized methods use, so history writes cannot
        // interleave with the other stores.
        synchronized(CommandStore) {
            val preferences = context.getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
            val previous = JSONArray(preferences.getString("command_history", "[]"))
            entry.put("timestamp", System.currentTimeMillis())
            val next = JSONArray().put(entry)
            // Newest entry first plus at most 99 older ones: with 100 stored, the new entry and
            // the first 99 are kept and the oldest is lost.
            val retained = minOf(previous.length(), 99)
            for (index in 0 until retained) next.put(previous.get(index))
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the next read in this process sees the entry.
            preferences.edit().putString("command_history", next.toString()).apply()
        }
    }

    @JvmStatic
    fun isRemoteEnabled(context: Context): Boolean {
        // Remote commands count as enabled until the setting is stored.
        return context.getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
            .getBoolean("remoteEnabled", true)
    }

    @JvmStatic
    fun isApprovalRequired(context: Context): Boolean {
        // Approval counts as required until the setting is stored.
        return context.getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
            .getBoolean("requireCommandApproval", true)
    }

    @JvmStatic
    fun isAppInventoryShared(context: Context): Boolean {
        // App inventory sharing stays off until the setting is stored.
        return context.getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
            .getBoolean("shareAppInventory", false)
    }

    @JvmStatic
    fun loadPairedDevices(context: Context): List<JSONObject> {
        val array = JSONArray(
            context
                .getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
                .getString("paired_devices", "[]"),
        )
        return (0 until array.length()).map(array::getJSONObject)
    }

    @Synchronized
    fun savePairedDevices(context: Context, devices: List<Map<*, Any?>>) {
        // Replaces the whole stored list with the given maps.
        val array = JSONArray()
        devices.forEach { device -> array.put(JSONObject(device)) }
        context
            .getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
            .edit()
            .putString("paired_devices", array.toString())
            .commit()
        // Reloading prunes approvals whose pairing no longer matches and cancels their
        // notifications; the returned list is not used.
        loadPendingApprovals(context)
    }

    @JvmStatic
    fun isDevicePaired(context: Context, desktopId: String, host: String): Boolean {
        // Returns false whenever remote commands are off or the id is blank, before the list is
        // read.
        if (!isRemoteEnabled(context) || desktopId.isBlank()) return false
        // Both the id and the host must match the same entry.
        return loadPairedDevices(context).any { candidate ->
            candidate.optString("id") == desktopId && candidate.optString("host") == host
        }
    }

    // Drops approvals that expired, lost their pairing or are no longer allowed.
    @Synchronized
    fun loadPendingApprovals(context: Context): List<JSONObject> {
        val array = JSONArray(
            context
                .getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
                .getString("pending_approvals", "[]"),
        )
        val approvals = (0 until array.length()).map(array::getJSONObject)
        val active = approvals.filter { approval ->
            val now = System.currentTimeMillis()
            // createdAt must be positive, not in the future and under 5 minutes old; one made
            // 4m59s ago stays, one with no createdAt reads 0 and is dropped.
            val isFresh = approval.optLong("createdAt") in 1..now && now - approval.optLong("createdAt") < 5L * 60L * 1000L
            // Also needs remote commands on and a paired entry matching both desktopDeviceId and
            // host, and a sync_phone_data approval further needs app inventory sharing.
            val isActive = isRemoteEnabled(context) && isFresh &&
                loadPairedDevices(context).any { paired ->
                    paired.optString("id") == approval.optString("desktopDeviceId") &&
                        paired.optString("host") == approval.optString("host")
                } &&
                (approval.optString("kind") != "sync_phone_data" || isAppInventoryShared(context))
            if (!isActive) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The notification id is the commandId's hashCode, the same id addPendingApproval
                // cancels for superseded requests.
                manager.cancel(approval.optString("commandId").hashCode())
                false
            } else {
                true
            }
        }
        // Writes back only when at least one approval was dropped.
        if (active.size != approvals.size) {
            context.getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
                .edit()
                .putString("pending_approvals", JSONArray(active).toString())
                .commit()
        }
        return active
    }

    @Synchronized
    fun addPendingApproval(service: CommandListenerService, approval: JSONObject) {
        // Loading first prunes stale approvals, so they neither count toward the limit nor get
        // superseded.
        val approvals = loadPendingApprovals(service)
        val desktopDeviceId = approval.optString("desktopDeviceId")
        // A blank desktopDeviceId throws IllegalArgumentException before anything is stored.
        require(desktopDeviceId.isNotBlank())
        val commandId = approval.optString("commandId")
        val kind = approval.optString("kind")
        // A request replaces older ones of the same kind from the same desktop with a different
        // commandId; for file_offer, name, size and sha256 must also match.
        val supersededApprovals = approvals.filter { candidate ->
            candidate.optString("commandId") != commandId &&
                candidate.optString("kind") == kind &&
                candidate.optString("desktopDeviceId") == desktopDeviceId &&
                (
                    kind != "file_offer" ||
                        (
                            candidate.optString("name") == approval.optString("name") &&
                                candidate.optLong("size") == approval.optLong("size") &&
                                candidate.optString("sha256") == approval.optString("sha256")
                            )
                    )
        }
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        supersededApprovals.forEach { candidate ->
            val supersededId = candidate.optString("commandId")
            val reason = "A newer $kind request replaced this request"
            // Each replaced request gets a final "superseded" result and loses its notification.
            recordCommandResult(service, supersededId, "superseded", reason, null)
            manager.cancel(supersededId.hashCode())
        }
        val compactedApprovals = approvals.filterNot { candidate ->
            supersededApprovals.any { superseded ->
                superseded.optString("commandId") == candidate.optString("commandId")
            }
        }
        // Counted after superseded entries are removed but before an entry with the same commandId
        // is dropped, so resubmitting an id while 20 are pending still throws.
        if (compactedApprovals.size >= 20) {
            throw IllegalArgumentException("Too many pending requests; approve or deny existing requests first")
        }
        // The new approval goes first and any older entry with its commandId is left out, so
        // resubmitting replaces it at the front.
        val next = JSONArray().put(approval)
        compactedApprovals.filter { candidate ->
            candidate.optString("commandId") != approval.optString("commandId")
        }.forEach(next::put)
        service
            .getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
            .edit()
            .putString("pending_approvals", next.toString())
            .commit()
    }

    @Synchronized
    fun loadTransferHistory(context: Context): List<JSONObject> {
        // An unreadable or missing stored value yields an empty list instead of an exception.
        val array = runCatching {
            JSONArray(
                context
                    .getSharedPreferences("jarvix_file_transfers", Context.MODE_PRIVATE)
                    .getString("history", "[]"),
            )
        }.getOrDefault(JSONArray())
        return (0 until array.length())
            .mapNotNull(array::optJSONObject)
    }

    @Synchronized
    fun addTransferHistory(service: CommandListenerService, item: JSONObject) {
        // An existing entry with the same id is removed, the item is put first, and only the 50
        // newest are kept.
        val next = loadTransferHistory(service)
            .filterNot { it.optString("id") == item.optString("id") }
            .toMutableList()
        next.add(0, item)
        val trimmed = JSONArray(next.take(50))
        service.getSharedPreferences("jarvix_file_transfers", Context.MODE_PRIVATE)
            .edit()
            .putString("history", trimmed.toString())
            .commit()
    }

    @Synchronized
    fun updatePairedDeviceHost(context: CommandListenerService, id: String, host: String) {
        val devices = loadPairedDevices(context)
        var changed = false
        // Changes the host on every entry with this id whose host differs.
        devices.forEach { device ->
            if (device.optString("id") == id && device.optString("host") != host) {
                device.put("host", host)
                changed = true
            }
        }
        if (changed) {
            // Saving only on change also prunes pending approvals still bound to the old host,
            // since they no longer match a paired entry.
            savePairedDevices(
                context,
                devices.map { device -> device.keys().asSequence().associateWith { key -> device.opt(key) } },
            )
        }
    }

    @Synchronized
    fun updateTransferState(
        service: CommandListenerService,
        transferId: String,
        status: String,
        artifact: String,
    ) {
        // Passes both fields through updateTransferEntry, which also stamps updatedAt.
        updateTransferEntry(service, transferId) {
            put("status", status)
            put("artifact", artifact)
        }
    }

    @Synchronized
    fun updateTransferEntry(
        service: Context,
        transferId: String,
        update: JSONObject.() -> Any?,
    ) {
        val history = loadTransferHistory(service)
        // An unknown id returns without writing anything.
        val transfer = history.firstOrNull { it.optString("id") == transferId } ?: return
        // The lambda mutates the object inside the loaded list, so writing that list back stores
        // its change.
        transfer.update()
        // Stamped after the lambda, so an update cannot set its own updatedAt.
        transfer.put("updatedAt", System.currentTimeMillis())
        service.getSharedPreferences("jarvix_file_transfers", Context.MODE_PRIVATE)
            .edit()
            .putString("history", JSONArray(history).toString())
            .commit()
    }

    @Synchronized
    fun startRinging(context: Context) {
        // A player that is already playing returns early, without a second notification.
        if (ringtonePlayer?.isPlaying == true) return
        // Falls back to the default ringtone when no alarm sound is set.
        val uri = android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI
            ?: android.provider.Settings.System.DEFAULT_RINGTONE_URI
        // A held player that is not playing is released before a new one takes its place.
        stopRinging(context)
        // The player is assigned only after the apply block finishes, so a failed start leaves
        // ringtonePlayer null and posts no notification.
        ringtonePlayer = MediaPlayer().apply {
            try {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build(),
                )
                setDataSource(context, uri)
                isLooping = true
                // prepare loads the sound synchronously before start.
                prepare()
                start()
            } catch (e: Exception) {
                // A sound that cannot be loaded or prepared releases its player before the error
                // goes on.
                release()
                throw e
            }
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(UiCompat.createFindPhoneChannel())
        // The broadcast request code and the notification id share one fixed number, and
        // stopRinging cancels that id.
        val stopIntent = PendingIntent.getBroadcast(
            context,
            45910,
            Intent(context, PhoneToolReceiver::class.java).setAction("com.meltaro.jarvixmobile.STOP_RING"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, "jarvix_find_phone")
            .setSmallIcon(R.drawable.ic_status_jarvix)
            .setColor(0xFF168BFF.toInt())
            .setContentTitle("Jarvix is ringing your phone")
            .setContentText("Requested from your paired PC")
            .setOngoing(true)
            .setCategory(android.app.Notification.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .addAction(0, "STOP", stopIntent)
            .build()
        manager.notify(45910, notification)
    }

    @Synchronized
    fun stopRinging(context: Context) {
        // Each call is wrapped separately, so release still runs when stop throws on a player that
        // is not playing.
        runCatching { ringtonePlayer?.stop() }
        runCatching { ringtonePlayer?.release() }
        ringtonePlayer = null
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the notification even when no player was held.
        manager.cancel(45910)
    }

    fun setAlarm(context: Context, hour: Int, minute: Int, label: String): Boolean {
        // Returns false for any hour outside 0 to 23 or minute outside 0 to 59.
        if (hour !in 0..23 || minute !in 0..59) return false
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, minute)
            .putExtra(AlarmClock.EXTRA_MESSAGE, label.take(80))
            .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Returns false when no installed app handles the intent, rather than letting
        // startActivity throw.
        if (intent.resolveActivity(context.packageManager) == null) return false
        context.startActivity(intent)
        return true
    }

    fun setTimer(context: Context, seconds: Int, label: String): Boolean {
        // Accepts 1 to 86400 seconds, one full day at most.
        if (seconds !in 1..24 * 60 * 60) return false
        val intent = Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
            .putExtra(AlarmClock.EXTRA_MESSAGE, label.take(80))
            .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) == null) return false
        context.startActivity(intent)
        return true
    }

}
