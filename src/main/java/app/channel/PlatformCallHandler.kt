/*
 * Answers platform channel calls from the Flutter side by reading and writing the app's shared
 * preferences, starting or stopping the command listener service, and delegating to CommandStore,
 * PairingProtocol and SyncTask. onMethodCall dispatches on the method name, pulls typed arguments
 * out of the MethodCall and answers through the Result. Most branches answer at once, while the
 * network calls hand the Result to a SyncTask on the activity's executor, which answers later.
 * Settings, paired devices, history and the app list share one preference file. Per-desktop
 * secrets sit in a second file whose keys come from a SHA-256 hash of the desktop ID. reply()
 * turns a key-event reply into a handled flag.
 */
package app.channel

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager
import com.meltaro.jarvixmobile.CommandListenerService
import com.meltaro.jarvixmobile.MainActivity
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the app's platform channel method calls on behalf of the
 * MainActivity it was created from, and doubles as the reply handler
 * for key events sent to the framework.
 */
class PlatformCallHandler(val host: Any?) :
    MethodChannel.MethodCallHandler,
    BasicMessageChannel.Reply<Any> {
    /**
     * The host is cast to MainActivity before any dispatch, so every branch works against that
     * activity. A method name with no branch gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = host as MainActivity
        when (call.method) {
            "getPhoneInfo" -> {
                // Both values are read fresh on each call. The name is manufacturer and model
                // joined by a space, and trim drops the space if either part is empty.
                val id = Settings.Secure.getString(
                    activity.contentResolver,
                    Settings.Secure.ANDROID_ID,
                )
                val name = (Build.MANUFACTURER + " " + Build.MODEL).trim()
                result.success(
                    mapOf(
                        "id" to id,
                        "name" to name,
                    ),
                )
            }
            "syncPairedDevices" -> {
                // A missing "devices" argument is treated as an empty list, which below unpairs
                // everything. Entries without an "id" still get saved, but they never count as
                // active.
                val devices: List<Map<String?, Any?>> =
                    call.argument<List<Map<String?, Any?>>?>("devices") ?: listOf()
                val activeIds: MutableSet<String> = HashSet()
                for (device in devices) {
                    val id = device.get("id")?.toString()
                    if (id != null) activeIds.add(id)
                }
                // Purge revoked pairings from the secure pairing storage.
                val prefs =
                    activity.getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
                // The stored list is read before CommandStore overwrites it, so stored IDs can be
                // compared against the incoming ones.
                val current = JSONArray(prefs.getString("paired_devices", "[]"))
                val currentList: MutableList<JSONObject> = ArrayList()
                for (i in 0..<current.length()) {
                    currentList.add(current.getJSONObject(i))
                }

                // A stored ID is revoked when it is non-blank and absent from the incoming list.
                // For example, stored [A, B] with incoming [B] revokes only A.
                val revokedIds: MutableList<String> = ArrayList()
                for (item in currentList.map { it.optString("id") }) {
                    if (!item.isBlank() && !activeIds.contains(item)) revokedIds.add(item)
                }

                for (id in revokedIds) {
                    val secureSecrets =
                        activity.getSharedPreferences("jarvix_secure_pairing_v1", Context.MODE_PRIVATE)
                    // The secret's key is "desktop_" followed by the 64 lowercase hex characters
                    // of the ID's SHA-256 digest. This has to match the key format used when the
                    // secret was stored, or the remove does nothing.
                    val hashKey = "desktop_" +
                        MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
                            .joinToString("") { "%02x".format(it) }
                    // commit writes synchronously, so the secret is gone before the new device
                    // list is saved and the service state changes.
                    secureSecrets.edit().remove(hashKey).commit()
                }

                CommandStore.savePairedDevices(activity, devices)

                // The listener runs only when at least one device is paired and remote control is
                // on. Otherwise it is stopped, and an empty list also wipes every stored pairing
                // secret, not just the revoked ones.
                if (devices.isNotEmpty() && CommandStore.isRemoteEnabled(activity)) {
                    activity.startListenerService()
                } else {
                    if (devices.isEmpty()) {
                        activity.getSharedPreferences("jarvix_secure_pairing_v1", Context.MODE_PRIVATE)
                            .edit().clear()
                            .commit()
                    }
                    activity.stopService(
                        Intent(
                            activity,
                            CommandListenerService::class.java,
                        ),
                    )
                }
                result.success(null)
            }
            "getSettings" -> {
                // Call approval and notifications are read straight from preferences and default
                // to true. The other three flags come through CommandStore.
                val remote = CommandStore.isRemoteEnabled(activity)
                val callApproval = activity.getSharedPreferences(
                    "jarvix_command_config",
                    Context.MODE_PRIVATE
                )
                    .getBoolean("requireCallApproval", true)
                val commandApproval = CommandStore.isApprovalRequired(activity)
                val apps = CommandStore.isAppInventoryShared(activity)
                val notify = activity.getSharedPreferences(
                    "jarvix_command_config",
                    Context.MODE_PRIVATE
                )
                    .getBoolean("notifications", true)
                result.success(
                    mapOf(
                        "remoteEnabled" to remote,
                        "requireCallApproval" to callApproval,
                        "requireCommandApproval" to commandApproval,
                        "shareAppInventory" to apps,
                        "notifications" to notify,
                    ),
                )
            }
            "setSetting" -> {
                // Only the five boolean keys below may be written, so the Flutter side cannot set
                // any other preference in the shared file.
                val key = call.argument<String?>("key")
                if (key == null) {
                    result.error("BAD_KEY", "Missing setting key", null)
                    return
                }
                val keyAllowList: MutableSet<String?> = HashSet()
                keyAllowList.add("remoteEnabled")
                keyAllowList.add("requireCallApproval")
                keyAllowList.add("requireCommandApproval")
                keyAllowList.add("shareAppInventory")
                keyAllowList.add("notifications")
                if (!keyAllowList.contains(key)) {
                    result.error("BAD_KEY", "Unknown setting", null)
                    return
                }
                // A missing or non-boolean value is stored as false. For example, {key:
                // "notifications"} with no value turns notifications off.
                val value = call.argument<Boolean?>("value") ?: false
                // The write happens under the CommandStore lock, which getHistory also takes when
                // it reads command results. loadPendingApprovals is called after the commit while
                // the lock is still held.
                synchronized(CommandStore) {
                    require(
                        setOf(
                            "remoteEnabled",
                            "requireCallApproval",
                            "notifications",
                            "requireCommandApproval",
                            "shareAppInventory",
                        ).contains(key),
                    )
                    val prefs = activity.getSharedPreferences(
                        "jarvix_command_config",
                        Context.MODE_PRIVATE,
                    )
                    prefs.edit().putBoolean(key, value).commit()
                    CommandStore.loadPendingApprovals(activity)
                }
                // Turning remoteEnabled on starts the listener only if a paired device exists.
                // Turning it off, or turning it on with none paired, stops the service.
                if (key == "remoteEnabled") {
                    if (value && !CommandStore.loadPairedDevices(activity).isEmpty()) {
                        activity.startListenerService()
                    } else {
                        activity.stopService(
                            Intent(
                                activity,
                                CommandListenerService::class.java,
                            ),
                        )
                    }
                }
                result.success(null)
            }
            "prepareSecurePairing" -> {
                // Missing arguments become empty strings and go to PairingProtocol unchanged. Any
                // exception from storing, from starting the service or from reading the TLS pin
                // info is reported as SECURE_PAIRING_FAILED with the exception message.
                val id = call.argument<String?>("desktopDeviceId") ?: ""
                val nonce = call.argument<String?>("nonce") ?: ""
                try {
                    PairingProtocol.storePendingPairing(activity, id, nonce)
                    activity.startListenerService()
                    result.success(
                        PairingProtocol.getTlsPinInfo(activity),
                    )
                } catch (e: Exception) {
                    result.error(
                        "SECURE_PAIRING_FAILED",
                        ("Could not prepare protected pairing: " + e.message),
                        null,
                    )
                }
            }
            "beginAppDataSession" -> {
                // Clearing the pending request IDs under the ActiveRequests lock gives a new
                // app-data session an empty set.
                synchronized(ActiveRequests.instance) { ActiveRequests.pendingIds.clear() }
                result.success(null)
            }
            "getPendingApprovals" -> {
                // Each approval becomes a flat map. Absent fields come back as "" or 0 from
                // optString and optLong, so the Flutter side always receives all six keys.
                val approvals: List<JSONObject> = CommandStore.loadPendingApprovals(activity)
                val output: MutableList<Map<String, Any>> = ArrayList()
                for (approval in approvals) {
                    output.add(
                        mapOf(
                            "commandId" to approval.optString("commandId"),
                            "kind" to approval.optString("kind"),
                            "title" to approval.optString("title"),
                            "createdAt" to approval.optLong("createdAt"),
                            "name" to approval.optString("name"),
                            "size" to approval.optLong("size"),
                        ),
                    )
                }
                result.success(output)
            }
            "respondToApproval" -> {
                // A missing command ID becomes "" and a missing approve flag becomes false.
                // Whatever resolveApproval returns is passed straight back.
                val id = call.argument<String?>("commandId") ?: ""
                val approve = call.argument<Boolean?>("approve") ?: false
                result.success(
                    PairingProtocol.resolveApproval(activity, id, approve),
                )
            }
            "getHistory" -> {
                // Results are read under the CommandStore lock, but the history array below is
                // read without it.
                val resultsJson = synchronized(CommandStore) {
                    JSONObject(
                        activity.getSharedPreferences(
                            "jarvix_command_config",
                            Context.MODE_PRIVATE
                        )
                            .getString("command_results", "{}") ?: "{}",
                    )
                }
                val history = JSONArray(
                    activity
                        .getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
                        .getString("command_history", "[]"),
                )
                // Each history entry is copied key by key into an insertion-ordered map, keeping
                // the stored field order for the Flutter side.
                val entries: MutableList<MutableMap<String?, Any?>> = ArrayList()
                for (i in 0..<history.length()) {
                    val entry = history.getJSONObject(i)
                    val map: MutableMap<String?, Any?> = LinkedHashMap()
                    val keys: MutableIterator<*> = entry.keys()
                    while (keys.hasNext()) {
                        val key = keys.next() as String
                        map.put(key, entry.opt(key))
                    }
                    entries.add(map)
                }
                val flutterEntries: MutableList<MutableMap<String?, Any?>> = ArrayList()
                for (map in entries) {
                    // Only entries at the "execution_result" stage that have a non-blank commandId
                    // are joined with their stored result. All other entries pass through
                    // unchanged.
                    val commandId = if (map.get("commandId") == null) "" else map.get("commandId")
                        .toString()
                    val command =
                        if (map.get("stage") == "execution_result" && !commandId.isBlank()) {
                            resultsJson.optJSONObject(commandId)
                        } else {
                            null
                        }
                    if (command != null) {
                        // The text before the first colon of the stored message is kept as the
                        // summary. For example, "Open app: sent" with result {status: "ok",
                        // message: "done"} becomes "Open app: done" with status "ok". With no
                        // colon the summary is "Command".
                        val legacy = map.get("message")?.toString() ?: ""
                        val separator = legacy.indexOf(':')
                        val summary =
                            if (separator >= 0) legacy.substring(0, separator) else "Command"
                        map.putAll(
                            mapOf(
                                "status" to command.optString("status"),
                                "message" to
                                    summary + ": " +
                                    command.optString(
                                        "message",
                                    ),
                            ),
                        )
                    }
                    flutterEntries.add(map)
                }
                result.success(flutterEntries)
            }
            "getFileTransfers" -> {
                // Each transfer record is flattened to a fixed set of fields. optString and
                // optLong fill absent ones with "" or 0.
                val transfers = CommandStore.loadTransferHistory(activity)
                val items: MutableList<Map<String, Any>> = ArrayList()
                for (transfer in transfers) {
                    items.add(
                        mapOf(
                            "id" to transfer.optString("id"),
                            "name" to transfer.optString("name"),
                            "size" to transfer.optLong("size"),
                            "received" to transfer.optLong("received"),
                            "sender" to transfer.optString("sender"),
                            "status" to transfer.optString("status"),
                            "message" to transfer.optString("message"),
                            "updatedAt" to transfer.optLong("updatedAt"),
                            "startedAt" to
                                transfer.optLong("startedAt"),
                            "savedLocation" to
                                transfer.optString("savedLocation"),
                        ),
                    )
                }
                result.success(items)
            }
            "getInstalledApps" -> {
                // The list is read from preferences as last stored, with "[]" when nothing is
                // stored. No scan happens here.
                val apps = JSONArray(
                    activity
                        .getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE)
                        .getString("installed_launchable_apps", "[]"),
                )
                val items: MutableList<Map<String, Any>> = ArrayList()
                for (i in 0..<apps.length()) {
                    val app = apps.getJSONObject(i)
                    items.add(
                        mapOf(
                            "name" to app.optString("name"),
                            "packageName" to
                                app.optString("packageName"),
                        ),
                    )
                }
                result.success(items)
            }
            "scanAndSendApps" -> {
                // The port defaults to 45892 when absent. A blank host or desktop ID is rejected
                // before any work is queued.
                val host = call.argument<String?>("host")
                val port = call.argument<Int?>("port") ?: 45892
                val desktopId = call.argument<String?>("desktopDeviceId")
                if (host == null || host.isBlank() || desktopId == null || desktopId.isBlank()) {
                    result.error(
                        "BAD_DEVICE",
                        "Missing paired Windows host or device ID",
                        null,
                    )
                    return
                }
                // The task gets the Result and runs on the activity's executor, so the answer is
                // sent later from that task and not from this method.
                activity.executor.execute(
                    SyncTask(activity, port, host, desktopId, result),
                )
            }
            "testConnection" -> {
                // This branch reads the desktop ID from "id", not "desktopDeviceId". Missing
                // details are answered as a normal not_paired status rather than an error.
                val host = call.argument<String?>("host")
                val desktopId = call.argument<String?>("id")
                val port = call.argument<Int?>("port") ?: 45892
                if (host == null || host.isBlank() || desktopId == null || desktopId.isBlank()) {
                    result.success(
                        mapOf(
                            "online" to false,
                            "status" to "not_paired",
                            "message" to
                                "No valid paired Windows device was found. Pair the PC again.",
                        ),
                    )
                    return
                }
                // This uses the SyncTask constructor whose argument order differs from the one in
                // scanAndSendApps and adds a trailing 1. The Result is again answered by the task.
                activity.executor.execute(
                    SyncTask(activity, host, port, desktopId, result, 1),
                )
            }
            "ringPhone" -> {
                CommandStore.startRinging(activity)
                result.success(true)
            }
            "stopRinging" -> {
                CommandStore.stopRinging(activity)
                result.success(true)
            }
            "setAlarm" -> {
                // A missing hour or minute is passed on as -1, and CommandStore.setAlarm decides
                // what that means. Its return value is the reply.
                val hour = call.argument<Int?>("hour") ?: -1
                val minute = call.argument<Int?>("minute") ?: -1
                val label = call.argument<String?>("label")
                result.success(
                    CommandStore.setAlarm(
                        activity, hour, minute,
                        label ?: "Jarvix alarm",
                    ),
                )
            }
            "setTimer" -> {
                // The duration defaults to 20 * 60 = 1200 seconds when absent.
                val secs = call.argument<Int?>("seconds") ?: (20 * 60)
                val label = call.argument<String?>("label")
                result.success(
                    CommandStore.setTimer(
                        activity, secs,
                        label ?: "Jarvix timer",
                    ),
                )
            }
            "getAutomationStatus" -> {
                val manager =
                    activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                val services = manager.getEnabledAccessibilityServiceList(
                    AccessibilityServiceInfo.FEEDBACK_ALL_MASK,
                )
                // Enabled only if this app's own automation service is among the active ones.
                result.success(
                    services.any {
                        // The match requires both this app's package name and a service class name
                        // ending in "JarvixAutomationService".
                        it.resolveInfo.serviceInfo.packageName == activity.packageName &&
                            it.resolveInfo.serviceInfo.name.endsWith("JarvixAutomationService")
                    },
                )
            }
            "openAutomationSettings" -> {
                // This only opens the system accessibility settings, so true means the screen was
                // launched, not that the service was enabled.
                activity.startActivity(
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                )
                result.success(true)
            }
            "getBatteryOptimizationStatus" -> {
                // Returns whether the system already exempts this package from battery
                // optimization.
                result.success((activity.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(
                        activity.packageName,
                    ))
            }
            "requestBatteryOptimizationExemption" -> {
                // This opens the general battery optimization settings list rather than asking for
                // this package directly, so true only means the screen was launched.
                activity.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                )
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * When the reply is null or lacks a boolean "handled" field, handled stays false. The result
     * reaches the EventResponseHandler found through the host's own host, so this instance's host
     * must be another PlatformCallHandler whose host is that handler.
     */
    override fun reply(reply: Any?) {
        val handler = host as PlatformCallHandler
        var handled = false
        if (reply != null) {
            try {
                val message = reply as JSONObject
                handled = message.getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e)
            }
        }
        (handler.host as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
    }
}
