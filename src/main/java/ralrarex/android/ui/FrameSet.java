/*
 * frames[frame][part] holds one part record. A frame is drawn by cutting each of its parts out of
 * an image with Graphics.drawRegion, at the sprite position plus the part's offset. The overloads
 * differ only in the image each part uses: its own entry of an image array, or one image for all
 * parts.
 */
package ralrarex.android.ui;

/**
 * A sprite of a sheet: numbered frames, each made of parts cut from the sheet's images. A part
 * is {0, image, x, y, w, h, dx, dy}: the w x h piece at x, y of images[image], drawn dx, dy from
 * the sprite's position (entry 0 is unused and always 0).
 */
public final class FrameSet {

    private final int[][][] frames;

    /**
     * The array is kept without a copy, and getFrame hands out its inner arrays.
     */
    FrameSet(int[][][] frames) {
        this.frames = frames;
    }

    /**
     * Part number part of frame number frame, in the layout above. The array is the sprite's
     * own and must not be changed.
     */
    public int[] getFrame(int frame, int part) {
        return frames[frame][part];
    }

    /**
     * Draws frame 0, each part from its own image.
     */
    public void draw(Graphics g, float x, float y, Image[] images) {
        draw(g, x, y, images, 0);
    }

    /**
     * Draws a frame, each part from its own image.
     */
    public void draw(Graphics g, float x, float y, Image[] images, int frame) {
        for (int[] p : frames[frame]) {
            // The position is truncated before the offsets are added, so x 10.7 with dx 3 draws at
            // 13. p[2] to p[5] are passed in record order.
            g.drawRegion(images[p[1]], (int) x + p[6], (int) y + p[7], p[2], p[3], p[4], p[5]);
        }
    }

    /**
     * Draws a frame with every part cut from the given image.
     */
    public void draw(Graphics g, float x, float y, Image image, int frame) {
        for (int[] p : frames[frame]) {
            g.drawRegion(image, (int) x + p[6], (int) y + p[7], p[2], p[3], p[4], p[5]);
        }
    }
}
