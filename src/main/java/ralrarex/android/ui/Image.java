/*
 * Holds a Bitmap as a drawable image: create makes a transparent ARGB_8888 one, getGraphics lazily
 * builds one Graphics on it, and dispose recycles the pixels.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A picture held in a Bitmap. Images made by create can be drawn on through getGraphics.
 */
public final class Image {

    private Bitmap bitmap;
    /**
     * Built on first use and kept, so drawing state persists between getGraphics calls.
     */
    private Graphics graphics;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * A new w x h image, fully transparent.
     */
    public static Image create(int w, int h) {
        return new Image(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * A Graphics that draws into this image. The same one is returned on every call.
     */
    public Graphics getGraphics() {
        if (graphics == null) {
            graphics = new Graphics(new Canvas(bitmap));
        }
        return graphics;
    }

    /**
     * Frees the pixels. The image must not be drawn afterwards.
     */
    public void dispose() {
        graphics = null;
        // The null and isRecycled checks mean a second dispose does nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
