/*
 * Implements the phone side of pairing and message signing with a PC. A one-time pairing code is
 * stored first, then matched by a pair request arriving over TLS. The request's shared secret is
 * sealed with an Android Keystore AES key and kept per desktop. That secret later signs and checks
 * messages as HMAC-SHA256 over a canonical JSON form. Waiting approvals are taken from
 * CommandStore and run through CommandListenerService.runCommand, with results sent on its
 * single-thread pool; the file also builds the app inventory sent over UDP and resolves a contact
 * name to one number.
 */
package app.channel

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.platform.compat.SdkCompatHelper
import com.meltaro.jarvixmobile.CommandListenerService
import com.meltaro.jarvixmobile.MainActivity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import org.json.JSONArray
import org.json.JSONObject

/**
 * The jarvix-local-v1 protocol's phone side: secure pairing over TLS, canonical JSON and its
 * HMAC signatures, approvals, the app inventory and contact lookup. Subclasses are lookup results.
 */
open class PairingProtocol {
    companion object {
        /**
         * One preferences file holds both the single pending-pairing slot and every sealed desktop
         * secret.
         */
        private const val SECURE_PREFS = "jarvix_secure_pairing_v1"
        private const val TLS_ALIAS = "jarvix_tls"
        private const val SECRET_ALIAS = "jarvix_pairing_secret"

        /** Keys sorted, no spaces: the form that signatures are computed over. */
        @JvmStatic
        fun toCanonicalJson(value: Any?): String = when (value) {
            // Sorting keys makes the signed bytes independent of the order the fields were put in.
            // JsonEntryMapper formats each entry, strings go through JSONObject.quote, and numbers
            // and booleans fall back to toString.
            null, JSONObject.NULL -> "null"
            is JSONObject -> value.keys().asSequence().sorted().map(JsonEntryMapper(0, value)::map)
                .joinToString(",", "{", "}")
            is JSONArray -> (0 until value.length()).map(JsonEntryMapper(1, value)::map).joinToString(",", "[", "]")
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }

        /** Lowercase hex HMAC-SHA256 of the message without its signature, keyed by the secret. */
        @JvmStatic
        fun sign(message: JSONObject, secret: String): String {
            // The toString round trip lets the signature be removed without touching the caller's
            // message, so the same function both creates and checks signatures.
            val unsigned = JSONObject(message.toString()).apply { remove("signature") }
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
            // The secret's UTF-8 bytes are the raw key; the 32-byte MAC becomes 64 lowercase hex
            // characters.
            return hex(mac.doFinal(toCanonicalJson(unsigned).toByteArray()))
        }

        /**
         * A missing signature reads as an empty string and never matches; an uppercase hex
         * signature also fails, because sign emits lowercase.
         */
        @JvmStatic
        fun hasValidSignature(message: JSONObject, secret: String): Boolean =
            MessageDigest.isEqual(sign(message, secret).toByteArray(), message.optString("signature").toByteArray())

        @JvmStatic
        fun storePendingPairing(context: Context, desktopId: String, nonce: String) {
            // Blank input throws IllegalArgumentException before anything is stored.
            require(desktopId.isNotBlank() && nonce.isNotBlank()) { "Missing desktop ID or pairing code" }
            // A new code replaces any earlier pending one. It expires five minutes later: stored
            // at 1,000,000 ms, it expires at 1,300,000. commit writes synchronously, so the TLS
            // listener sees it at once.
            context.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("pending_desktop", desktopId)
                .putString("pending_nonce", nonce)
                .putLong("pending_expires", System.currentTimeMillis() + 5L * 60L * 1000L)
                .commit()
        }

        private fun loadPendingPairing(context: Context): PendingRequest? {
            val prefs = context.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE)
            val desktopId = prefs.getString("pending_desktop", null) ?: return null
            // A missing nonce reads as empty and a missing expiry as 0, which is already past.
            return PendingRequest(desktopId, prefs.getString("pending_nonce", "")!!, prefs.getLong("pending_expires", 0L))
        }

        /** Makes the TLS listener's RSA key and self-signed certificate once. */
        @JvmStatic
        @Synchronized
        fun ensureTlsKey() {
            // Synchronized so two threads cannot both find the alias missing; reusing the existing
            // key keeps the certificate, and so the PC's pin, unchanged.
            if (androidKeyStore().containsAlias(TLS_ALIAS)) return
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(TLS_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setKeySize(2048)
                    .setCertificateSubject(X500Principal("CN=Jarvix phone"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .build(),
            )
            generator.generateKeyPair()
        }

        @JvmStatic
        fun getTlsPinInfo(context: Context): Map<String, Any> {
            ensureTlsKey()
            val certificate = androidKeyStore().getCertificate(TLS_ALIAS)
            // The pin is the SHA-256 of the certificate's DER encoding, paired with the TLS
            // listener port.
            return mapOf("port" to 45895, "certificateSha256" to hex(MessageDigest.getInstance("SHA-256").digest(certificate.encoded)))
        }

        /** A pair request from the TLS listener: the secret is kept only for the pending desktop and nonce. */
        @JvmStatic
        fun completePairing(service: CommandListenerService, request: JSONObject): CommandResult {
            val pending = loadPendingPairing(service)
            val desktopId = request.optString("desktopDeviceId")
            val secret = request.optString("secret")
            // On any mismatch the pending slot is kept, so a correct request can still arrive
            // before expiry.
            if (pending == null || pending.expiresAt < System.currentTimeMillis() ||
                pending.desktopId != desktopId || pending.nonce != request.optString("nonce") || secret.isBlank()
            ) {
                CommandStore.addCommandHistory(service, "pairing", "error", "Protected pairing refused", "", desktopId)
                return CommandResult("error", "Pairing code expired or does not match", null)
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // With no parameters the keystore chooses a fresh IV on each seal, read back from
            // cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            // Stored as base64(IV):base64(ciphertext with tag); base64 has no colon, so
            // decryptSecret can split on it.
            val sealed = Base64.getEncoder().encodeToString(cipher.iv) + ":" +
                Base64.getEncoder().encodeToString(cipher.doFinal(secret.toByteArray()))
            // One commit saves the secret and clears the slot, so a code pairs at most once;
            // pairing the same desktop again overwrites its secret.
            service.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE).edit()
                .putString(secretKeyName(desktopId), sealed)
                .remove("pending_desktop").remove("pending_nonce").remove("pending_expires")
                .commit()
            CommandStore.addCommandHistory(service, "pairing", "success", "Paired securely with the PC", "", desktopId)
            return CommandResult("success", "Paired securely", null)
        }

        @JvmStatic
        fun decryptSecret(context: Context, desktopId: String): String? {
            val sealed = context.getSharedPreferences(SECURE_PREFS, Context.MODE_PRIVATE)
                .getString(secretKeyName(desktopId), null) ?: return null
            // A malformed value or failed decryption yields null, the same as a desktop with no
            // secret.
            return runCatching {
                val (iv, data) = sealed.split(":").map(Base64.getDecoder()::decode)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
                String(cipher.doFinal(data))
            }.getOrNull()
        }

        /**
         * Hashing gives a fixed-length key whatever characters the desktop ID holds.
         */
        private fun secretKeyName(desktopId: String) =
            "desktop_" + hex(MessageDigest.getInstance("SHA-256").digest(desktopId.toByteArray()))

        @Synchronized
        private fun secretKey(): SecretKey {
            val keyStore = androidKeyStore()
            // Created on first use; Synchronized so concurrent callers cannot create it twice.
            if (!keyStore.containsAlias(SECRET_ALIAS)) {
                val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                generator.init(
                    KeyGenParameterSpec.Builder(SECRET_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build(),
                )
                generator.generateKey()
            }
            return keyStore.getKey(SECRET_ALIAS, null) as SecretKey
        }

        private fun androidKeyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        /**
         * Each byte gives two lowercase digits, negative ones included: 0x0F gives 0f and -1 gives
         * ff.
         */
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        /**
         * Approves or denies a waiting request; false when no live approval has that id. Its callers
         * run on the main thread, so the result goes to the PC from commandPool.
         */
        @JvmStatic
        fun resolveApproval(context: Context, commandId: String, approve: Boolean): Boolean {
            // Reading, filtering and rewriting the list under the CommandStore lock means two taps
            // on one notification cannot both claim it; the second gets false. Removal is by
            // identity, so only the matched entry goes.
            val approval = synchronized(CommandStore) {
                val approvals = CommandStore.loadPendingApprovals(context)
                val match = approvals.firstOrNull { it.optString("commandId") == commandId } ?: return false
                context.getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE).edit()
                    .putString("pending_approvals", JSONArray(approvals.filter { it !== match }).toString())
                    .commit()
                match
            }
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(commandId.hashCode())
            val host = approval.optString("host")
            val port = approval.optInt("port", 45892)
            val result = if (approve) {
                // A null result means the task reports to the PC itself, so nothing more is sent.
                CommandListenerService.runCommand(context, null, approval, host, port) ?: return true
            } else {
                // A denied file offer also updates its transfer entry.
                if (approval.optString("kind") == "file_offer") {
                    CommandStore.updateTransferEntry(context, commandId, StatusUpdate("denied", "Denied on the phone"))
                }
                CommandResult("denied", "Denied on the phone", null)
            }
            CommandListenerService.commandPool.execute {
                CommandStore.sendCommandResult(context, host, port, commandId, result.status, result.message, result.data)
            }
            return true
        }

        /** Launcher apps other than this one, one per package, sorted by name; also stored for getInstalledApps. */
        @JvmStatic
        fun buildAppInventory(context: Context): JSONObject {
            val manager = context.packageManager
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // Only the first launcher activity per package is kept, so an app with two icons is
            // listed once.
            val apps = manager.queryIntentActivities(launcher, SdkCompatHelper.getResolveInfoFlags())
                .filter { it.activityInfo.packageName != context.packageName }
                .distinctBy { it.activityInfo.packageName }
                .map { JSONObject().put("name", it.loadLabel(manager).toString()).put("packageName", it.activityInfo.packageName) }
                .sortedWith(AppLabelComparator())
            context.getSharedPreferences("jarvix_command_config", Context.MODE_PRIVATE).edit()
                .putString("installed_launchable_apps", JSONArray(apps).toString())
                .commit()
            return JSONObject().put("apps", JSONArray(apps)).put("count", apps.size)
        }

        /** Sends the app inventory to the PC's UDP port, signed when the PC has a secret. */
        @JvmStatic
        fun syncInventory(activity: MainActivity, host: String, port: Int, deviceId: String): Map<String, Any> {
            val inventory = buildAppInventory(activity)
            val count = inventory.getInt("count")
            val message = JSONObject()
                .put("protocol", "jarvix-local-v1")
                .put("type", "app-inventory")
                .put("desktopDeviceId", deviceId)
                .put("phoneDeviceId", Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
                .put("apps", inventory.getJSONArray("apps"))
                .put("count", count)
            // The signature covers every other field and is added last; with no stored secret the
            // message goes unsigned.
            decryptSecret(activity, deviceId)?.let { message.put("signature", sign(message, it)) }
            val bytes = message.toString().toByteArray()
            // One datagram from a short-lived socket, with no reply or retry, so "sent" only means
            // it left the phone.
            DatagramSocket().use { it.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(host), port)) }
            CommandStore.addCommandHistory(activity, "apps_sync", "success", "Shared $count apps with the PC", "", "$host:$port")
            return mapOf("sent" to true, "count" to count, "message" to "Shared $count apps with your PC")
        }

        /** A number is called as given; a name must match one contact's number, exact names first. */
        @JvmStatic
        fun findContactNumber(context: Context, contact: String): Any {
            // Digits with spaces and + ( ) * # . - count as a number, so "+1 (555) 010-2000" is
            // returned trimmed, while "Anna 2" is searched as a name.
            if (Regex("[+0-9()*#. -]*[0-9][+0-9()*#. -]*").matches(contact.trim())) return FoundNumber(contact.trim())
            val entries = ArrayList<ContactEntry>()
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null,
            )?.use { cursor ->
                while (cursor.moveToNext()) entries.add(ContactEntry(cursor.getString(0) ?: "", cursor.getString(1) ?: ""))
            }
            // Substring search runs only when no name matches exactly, ignoring case. With "Anna
            // Smith" and "Joanna", "anna" matches both and lists them, while "anna smith" gives
            // one number. Duplicate numbers count once.
            val exact = entries.filter { it.displayName.equals(contact.trim(), ignoreCase = true) }
            val matches = exact.ifEmpty { entries.filter { it.displayName.contains(contact.trim(), ignoreCase = true) } }
                .distinctBy { it.number }
            // The result is a FoundNumber or a String explaining why no single number was found.
            return when (matches.size) {
                0 -> "No contact matches \"$contact\""
                1 -> FoundNumber(matches[0].number)
                else -> "Several contacts match \"$contact\": " + matches.joinToString(", ") { "${it.displayName} (${it.number})" }
            }
        }
    }
}
