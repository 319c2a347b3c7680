/*
 * Single-method callback contract taking an android.graphics.Typeface, usable as a lambda target.
 */
package fonts;

import android.graphics.Typeface;

/** Receives a typeface once it has loaded. */
public interface TypefaceCallback {
    void onLoaded(Typeface typeface);
}
