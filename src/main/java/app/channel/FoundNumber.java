package app.channel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result variant carrying a number; two are equal when their numbers are equal.
 */
public final class FoundNumber extends PairingProtocol {
    public final String number;

    public FoundNumber(String number) {
        // Null is rejected at construction, so hashCode can use number directly.
        Intrinsics.checkNotNullParameter(number, "number");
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
        if (!Intrinsics.areEqual(this.number, ((FoundNumber) other).number)) {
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
