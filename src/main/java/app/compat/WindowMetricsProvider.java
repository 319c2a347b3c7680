/*
 * Reads the insets of the current window through the WindowManager system service and wraps them
 * in an InsetsCompat. One shared instance is exposed for callers.
 */
package app.compat;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import insets.InsetsCompat;

public final class WindowMetricsProvider {
   public static final WindowMetricsProvider instance = new WindowMetricsProvider();

   public final InsetsCompat getCurrentWindowInsets(Context context) {
      WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics()
            .getWindowInsets();
      return new InsetsCompat(windowInsets);
   }
}
