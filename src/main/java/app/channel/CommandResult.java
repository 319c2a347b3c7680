/*
 * Immutable outcome of a command, holding a status, a message and optional JSON data. Equality,
 * hashing and the text form are all built from these three fields; message must be non-null, while
 * status and data may be null.
 */
package app.channel;

import java.util.Objects;

import org.json.JSONObject;

public final class CommandResult {
    public final String status;
    public final String message;
    public final JSONObject data;

    /**
     * Only message is null-checked, so equals and hashCode call it directly while status and data
     * go through null-tolerant paths.
     */
    public CommandResult(String status, String message, JSONObject data) {
        Objects.requireNonNull(message, "message");
        this.status = status;
        this.message = message;
        this.data = data;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CommandResult)) {
            return false;
        }
        CommandResult commandResult = (CommandResult) other;
        if (!Objects.equals(this.status, commandResult.status) || !this.message.equals(commandResult.message) || !Objects.equals(this.data, commandResult.data)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hash is (31 * status + message) * 31 + data, with a null status or data adding 0.
        int hashCode = (this.message.hashCode() + ((this.status == null ? 0 : this.status.hashCode()) * 31)) * 31;
        JSONObject data = this.data;
        return hashCode + (data == null ? 0 : data.hashCode());
    }

    @Override
    public final String toString() {
        // For example, status "ok", message "done" and no data print as Result(status=ok,
        // message=done, data=null).
        return "Result(status=" + this.status + ", message=" + this.message + ", data=" + this.data + ")";
    }
}
