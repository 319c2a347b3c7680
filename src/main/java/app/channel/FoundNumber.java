/*
 * PairingProtocol result that carries a single number string, with equality, hash and text form
 * based only on that number.
 */
package app.channel;

import java.util.Objects;

public final class FoundNumber extends PairingProtocol {
    public final String number;

    public FoundNumber(String number) {
        // Rejecting null here lets equals and hashCode call the number directly.
        Objects.requireNonNull(number, "number");
        this.number = number;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FoundNumber)) {
            return false;
        }
        if (!this.number.equals(((FoundNumber) other).number)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.number.hashCode();
    }

    @Override
    public final String toString() {
        return "Found(number=" + this.number + ")";
    }
}
