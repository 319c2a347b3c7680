/*
 * Value that pairs a contact's display name with a phone number and compares both fields, treating
 * nulls as equal to nulls.
 */
package app.channel;

import java.util.Objects;

public final class ContactEntry {
    public final String displayName;
    public final String number;

    public ContactEntry(String displayName, String number) {
        this.displayName = displayName;
        this.number = number;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ContactEntry)) {
            return false;
        }
        ContactEntry contactEntry = (ContactEntry) other;
        if (!Objects.equals(this.displayName, contactEntry.displayName) || !Objects.equals(this.number, contactEntry.number)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the display name hash plus the number hash; for example, hashes of
        // 1 and 2 give 33.
        return this.number.hashCode() + (this.displayName.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Entry(displayName=" + this.displayName + ", number=" + this.number + ")";
    }
}
