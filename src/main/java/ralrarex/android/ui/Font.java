/*
 * Owns an anti-aliased Paint with a fixed text size, used both to measure text and, through the
 * package-visible paint field, to draw it. The ascent is read once from the font metrics when the
 * Font is made.
 */
package ralrarex.android.ui;

import android.graphics.Paint;

/**
 * Text face and size used by a Graphics. Widths are measured with the same Paint settings the
 * text is drawn with.
 */
public final class Font {

    /** Pixel size of the text every Graphics starts with. */
    static final float DEFAULT_SIZE = 12F;

    final Paint paint;

    /** Distance from the top of a line to its baseline; the size never changes after this. */
    private final float ascent;

    Font(float size) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        // Android reports the ascent as negative, since it lies above the baseline, so it is
        // negated here.
        ascent = -paint.getFontMetrics().ascent;
    }

    /**
     * Width in pixels of s drawn in this font, rounded up.
     */
    public int stringWidth(String s) {
        // Rounded up so that a box sized from this width never cuts off part of a pixel.
        return (int) Math.ceil(paint.measureText(s));
    }

    /** Distance from the top of a line to its baseline. */
    float ascent() {
        return ascent;
    }
}
