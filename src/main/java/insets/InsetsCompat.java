/*
 * Immutable holder wrapping one WindowInsets value in a public final field, set only by its
 * constructor.
 */
package insets;

import android.view.WindowInsets;

/** Holds a window's insets as read from its current metrics. */
public final class InsetsCompat {
    public final WindowInsets insets;

    public InsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }
}
