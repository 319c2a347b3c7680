/*
 * Immutable value holding a desktop id, a nonce and an expiry time. Equality and hashing cover all
 * three fields, so two requests match only when every field agrees.
 */
package app.channel;

import java.util.Objects;

public final class PendingRequest {

    public final String desktopId;
    public final String nonce;
    public final long expiresAt;
    public PendingRequest(String desktopId, String nonce, long expiresAt) {
        this.desktopId = desktopId;
        this.nonce = nonce;
        this.expiresAt = expiresAt;
    }

    @Override public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof PendingRequest)) return false;
        PendingRequest that = (PendingRequest) object;
        if (!Objects.equals(this.desktopId, that.desktopId)) return false;
        if (!Objects.equals(this.nonce, that.nonce)) return false;
        // Expiry is compared as a primitive long, so records that differ only in expiry are
        // distinct.
        return this.expiresAt == that.expiresAt;
    }

    @Override public final int hashCode() {
        int result = desktopId.hashCode();
        // Combines the fields with the usual multiply-by-31 scheme, in the same order equals
        // checks them, so equal records hash alike.
        result = 31 * result + nonce.hashCode();
        result = 31 * result + Long.hashCode(this.expiresAt);
        return result;
    }

    @Override public final String toString() {
        return "Pending(desktopId=" + desktopId + ", nonce=" + nonce + ", expiresAt=" + this.expiresAt + ")";
    }
}
