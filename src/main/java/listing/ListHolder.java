/*
 * Stores one nested Callback, whose onResult receives a raw, untyped ArrayList, in a public final
 * field set by the constructor.
 */
package listing;

import java.util.ArrayList;

/** Holds the callback that a loaded list is handed to. */
public final class ListHolder {
    public final Callback callback;

    public ListHolder(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onResult(ArrayList list);
    }
}
