/*
 * Robolectric tests that call the small SDK-compat helpers and then read back, through ordinary
 * Android getters, what those helpers set on real framework objects. Each test builds its own
 * views, builders and channels from the application context and checks several helpers at once.
 * Related values are compared as one list, so a failure shows all of them together.
 */
package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import app.channel.UiCompat;
import app.platform.compat.SdkCompatHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import widget.AutofillView;

@RunWith(RobolectricTestRunner.class)
public class CompatHelpersTest {
    /**
     * Application context from Robolectric, taken again for each test because JUnit creates a new
     * instance per test method.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void collectionInfoKeepsRowsAndColumnsApart() {
        AccessibilityNodeInfo.CollectionInfo list = AccessibilityCompat.createRowCollectionInfo(5);
        AccessibilityNodeInfo.CollectionInfo strip = AccessibilityCompat.createColumnCollectionInfo(4);
        AccessibilityNodeInfo.CollectionItemInfo row = AccessibilityCompat.createRowItemInfo(3, true);
        AccessibilityNodeInfo.CollectionItemInfo column = AccessibilityCompat.createColumnItemInfo(2, false);
        // A row collection of 5 reads as 5 by 1 and a column collection of 4 as 1 by 4: the
        // helpers set 1 for the other dimension.
        assertEquals(List.of(5, 1, 1, 4), List.of(list.getRowCount(), list.getColumnCount(), strip.getRowCount(), strip.getColumnCount()));
        // Row item 3 sits at column 0 and column item 2 at row 0, each spanning one cell; only the
        // row item was created as a heading.
        assertEquals(List.of(3, 0, 1, 1, 0, 2), List.of(row.getRowIndex(), row.getColumnIndex(), row.getRowSpan(), row.getColumnSpan(),
                column.getRowIndex(), column.getColumnIndex()));
        assertTrue(row.isHeading() && !column.isHeading());
    }

    @Test
    public void insetsWindowMetricsAndSdkFlags() {
        WindowInsets.Builder builder = new WindowInsets.Builder();
        AccessibilityCompat.setInsetsOnBuilder(builder, WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0));
        // Status-bar insets of 24 at the top come back from the built WindowInsets for that type,
        // proving the helper set them on the builder.
        assertEquals(24, builder.build().getInsets(WindowInsets.Type.statusBars()).top);
        View view = new View(context);
        AccessibilityCompat.clearInsetsAnimationCallback(view);
        // Only checks that current window insets can be read through the application context at
        // all.
        assertNotNull(WindowMetricsProvider.instance.getCurrentWindowInsets(context).insets);
        SdkCompatHelper.disableAutoHandwriting(view);
        assertFalse(view.isAutoHandwritingEnabled());
        // Package-info flags must carry GET_PERMISSIONS, while resolve-info flags stay empty at 0.
        assertEquals(PackageManager.GET_PERMISSIONS, SdkCompatHelper.getPackageInfoFlags().getValue());
        assertEquals(0L, SdkCompatHelper.getResolveInfoFlags().getValue());
        // Builds a 4 by 4 reader; the three helpers then set the max images, the PRIVATE format
        // and GPU-sampled usage, which are checked together below, with max images expected to be
        // 7.
        ImageReader.Builder images = SdkCompatHelper.createImageReaderBuilder(4, 4);
        SdkCompatHelper.limitMaxImages(images);
        SdkCompatHelper.setPrivateImageFormat(images);
        SdkCompatHelper.setUsageFlags(images);
        ImageReader reader = images.build();
        assertEquals(List.of(7, ImageFormat.PRIVATE, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE), List.of(reader.getMaxImages(), reader.getImageFormat(), reader.getUsage()));
    }

    @Test
    public void notificationChannelsAndViewHelpers() {
        // The call-approval channel is checked only after both mutators have run: its id, high
        // importance, vibration on, and a description that mentions calls.
        NotificationChannel calls = UiCompat.createCallApprovalChannel();
        UiCompat.enableChannelVibration(calls);
        UiCompat.setChannelDescription(calls);
        assertEquals(List.of("jarvix_call_approvals", NotificationManager.IMPORTANCE_HIGH, true), List.of(calls.getId(), calls.getImportance(), calls.shouldVibrate()));
        assertTrue(calls.getDescription().contains("calls"));
        // Find-phone uses high importance and commands use default, so those two channels differ
        // in importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, UiCompat.createFindPhoneChannel().getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, UiCompat.createCommandsChannel().getImportance());
        assertTrue(UiCompat.getSrgbColorSpace().isSrgb());
        TextView text = new TextView(context);
        // Uniform auto-size from 10 to 40 in steps of 2 reads back unchanged; the preset sizes
        // {12, 18} then make 18 the maximum.
        UiCompat.setUniformAutoSize(text, 10, 40, 2);
        assertEquals(List.of(10, 40, 2), List.of(text.getAutoSizeMinTextSize(), text.getAutoSizeMaxTextSize(), text.getAutoSizeStepGranularity()));
        UiCompat.setPresetAutoSizes(text, new int[] {12, 18});
        assertEquals(18, text.getAutoSizeMaxTextSize());
        UiCompat.setFontVariation(text, "'wght' 700");
        assertEquals("'wght' 700", text.getFontVariationSettings());
        // The tooltip helper takes the text first and the view second.
        UiCompat.setTooltip("Approve", text);
        assertEquals("Approve", text.getTooltipText());
        AutofillView field = new AutofillView(context);
        // Afterwards the view must report IMPORTANT_FOR_AUTOFILL_YES.
        UiCompat.markImportantForAutofill(field);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, field.getImportantForAutofill());
    }
}
