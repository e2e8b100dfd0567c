/*
 * Wraps an Android Canvas with the game's drawing state. Setters store colour, alpha, tint and
 * anti-aliasing, and applyPaint copies them into the shape paint and the text paint; origin, clip
 * and matrix are rebuilt on the canvas by applyTransform from the save count taken at
 * construction. Shapes, lines and images all go through paint, so alpha, tint and clip reach them
 * alike. drawText and drawAligned parse colour tags in one pass that either measures or draws.
 */
package ralrarex.android.ui;

import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Drawing state over a Canvas: origin, clip, matrix, colour, blend weights, tint and
 * anti-aliasing. Coordinates are pixels from the origin; text is placed by the top of its line.
 */
public final class Graphics {

    private final Canvas canvas;
    /** Save count of the canvas when this Graphics was made; the state is applied above it. */
    private final int baseCount;
    private final Paint paint;
    private final Paint textPaint;
    private final Font font;
    /**
     * Applied after the origin translation; identity until setMatrix.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Reused by drawImage so that no rectangles are allocated per draw.
     */
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private int originX;
    private int originY;
    /** Clip in canvas pixels, already moved by the origin in force when it was set; null is none. */
    private RectF clip;
    /** Opaque 0xFFRRGGBB. */
    private int color = 0xFF000000;
    /**
     * 0..255, from setBlend; 255 is opaque.
     */
    private int alpha = 255;
    /**
     * Tint channels multiply drawn colours; 255, 255, 255 means no tint.
     */
    private int tintRed = 255;
    private int tintGreen = 255;
    private int tintBlue = 255;
    private boolean antiAlias;

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        // Recording the base count lets applyTransform undo only its own saves, keeping any state
        // the canvas had before.
        baseCount = canvas.getSaveCount();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        font = new Font(Font.DEFAULT_SIZE);
        // textPaint starts as a copy of the font's paint, taking its typeface and size from it.
        textPaint = new Paint(font.paint);
        // Applies the opaque black, untinted starting state to both paints.
        applyPaint();
    }

    /**
     * Packs a colour for setColor: 0xFF alpha, then red, green and blue bytes.
     */
    public static int rgb(int r, int g, int b) {
        // Each channel is masked to its low byte: rgb(255, 128, 0) is 0xFFFF8000.
        return 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    /**
     * Sets the colour of shapes and text from its red, green and blue bytes (0xRRGGBB); the
     * alpha byte is ignored, since transparency comes from setBlend.
     */
    public void setColor(int color) {
        // OR forces the alpha byte to 0xFF: 0x80112233 becomes 0xFF112233.
        this.color = 0xFF000000 | color;
        applyPaint();
    }

    public void setColor(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    /**
     * Mode 0 draws opaque. Any other mode mixes what is drawn with what is there, weighing the
     * new pixels by src / 255; the callers pass dst = 255 - src, the rest of the weight.
     */
    public void setBlend(int mode, int src, int dst) {
        // Only src sets the alpha, clamped to 0..255: mode 1 with src 128 draws at about half
        // strength.
        alpha = mode == 0 ? 255 : Math.max(0, Math.min(255, src));
        applyPaint();
    }

    /**
     * Multiplies the red, green and blue of everything drawn by r / 255, g / 255 and b / 255.
     * 255, 255, 255 draws colours unchanged.
     */
    public void setTint(int r, int g, int b) {
        // Stored as given; applyPaint packs them through rgb, which keeps each value's low byte.
        tintRed = r;
        tintGreen = g;
        tintBlue = b;
        applyPaint();
    }

    public int getTintRed() {
        return tintRed;
    }

    public int getTintGreen() {
        return tintGreen;
    }

    public int getTintBlue() {
        return tintBlue;
    }

    /**
     * Smooths edges, and filters images drawn scaled or under a matrix.
     */
    public void setAntiAlias(boolean antiAlias) {
        this.antiAlias = antiAlias;
        applyPaint();
    }

    public boolean isAntiAlias() {
        return antiAlias;
    }

    /**
     * Moves the origin to x, y canvas pixels; later coordinates count from there.
     */
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
        // applyTransform rebuilds clip, origin and matrix together; a clip set earlier stays where
        // it was in canvas pixels.
        applyTransform();
    }

    public int getOriginY() {
        return originY;
    }

    /**
     * A copy of the matrix applied after the origin; identity unless setMatrix was called.
     */
    public Matrix getMatrix() {
        return new Matrix(matrix);
    }

    /**
     * Transforms all later drawing by m after the origin is applied; null means identity.
     */
    public void setMatrix(Matrix m) {
        if (m == null) {
            matrix.reset();
        } else {
            matrix.set(m);
        }
        applyTransform();
    }

    /**
     * Limits drawing to the w x h rectangle at x, y (from the origin), replacing any clip.
     */
    public void setClip(float x, float y, float w, float h) {
        // Stored in canvas pixels because applyTransform clips before it translates: origin 10, 20
        // and setClip(0, 0, 50, 50) give 10, 20, 60, 70. The matrix does not move the clip.
        clip = new RectF(originX + x, originY + y, originX + x + w, originY + y + h);
        applyTransform();
    }

    public void resetClip() {
        clip = null;
        applyTransform();
    }

    /**
     * Back to the starting state: no matrix, no clip, opaque, untinted, not anti-aliased. The
     * origin, colour and font stay.
     */
    public void reset() {
        matrix.reset();
        clip = null;
        alpha = 255;
        tintRed = tintGreen = tintBlue = 255;
        antiAlias = false;
        // Both paints and the canvas are reapplied because reset touches values held in each.
        applyPaint();
        applyTransform();
    }

    public Font getFont() {
        return font;
    }

    /**
     * Fills the w x h rectangle at x, y.
     */
    public void fillRect(float x, float y, float w, float h) {
        // Zero or negative sizes draw nothing.
        if (w > 0 && h > 0) {
            canvas.drawRect(x, y, x + w, y + h, paint);
        }
    }

    /**
     * Outlines a rectangle one pixel wide whose edges are the columns x and x + w and the rows y
     * and y + h, so it covers w + 1 by h + 1 pixels.
     */
    public void drawRect(float x, float y, float w, float h) {
        if (w < 0 || h < 0) {
            return;
        }
        // The top row is always drawn. For w = 3, h = 2 it is 4 pixels at y, the bottom row is 4
        // pixels at y + 2 and each side is 1 pixel at y + 1: 4 x 3 in all. h = 0 draws only the
        // top row.
        fillRect(x, y, w + 1, 1);
        if (h > 0) {
            fillRect(x, y + h, w + 1, 1);
        }
        if (h > 1) {
            fillRect(x, y + 1, 1, h - 1);
            if (w > 0) {
                fillRect(x + w, y + 1, 1, h - 1);
            }
        }
    }

    /**
     * A one-pixel line from x1, y1 to x2, y2, both end pixels included.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        // Integer Bresenham: dy is kept negative and err tracks the distance from the true line. 2
        // * err >= dy steps x, 2 * err <= dx steps y, and both together step diagonally.
        int dx = Math.abs(x2 - x1);
        int dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx + dy;
        int x = x1;
        int y = y1;
        while (true) {
            // Each pixel is a 1 x 1 rectangle in paint, so tint, alpha, clip and matrix apply.
            // From (0, 0) to (3, 1) it draws (0, 0), (1, 0), (2, 1), (3, 1).
            canvas.drawRect(x, y, x + 1, y + 1, paint);
            if (x == x2 && y == y2) {
                break;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /**
     * Draws the whole image with its top-left corner at x, y.
     */
    public void drawImage(Image image, float x, float y) {
        // For bitmaps the paint's alpha, tint filter and filtering apply, but its colour does not.
        canvas.drawBitmap(image.getBitmap(), x, y, paint);
    }

    /**
     * Draws the source rectangle sx, sy, sw, sh of the image stretched over the destination
     * rectangle dx, dy, dw, dh.
     */
    public void drawImage(Image image, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
        // sw and sh are a width and a height in image pixels; the destination is in
        // origin-relative coordinates under the matrix.
        srcRect.set(sx, sy, sx + sw, sy + sh);
        dstRect.set(dx, dy, dx + dw, dy + dh);
        canvas.drawBitmap(image.getBitmap(), srcRect, dstRect, paint);
    }

    /**
     * Copies the w x h part of the image at sx, sy to dx, dy, unscaled.
     */
    public void drawRegion(Image image, int dx, int dy, int sx, int sy, int w, int h) {
        drawImage(image, dx, dy, w, h, sx, sy, w, h);
    }

    /**
     * Plain text with the top-left of its line at x, y.
     */
    public void drawString(String s, float x, float y) {
        // Adding font.ascent() to y turns the line top given here into the baseline that
        // Canvas.drawText expects.
        canvas.drawText(s, x, y + font.ascent(), textPaint);
    }

    /**
     * Text with colour markup, left edge at x and top at y. A part between
     * &lt;co=RRGGBB&gt; and &lt;/co&gt; is drawn in that colour; the rest in the current colour.
     */
    public void drawText(String s, int x, int y) {
        drawMarkup(s, x, y, true);
    }

    /**
     * Text with colour markup, top at y, aligned on x by anchor: 2 centres it, 4 puts its right
     * edge there, anything else its left edge.
     */
    public void drawAligned(String s, int x, int y, int anchor) {
        float left = x;
        // The width comes from a measuring pass started at x 0. Bit 2 is tested first, so anchor 6
        // centres: width 60 at x = 120 gives left = 90.
        if ((anchor & 2) != 0) {
            left -= drawMarkup(s, 0, 0, false) / 2F;
        } else if ((anchor & 4) != 0) {
            left -= drawMarkup(s, 0, 0, false);
        }
        drawMarkup(s, left, y, true);
    }

    /**
     * Walks s part by part, drawing each when draw is set, and returns the width of its text.
     */
    private float drawMarkup(String s, float x, float y, boolean draw) {
        // colors is a stack of open tag colours; colors[depth] is the colour of the text in
        // progress, and depth 0 holds the current colour.
        int[] colors = new int[8];
        int depth = 0;
        colors[0] = color;
        float baseline = y + font.ascent();
        int start = 0;
        int i = 0;
        // Runs one step past the end so the last iteration flushes the trailing text and then
        // breaks.
        while (i <= s.length()) {
            int tagEnd = -1;
            int next = colors[depth];
            boolean open = false;
            if (i < s.length() && s.charAt(i) == '<') {
                // A closing tag counts only while a colour is open; a stray one stays plain text.
                if (s.startsWith("</co>", i) && depth > 0) {
                    tagEnd = i + 5;
                } else if (s.startsWith("<co=", i)) {
                    int close = s.indexOf('>', i);
                    // At least one hex digit is needed, and a missing '>' gives -1, which also
                    // fails; an unparsed tag leaves its '<' as plain text. Example: the tag
                    // "<co=FF0000>" pushes 0xFFFF0000.
                    if (close > i + 4) {
                        try {
                            next = 0xFF000000 | Integer.parseInt(s.substring(i + 4, close), 16);
                            tagEnd = close + 1;
                            open = true;
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
            if (tagEnd < 0 && i < s.length()) {
                i++;
                continue;
            }
            if (i > start) {
                if (draw) {
                    textPaint.setColor(colors[depth]);
                    // setAlpha follows setColor because setColor replaces the alpha with the
                    // colour's own 0xFF.
                    textPaint.setAlpha(alpha);
                    canvas.drawText(s, start, i, x, baseline, textPaint);
                }
                // x ends as the start x plus the text width, so with x 0, as in drawAligned's
                // measuring pass, the return value is the width.
                x += textPaint.measureText(s, start, i);
            }
            if (tagEnd < 0) {
                break;
            }
            if (open) {
                // Doubles the stack when the next push would fill it: 8 slots become 16.
                if (depth + 1 == colors.length) {
                    colors = java.util.Arrays.copyOf(colors, colors.length * 2);
                }
                colors[++depth] = next;
            } else {
                depth--;
            }
            // Text after the tag starts a new part.
            i = start = tagEnd;
        }
        if (draw) {
            // Puts textPaint back to the current colour for drawString.
            textPaint.setColor(color);
            textPaint.setAlpha(alpha);
        }
        return x;
    }

    private void applyPaint() {
        LightingColorFilter tint = null;
        // A LightingColorFilter multiplies each channel by its tint / 255 and adds 0: tint 128,
        // 255, 255 roughly halves red. With no tint the filter is null, so none is applied.
        if (tintRed != 255 || tintGreen != 255 || tintBlue != 255) {
            tint = new LightingColorFilter(rgb(tintRed, tintGreen, tintBlue), 0);
        }
        paint.setColor(color);
        // Alpha is set after the colour, for the same reason as in drawMarkup.
        paint.setAlpha(alpha);
        paint.setColorFilter(tint);
        paint.setAntiAlias(antiAlias);
        // Bitmap filtering follows anti-aliasing. textPaint's anti-aliasing is never set here and
        // stays as copied from the font.
        paint.setFilterBitmap(antiAlias);
        textPaint.setColor(color);
        textPaint.setAlpha(alpha);
        textPaint.setColorFilter(tint);
    }

    /**
     * Puts the canvas back to its state when this Graphics was made, then applies clip, origin
     * and matrix over it.
     */
    private void applyTransform() {
        // Dropping back to the base count first means each call leaves at most one save above it,
        // however often it runs.
        canvas.restoreToCount(baseCount);
        // With nothing to apply, the canvas stays at its base state with no extra save.
        if (clip == null && originX == 0 && originY == 0 && matrix.isIdentity()) {
            return;
        }
        canvas.save();
        // The clip goes on before the translation, so it stays in canvas pixels; the matrix comes
        // last and so works in origin-relative coordinates.
        if (clip != null) {
            canvas.clipRect(clip);
        }
        canvas.translate(originX, originY);
        canvas.concat(matrix);
    }
}
