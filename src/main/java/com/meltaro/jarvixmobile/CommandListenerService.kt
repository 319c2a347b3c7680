/*
 * Runs a sticky foreground service with one UDP and one TLS listener thread. Commands from either
 * transport pass through handlePacket. There the sender is checked against its pairing, and
 * against TLS and an HMAC signature when the PC holds a secret; repeated command IDs are answered
 * from stored results. Accepted commands are acknowledged and then either parked as approvals with
 * a notification or run at once by runCommand. A file offer becomes a transfer entry that
 * runCommand marks accepted, after which a separate file-data connection streams the bytes into
 * receiveFile.
 */
package com.meltaro.jarvixmobile

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.channel.ActiveRequests
import app.channel.CommandResult
import app.channel.CommandStore
import app.channel.FoundNumber
import app.channel.LaunchCheck
import app.channel.LaunchTask
import app.channel.ListenerTask
import app.channel.MediaKeyTask
import app.channel.OutputChannel
import app.channel.PairingProtocol
import app.channel.ReceivingUpdate
import app.channel.StatusUpdate
import app.channel.SyncTask
import app.channel.UiCompat
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import org.json.JSONObject

/**
 * Foreground service that listens for the paired PC: commands over UDP 45893 and over TLS 45895,
 * where pairing and file data arrive too.
 */
class CommandListenerService : Service() {
    @JvmField val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Set first in onDestroy and volatile, so other threads see the change without locking.
     */
    @Volatile @JvmField var stopped = false
    /**
     * These sockets are closed in onDestroy, which ends calls blocked on them.
     */
    @JvmField var udpSocket: DatagramSocket? = null
    @JvmField var tlsServerSocket: ServerSocket? = null
    @JvmField var rateWindowStart = 0L
    @JvmField var packetsInWindow = 0
    /**
     * onStartCommand runs on every start request; this keeps the listener threads to one pair per
     * service instance.
     */
    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(UiCompat.createCommandsChannel())
        // The channel is created first, because a notification posted to a missing channel is not
        // shown; foreground status keeps the listeners running in the background.
        startForeground(
            45900,
            NotificationCompat.Builder(this, "jarvix_commands")
                .setSmallIcon(R.drawable.ic_status_jarvix)
                .setContentTitle("Jarvix is listening for your PC")
                .setContentText("Paired PCs can send commands to this phone")
                .setOngoing(true)
                .build(),
        )
        if (!listening) {
            listening = true
            Thread(ListenerTask(this, 0), "jarvix-udp").start()
            Thread(ListenerTask(this, 1), "jarvix-tls").start()
        }
        // Asks the system to recreate the service, and so the listeners, after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        stopped = true
        runCatching { udpSocket?.close() }
        runCatching { tlsServerSocket?.close() }
        executor.shutdownNow()
        super.onDestroy()
    }

    fun appendCommandHistory(command: String, status: String, message: String) =
        CommandStore.addCommandHistory(this, command, status, message)

    /** One TLS client: its first line is a pair request, file data or a command. */
    fun handleConnection(socket: Socket) {
        // use closes the socket however handling ends, including on the exceptions thrown below.
        socket.use {
            socket.soTimeout = 30_000
            (socket as SSLSocket).startHandshake()
            val input = BufferedInputStream(socket.getInputStream())
            val line = ByteArrayOutputStream()
            // Reads one byte at a time up to the newline, so nothing after the request line is
            // consumed: for file-data the next byte is the file's first, which receiveFile reads
            // from this same stream.
            while (true) {
                val next = input.read()
                if (next < 0 || next == '\n'.code) break
                // A line over 8192 bytes throws before any JSON is parsed.
                require(line.size() < 8192) { "Request line too long" }
                line.write(next)
            }
            val bytes = line.toByteArray()
            val request = JSONObject(String(bytes, Charsets.UTF_8))
            val commandId = request.optString("commandId")
            val host = socket.inetAddress.hostAddress ?: ""
            val channel = OutputChannel(BufferedOutputStream(socket.getOutputStream()))
            // The reply channel is registered under the command ID while the connection lives;
            // remove(key, value) drops only this channel, so a later connection reusing the ID
            // keeps its own.
            pendingReplies[commandId] = channel
            try {
                when (request.optString("type")) {
                    "pair" -> PairingProtocol.completePairing(this, request).let {
                        CommandStore.sendCommandResult(this, host, 0, commandId, it.status, it.message, it.data)
                    }
                    "file-data" -> receiveFile(request, input, host)
                    else -> {
                        // Wrapping the bytes as a packet gives TLS commands the same checks as
                        // UDP, with secure set. The wait holds the connection open until ready is
                        // released or five minutes pass.
                        handlePacket(DatagramPacket(bytes, bytes.size, socket.inetAddress, socket.port), true)
                        channel.ready.await(5, TimeUnit.MINUTES)
                    }
                }
            } finally {
                pendingReplies.remove(commandId, channel)
            }
        }
    }

    /** Why a request may not run, or null when it comes from a paired PC in the form its pairing requires. */
    private fun refusal(request: JSONObject, host: String, secure: Boolean): String? {
        // A PC with a sealed secret must use TLS and a valid signature, and its host is refreshed
        // before the pairing check, so a changed address still passes. A PC without a secret is
        // judged by isDevicePaired alone.
        val desktopId = request.optString("desktopDeviceId")
        val secret = PairingProtocol.decryptSecret(this, desktopId)
        if (!secret.isNullOrBlank()) {
            if (!secure) return "Refused a plain request from a PC paired for protected commands"
            if (!PairingProtocol.hasValidSignature(request, secret)) return "Refused a request with a missing or wrong signature"
            CommandStore.updatePairedDeviceHost(this, desktopId, host)
        }
        return if (CommandStore.isDevicePaired(this, desktopId, host)) null else "Refused a request from an unpaired device"
    }

    fun handlePacket(packet: DatagramPacket, secure: Boolean) {
        // Offset and length bound the text because a packet's buffer may be longer than its data.
        val request = JSONObject(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
        require(request.optString("protocol") == "jarvix-local-v1" && request.optString("type") == "command") { "Not a command" }
        val host = packet.address.hostAddress ?: ""
        val port = request.optInt("replyPort", 45892)
        val commandId = request.optString("commandId")
        val desktopId = request.optString("desktopDeviceId")
        val refused = refusal(request, host, secure)
        if (refused != null) {
            CommandStore.addCommandHistory(this, "command", "error", refused, commandId, host)
            // Refusals are always logged but answered only over TLS; a refused UDP sender hears
            // nothing.
            if (secure) CommandStore.sendCommandResult(this, host, port, commandId, "error", refused, null)
            return
        }
        // A repeated command ID never runs twice; its stored result, if any, is resent so a
        // retransmitted request still gets an answer.
        if (!ActiveRequests.pendingIds.add(commandId)) {
            CommandStore.getCommandResult(this, commandId)?.let {
                CommandStore.sendCommandResult(this, host, port, commandId, it.optString("status"), it.optString("message"), it)
            }
            return
        }
        val kind = request.optString("kind")
        var title = request.optString("title").ifBlank { TITLES[kind] ?: kind }
        CommandStore.addCommandHistory(this, "execution_result", "received", "$title: received", commandId, host)
        // Acknowledged before any work or approval wait.
        CommandStore.sendCommandResult(this, host, port, commandId, "received", "$title: received", null)
        if (kind == "call") {
            // The contact is resolved before approval, so the approver sees the number; a
            // non-FoundNumber is the explanatory String, sent as the error.
            val found = PairingProtocol.findContactNumber(this, request.optString("contact"))
            if (found !is FoundNumber) {
                CommandStore.sendCommandResult(this, host, port, commandId, "error", found.toString(), null)
                return
            }
            // Stored on the request so the approval copy and runCommand dial this number.
            request.put("number", found.number)
            title = "Call ${request.optString("contact")} (${found.number})"
        }
        if (kind == "file_offer") {
            val name = request.optString("name")
            val sender = CommandStore.loadPairedDevices(this).firstOrNull { it.optString("id") == desktopId }
                ?.optString("name")?.ifBlank { null } ?: host
            val now = System.currentTimeMillis()
            CommandStore.addTransferHistory(
                this,
                JSONObject().put("id", commandId).put("name", name).put("size", request.optLong("size")).put("received", 0)
                    .put("sender", sender).put("status", "offered").put("message", "Waiting for approval")
                    .put("startedAt", now).put("updatedAt", now)
                    .put("savedLocation", File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name.substringAfterLast('/').substringAfterLast('\\')).path)
                    .put("desktopDeviceId", desktopId).put("sha256", request.optString("sha256")),
            )
        }
        // Copied through toString, so the request is untouched; resolveApproval later reads host
        // and port from this copy.
        val approval = JSONObject(request.toString()).apply {
            remove("signature")
            put("title", title)
            put("host", host)
            put("port", port)
            put("createdAt", System.currentTimeMillis())
        }
        val approvalNeeded = if (kind == "call") {
            // Calls follow their own setting, which defaults to requiring approval.
            getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE).getBoolean("requireCallApproval", true)
        } else {
            CommandStore.isApprovalRequired(this)
        }
        if (approvalNeeded) {
            try {
                CommandStore.addPendingApproval(this, approval)
            } catch (e: IllegalArgumentException) {
                CommandStore.sendCommandResult(this, host, port, commandId, "error", e.message ?: "Request refused", null)
                return
            }
            notifyApproval(approval)
            CommandStore.sendCommandResult(this, host, port, commandId, "pending_approval", "$title: waiting for approval on the phone", null)
            return
        }
        // A null result means the task replies itself.
        runCommand(this, this, approval, host, port)?.let {
            CommandStore.sendCommandResult(this, host, port, commandId, it.status, it.message, it.data)
        }
    }

    private fun notifyApproval(approval: JSONObject) {
        val manager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val commandId = approval.optString("commandId")
        val call = approval.optString("kind") == "call"
        val channel = if (call) {
            UiCompat.createCallApprovalChannel().also {
                UiCompat.enableChannelVibration(it)
                UiCompat.setChannelDescription(it)
            }
        } else {
            UiCompat.createCommandsChannel()
        }
        manager.createNotificationChannel(channel)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        fun answer(approve: Boolean): PendingIntent {
            // Approve gets an odd and deny an even code, so they stay separate PendingIntents;
            // intents differing only in extras would otherwise merge. A hashCode of 7 gives 15 and
            // 14, and overflow keeps the parity.
            val requestCode = commandId.hashCode() * 2 + if (approve) 1 else 0
            return if (call) {
                val action = if (approve) "com.meltaro.jarvixmobile.APPROVE_CALL" else "com.meltaro.jarvixmobile.DENY_CALL"
                PendingIntent.getBroadcast(this, requestCode, Intent(this, CommandApprovalReceiver::class.java).setAction(action).putExtra("commandId", commandId), flags)
            } else {
                // Other approvals open an activity, which needs NEW_TASK when started from a
                // service.
                val intent = Intent(this, CommandApprovalActivity::class.java).putExtra("commandId", commandId)
                    .putExtra("approve", approve).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                PendingIntent.getActivity(this, requestCode, intent, flags)
            }
        }
        val notification = NotificationCompat.Builder(this, channel.id)
            .setSmallIcon(R.drawable.ic_status_jarvix)
            .setContentTitle("Approve: ${approval.optString("title")}?")
            .setContentText("Requested from your paired PC")
            .setCategory(if (call) Notification.CATEGORY_CALL else Notification.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .addAction(0, "Approve", answer(true))
            .addAction(0, "Deny", answer(false))
            .build()
        // Same ID that resolveApproval cancels.
        manager.notify(commandId.hashCode(), notification)
    }

    /** Reads exactly the offered size after the file-data line and keeps it only when its SHA-256 matches. */
    private fun receiveFile(request: JSONObject, input: InputStream, host: String) {
        val commandId = request.optString("commandId")
        val transferId = request.optString("transferId")
        val transfer = CommandStore.loadTransferHistory(this).firstOrNull { it.optString("id") == transferId }
        // The transfer must exist, be accepted and belong to the requesting desktop; the later
        // null test on transfer lets the compiler treat it as non-null.
        val refused = refusal(request, host, true) ?: when {
            transfer == null || transfer.optString("status") != "accepted" -> "This transfer was not accepted"
            transfer.optString("desktopDeviceId") != request.optString("desktopDeviceId") -> "This transfer belongs to another PC"
            else -> null
        }
        if (refused != null || transfer == null) {
            CommandStore.addCommandHistory(this, "file_transfer", "error", refused ?: "", commandId, host)
            CommandStore.sendCommandResult(this, host, 0, commandId, "error", refused ?: "", null)
            return
        }
        val file = File(transfer.optString("savedLocation"))
        val size = transfer.optLong("size")
        val digest = MessageDigest.getInstance("SHA-256")
        var received = 0L
        var reported = 0L
        // An existing file at that path is overwritten.
        file.parentFile?.mkdirs()
        file.outputStream().use { output ->
            val buffer = ByteArray(8192)
            while (received < size) {
                // Never reads past the offered size; an early EOF ends the loop short.
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), size - received).toInt())
                if (read < 0) break
                output.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                received += read
                // Progress is stored at most once per 64 KiB: with 8192-byte reads, at 65,536,
                // 131,072 and so on.
                if (received - reported >= 64 * 1024) {
                    reported = received
                    CommandStore.updateTransferEntry(this, transferId, ReceivingUpdate(received))
                }
            }
        }
        val sha256 = PairingProtocol.hex(digest.digest())
        // Both the full size and the hash must match; a zero-size offer yields an empty file
        // checked against the empty-input hash.
        if (received == size && sha256 == transfer.optString("sha256").lowercase()) {
            CommandStore.updateTransferState(this, transferId, "complete", Uri.fromFile(file).toString())
            CommandStore.updateTransferEntry(this, transferId, StatusUpdate("complete", "Saved to ${file.path}"))
            CommandStore.sendCommandResult(this, host, 0, commandId, "success", "Saved to ${file.path}", null)
        } else {
            // A short or mismatched file is deleted rather than kept.
            file.delete()
            CommandStore.updateTransferEntry(this, transferId, StatusUpdate("failed", "The file did not arrive intact"))
            CommandStore.sendCommandResult(this, host, 0, commandId, "error", "The file did not arrive intact", null)
        }
    }

    companion object {
        /**
         * One worker and an unbounded queue, so tasks run one at a time in submission order.
         */
        @JvmField val commandPool = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
        /**
         * Shared by every connection thread, hence concurrent.
         */
        @JvmField val pendingReplies = ConcurrentHashMap<String, OutputChannel>()

        private val TITLES = mapOf(
            "ring_phone" to "Ring phone",
            "set_alarm" to "Set alarm",
            "set_timer" to "Set timer",
            "media_play" to "Play media",
            "open_app" to "Open app",
            "call" to "Call",
            "sync_phone_data" to "Share apps",
            "file_offer" to "Receive file",
        )

        /**
         * Carries out one command. Without a service it runs after approval, from the approving
         * context. Null when a task sends the result itself.
         */
        @JvmStatic
        fun runCommand(context: Context, service: CommandListenerService?, request: JSONObject, host: String, port: Int): CommandResult? {
            val commandId = request.optString("commandId")
            val desktopId = request.optString("desktopDeviceId")
            // The label falls back to the title.
            val label = request.optString("label", request.optString("title"))
            fun outcome(done: Boolean, success: String, failure: String) =
                if (done) CommandResult("success", success, null) else CommandResult("error", failure, null)
            // Any exception, such as a SecurityException when calling is not permitted, becomes an
            // error result.
            return try {
                when (request.optString("kind")) {
                    "ring_phone" -> {
                        CommandStore.startRinging(context)
                        CommandResult("success", "Ringing", null)
                    }
                    "set_alarm" -> outcome(
                        CommandStore.setAlarm(context, request.optInt("hour", -1), request.optInt("minute", -1), label),
                        "Alarm set", "Could not set the alarm",
                    )
                    "set_timer" -> outcome(
                        CommandStore.setTimer(context, request.optInt("seconds", -1), label),
                        "Timer set", "Could not set the timer",
                    )
                    "media_play" -> {
                        // From the service, the service-based task; after approval, the
                        // request-based one.
                        commandPool.execute(if (service != null) MediaKeyTask(service, desktopId, host, 0) else MediaKeyTask(context, request, host))
                        CommandResult("success", "Play sent", null)
                    }
                    "open_app" -> {
                        val intent = context.packageManager.getLaunchIntentForPackage(request.optString("packageName"))
                            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            ?: return CommandResult("error", "That app is not installed", null)
                        // After approval the approving context starts the app directly. From the
                        // service, launching goes through the accessibility service on the main
                        // thread and fails with a hint when that service is not running.
                        if (service == null) {
                            context.startActivity(intent)
                        } else {
                            val automation = JarvixAutomationService.instance
                                ?: return CommandResult("error", "Turn on Jarvix app launching in Accessibility settings to open apps", null)
                            Handler(Looper.getMainLooper()).post(LaunchTask(LaunchCheck(service, desktopId, host, 0), automation, intent, service))
                        }
                        CommandResult("success", "Opening", null)
                    }
                    "call" -> {
                        context.startActivity(
                            Intent(Intent.ACTION_CALL, Uri.parse("tel:" + request.optString("number"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                        CommandResult("success", "Calling", null)
                    }
                    "sync_phone_data" -> {
                        commandPool.execute(SyncTask(context, host, port, commandId, desktopId, 2))
                        // Null because SyncTask sends its own result to host and port.
                        null
                    }
                    "file_offer" -> {
                        // Marking it accepted is what receiveFile requires; the transferId equals
                        // the command ID, which the file-data request must carry.
                        CommandStore.updateTransferEntry(context, commandId, StatusUpdate("accepted", "Waiting for the file"))
                        CommandResult("success", "Ready to receive", JSONObject().put("transferId", commandId))
                    }
                    else -> CommandResult("error", "Unsupported command", null)
                }
            } catch (e: Exception) {
                CommandResult("error", "Command failed: ${e.message}", null)
            }
        }
    }
}
