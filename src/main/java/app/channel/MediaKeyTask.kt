/*
 * Sends a single play media-key press through AudioManager for a remote command, but only when
 * CommandStore reports the sender as paired. The first constructor takes a mode chosen by the
 * caller and a host string. The second constructor fixes mode 2 and takes a JSON request whose
 * desktopDeviceId is the value checked. Modes 0 and 1 also require that approval is not needed.
 */
package app.channel

import android.content.Context
import app.channel.CommandStore.isApprovalRequired
import app.channel.CommandStore.isDevicePaired
import android.media.AudioManager
import android.view.KeyEvent
import com.meltaro.jarvixmobile.CommandListenerService
import org.json.JSONObject

internal class MediaKeyTask : Runnable {

    /**
     * Holds a host string from the first constructor or a JSON request from the second; run casts
     * it according to mode.
     */
    private val payload: Any

    /**
     * Holds the service when built by the first constructor, which modes 0 and 1 rely on when they
     * cast it back.
     */
    private val context: Context

    /**
     * Passed to isDevicePaired; it is the second argument in modes 0 and 1 but the third in mode
     * 2.
     */
    private val name: String

    /**
     * Selects the branch in run: 0 and 1 follow identical paths, and every other value reads a
     * JSON payload.
     */
    private val mode: Int

    constructor(service: CommandListenerService, name: String, payload: String, mode: Int){
        this.mode = mode
        this.context = service
        this.name = name
        this.payload = payload
    }

    constructor(context: Context, payload: JSONObject, name: String) {
        mode = 2
        this.context = context
        this.payload = payload
        this.name = name
    }

    override fun run() {
        val mode = mode
        val name = this.name
        val payload = this.payload
        val context = this.context
        // Each mode sends a press and release of the media play key (126) once the device check passes.
        when (mode) {
            0 -> {
                val service = context as CommandListenerService
                val host = payload as String
                // Both checks must pass, otherwise the task does nothing and reports no error.
                if (isDevicePaired(service, name, host) && !isApprovalRequired(service)) {
                    val audio = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // The down and up events are sent back to back, so they are seen as a single
                    // press.
                    audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
                    audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY))
                }
            }
            1 -> {
                val service = context as CommandListenerService
                val host = payload as String
                if (isDevicePaired(service, name, host) && !isApprovalRequired(service)) {
                    val audio = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
                    audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY))
                }
            }
            else -> {
                // optString returns an empty string when the key is missing, and that empty value
                // still goes to the pairing check.
                val desktopId = (payload as JSONObject).optString("desktopDeviceId")
                // This branch is gated on pairing alone, with the desktop id before name.
                if (isDevicePaired(context, desktopId, name)) {
                    val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
                    audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY))
                }
            }
        }
    }
}
