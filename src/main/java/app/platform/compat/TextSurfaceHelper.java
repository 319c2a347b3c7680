/*
 * Static wrappers for newer font, text-shaping and surface APIs. Together, shapeSpaceGlyphs and
 * getFirstFont give the font that a Paint resolves for a single space.
 */
package app.platform.compat;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class TextSurfaceHelper {
    public static Font.Builder createFontBuilder(Font font) {
        return new Font.Builder(font);
    }

    public static Font getFirstFont(PositionedGlyphs glyphs) {
        return glyphs.getFont(0);
    }

    public static PositionedGlyphs shapeSpaceGlyphs(Paint paint) {
        // Shapes the one-character string from index 0 to 1, with a context range also of 0 to 1,
        // at origin 0,0, left to right.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
    }

    public static void applyTransactionOnDraw(final AttachedSurfaceControl control, final SurfaceControl.Transaction transaction) {
        control.applyTransactionOnDraw(transaction);
    }
}
