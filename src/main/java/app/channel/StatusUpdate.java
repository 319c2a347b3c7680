/*
 * Kotlin one-argument function that writes a fixed status and message onto a JSON object in place
 * and returns Unit.
 */
package app.channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class StatusUpdate implements Function1 {
    public final String status;
    public final String message;

    public StatusUpdate(String status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            JSONObject json = (JSONObject) value;
            String status = this.status;
            json.put("status", status).put("message", this.message);
            // Only for "complete" is received set to the object's size, and optLong yields 0 when
            // size is absent or not numeric.
            if ("complete".equals(status)) {
                json.put("received", json.optLong("size"));
            }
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
