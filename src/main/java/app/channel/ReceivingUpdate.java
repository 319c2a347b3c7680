/*
 * Kotlin one-argument function that marks a JSON object as mid-transfer. It writes the received
 * count fixed at construction, a "receiving" status and a message, then returns Unit.
 */
package app.channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class ReceivingUpdate implements Function1 {
    public final long size;

    public ReceivingUpdate(long size) {
        this.size = size;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            JSONObject json = (JSONObject) value;
            // put returns the same object, so the chain changes the argument in place; a
            // JSONException or ClassCastException is rethrown as is.
            json.put("received", this.size).put("status", "receiving").put("message", "Receiving securely");
            return Unit.INSTANCE;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Lets a checked JSONException escape unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
