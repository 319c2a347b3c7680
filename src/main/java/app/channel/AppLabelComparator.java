/*
 * Orders JSON objects by their "name" string after lowercasing it with Locale.ROOT, so the order
 * does not depend on the device language. A missing name, or an argument that is not a JSONObject,
 * throws out of compare.
 */
package app.channel;

import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

public final class AppLabelComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        try {
            String name = ((JSONObject) first).getString("name");
            Locale locale = Locale.ROOT;
            String lowerCase = name.toLowerCase(locale);
            String otherName = ((JSONObject) second).getString("name");
            String otherLowerCase = otherName.toLowerCase(locale);
            // This reference check only matches the same string instance; equal but distinct
            // strings still reach compareTo, which returns 0 for them.
            if (lowerCase == otherLowerCase) {
                return 0;
            }
            return lowerCase.compareTo(otherLowerCase);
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
