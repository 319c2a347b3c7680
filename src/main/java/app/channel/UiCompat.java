/*
 * Static wrappers around Android framework calls. They create the app's three notification
 * channels (call approvals, find-phone and remote commands) and set channel vibration and
 * description. They also fetch the sRGB color space and apply TextView auto-sizing, font
 * variation, autofill importance and tooltips.
 */
package app.channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.ColorSpace;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import widget.AutofillView;

public abstract class UiCompat {
    public static NotificationChannel createCallApprovalChannel() {
        // Call approvals use high importance, so their notifications can make sound and appear as
        // heads-up alerts.
        return new NotificationChannel(
                "jarvix_call_approvals",
                "Jarvix call approvals",
                NotificationManager.IMPORTANCE_HIGH
        );
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /**
     * Find-phone also uses high importance, matching call approvals.
     */
    public static NotificationChannel createFindPhoneChannel() {
        return new NotificationChannel(
                "jarvix_find_phone",
                "Find my phone",
                NotificationManager.IMPORTANCE_HIGH
        );
    }

    /**
     * Remote commands use default importance, one level below the two alerting channels.
     */
    public static NotificationChannel createCommandsChannel() {
        return new NotificationChannel(
                "jarvix_commands",
                "Jarvix remote commands",
                NotificationManager.IMPORTANCE_DEFAULT
        );
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /**
     * The body is empty, so a call has no effect beyond loading the class.
     */
    public static void ensureLoaded() {}

    /**
     * The description text is fixed and is applied to whichever channel is passed in.
     */
    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Urgent approve or deny requests for calls from a paired PC");
    }

    public static void setUniformAutoSize(
            TextView textView,
            int minimumTextSize,
            int maximumTextSize,
            int granularity
    ) {
        // All three sizes are read as raw pixels; for example, 12, 24 and 2 allow sizes 12, 14 and
        // so on up to 24 px.
        textView.setAutoSizeTextTypeUniformWithConfiguration(
                minimumTextSize,
                maximumTextSize,
                granularity,
                TypedValue.COMPLEX_UNIT_PX
        );
    }

    public static void setFontVariation(TextView textView, String variationSettings) {
        textView.setFontVariationSettings(variationSettings);
    }

    public static void setPresetAutoSizes(TextView textView, int[] presetSizes) {
        // Preset sizes are also read in pixels, not scaled units.
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void markImportantForAutofill(AutofillView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    /**
     * The text comes first and the target view second, the reverse of the framework call.
     */
    public static void setTooltip(CharSequence tooltipText, View view) {
        view.setTooltipText(tooltipText);
    }
}
