/*
 * Reports a command's outcome back to a host over UDP. It builds a JSON message tagged with
 * protocol jarvix-local-v1 and type command-result, and sends it as one UTF-8 datagram from a
 * fresh socket to host:port. It then records in command history either that the reply was sent or,
 * if any step throws an Exception, the error.
 */
package app.channel;

import android.content.Context;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

public final class ResultSender implements Runnable {
    public final String commandId;
    public final String status;
    public final String resultMessage;
    public final Context context;
    public final String host;
    public final int port;

    public ResultSender(String commandId, String status, String resultMessage, Context context, String host, int port) {
        this.commandId = commandId;
        this.status = status;
        this.resultMessage = resultMessage;
        this.context = context;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void run() {
        String commandId = this.commandId;
        String status = this.status;
        String resultMessage = this.resultMessage;
        Context context = this.context;
        String host = this.host;
        int port = this.port;
        try {
            String payload = new JSONObject(MapsKt.mapOf(new Pair("protocol", "jarvix-local-v1"), new Pair("type", "command-result"), new Pair("commandId", commandId), new Pair("status", status), new Pair("message", resultMessage))).toString();
            byte[] bytes = payload.getBytes(Charsets.UTF_8);
            // An unbound DatagramSocket takes an ephemeral local port, and no reply is awaited, so
            // delivery is never confirmed.
            DatagramSocket datagramSocket = new DatagramSocket();
            try {
                datagramSocket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));
            } catch (Throwable sendError) {
                CloseableKt.closeFinally(datagramSocket, sendError);
                throw sendError;
            }
            datagramSocket.close();
            // The history target is written as host:port; for example, host "pc" and port 5000
            // give "pc:5000".
            CommandStore.appendCommandHistory(context, "result_reply", "reply_sent", "Result sent to " + host + ":" + port + " (" + status + ")", commandId, host + ":" + port);
        } catch (Exception e) {
            CommandStore.appendCommandHistory(context, "result_reply", "error", "Could not send result: " + e.getMessage(), commandId, host + ":" + port);
        }
    }
}
