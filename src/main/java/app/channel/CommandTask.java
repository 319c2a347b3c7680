/*
 * Packs four small jobs into one Runnable, chosen by the kind number given at construction:
 * serving an accepted socket on a CommandListenerService, reporting a sync failure to a Flutter
 * MethodChannel result, passing a list to a ListHolder's callback, and handing a loaded Typeface
 * to a TypefaceCallback. target and value are cast according to kind, so a pair that does not
 * match its kind fails with ClassCastException when run.
 */
package app.channel;

import android.graphics.Typeface;

import com.meltaro.jarvixmobile.CommandListenerService;

import io.flutter.plugin.common.MethodChannel;
import listing.ListHolder;
import fonts.TypefaceCallback;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

public final class CommandTask implements Runnable {
    public final Object target;
    public final Object value;
    public final int kind;

    /**
     * Kind 0 expects a CommandListenerService and a Socket, kind 1 a MethodChannel.Result and an
     * Exception, and kind 2 a ListHolder and an ArrayList. Any other value expects a
     * TypefaceCallback and a Typeface.
     */
    public CommandTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        String hostAddress = null;
        int kind = this.kind;
        Object value = this.value;
        Object target = this.target;
        // The kind selects which of the bundled tasks runs.
        switch (kind) {
            case 0:
                CommandListenerService commandListenerService = (CommandListenerService) target;
                Socket socket = (Socket) value;
                try {
                    commandListenerService.handleConnection(socket);
                } catch (Exception e) {
                    // Any handling failure closes the socket; a close error is dropped.
                    try {
                        socket.close();
                    } catch (Throwable closeError) {
                    }
                    // A failure is written to history only while the service is not stopped, so
                    // errors after it has stopped leave no entry.
                    if (!commandListenerService.stopped) {
                        String message = "Protected connection rejected: " + e.getMessage();
                        InetAddress inetAddress = socket.getInetAddress();
                        if (inetAddress != null) {
                            hostAddress = inetAddress.getHostAddress();
                        }
                        // An unknown peer address is recorded as an empty string, not as null.
                        if (hostAddress == null) {
                            hostAddress = "";
                        }
                        CommandStore.appendCommandHistory(commandListenerService, "tls_handshake", "error", message, "", hostAddress);
                    }
                }
                return;
            // Target is a MethodChannel.Result; the error message is reported under the fixed code
            // APP_SYNC_FAILED.
            case 1:
                MethodChannel.Result callback = (MethodChannel.Result) target;
                Exception error = (Exception) value;
                callback.error("APP_SYNC_FAILED", error.getMessage(), null);
                return;
            case 2:
                ListHolder listHolder = (ListHolder) target;
                listHolder.callback.onResult((ArrayList) value);
                return;
            default:
                ((TypefaceCallback) target).onLoaded((Typeface) value);
                return;
        }
    }
}
