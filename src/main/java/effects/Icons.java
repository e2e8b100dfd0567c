/*
 * Gives forms the logical screen size and records the touch regions they mark while painting, so a
 * tap can be matched to what was drawn. Regions belong to one frame: the first mark in a new
 * FrameLoop frame drops the previous frame's regions, and clearRegions drops them when a form
 * changes. Scroll bars read the marked row tags back to place their thumb.
 */
package effects;

import java.util.Vector;

import android.graphics.Matrix;

import app.form.FrameLoop;
import ralrarex.android.param.ParamList;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.UiManager;

/**
 * The screen layer the forms draw on: its size, and the touch regions the forms mark while they
 * paint (draw, drawScrollBar). The regions of the last painted frame stay until the next one, so
 * a tap can be matched to what was drawn under it.
 */
public final class Icons {

    /** Region tags: the index lives in the low bits, the kind of list above them. */
    private static final int INDEX_MASK = 0xFFFF;

    private static Icons instance;

    /** Regions of the last painted frame: kind, x, y, w, h, tag. */
    private final Vector<int[]> regions = new Vector<int[]>();

    /** FrameLoop.frameCount of the frame the regions were marked in. */
    private int regionFrame = -1;

    private Icons() {
    }

    public static synchronized Icons getInstance() {
        if (instance == null)
            instance = new Icons();
        return instance;
    }

    /** Width of the logical screen in pixels. */
    public int getWidth() {
        return GameView.WIDTH;
    }

    /** Height of the logical screen in pixels. */
    public int getHeight() {
        return GameView.HEIGHT;
    }

    /**
     * Whether the screen is the wide layout (wider than tall), which shows more of the map on
     * each side.
     */
    public boolean isCompact() {
        // A square screen counts as not compact.
        return getWidth() > getHeight();
    }

    /**
     * Whether the player holds the screen (a touch is down), as while dragging the map.
     */
    public boolean isLocked() {
        return UiManager.getInstance().isTouchDown();
    }

    /**
     * Marks the w x h rectangle at x, y as a touch region of the given kind and tag for this
     * frame, and shades it while a touch is down inside it.
     */
    public static void draw(Graphics g, int kind, int x, int y, int w, int h, int tag) {
        // The region is marked whether or not a touch is down; the shade appears only while the
        // touch point lies inside it, right and bottom edges excluded.
        getInstance().mark(kind, x, y, w, h, tag);
        UiManager ui = UiManager.getInstance();
        if (ui.isTouchDown() && contains(x, y, w, h, ui.getTouchX(), ui.getTouchY())) {
            g.setColor(Graphics.rgb(255, 255, 255));
            g.setBlend(1, 96, 159);
            g.fillRect(x, y, w, h);
            g.setBlend(0, 255, 0);
        }
    }

    /**
     * Draws the image turned by transform (0 as it is, 1 flipped upside down, 2 mirrored, 3
     * turned half round, 4 mirrored and turned 270 degrees, 5 turned 90, 6 turned 270, 7 mirrored
     * and turned 90; turns are clockwise), its top at y; anchor 2 centres it on x, 4 puts its
     * right edge there, anything else its left edge.
     */
    public static void drawImage(Graphics g, int x, int y, Image image, int transform, int anchor) {
        int w = image.getWidth();
        int h = image.getHeight();
        boolean mirror = transform == 1 || transform == 2 || transform == 4 || transform == 7;
        int[] degrees = { 180, 0, 0, 180, 270, 90, 270, 90 };
        int turn = transform >= 0 && transform < degrees.length ? degrees[transform] : 0;
        // Quarter turns swap width and height for anchoring: transform 5 on a 30x10 image with
        // anchor 2 at x=100 gives drawnW 10 and left 95.
        int drawnW = turn % 180 == 0 ? w : h;
        int drawnH = turn % 180 == 0 ? h : w;
        int left = x;
        // Anchor is read as bits, so when both 2 and 4 are set, centring wins.
        if ((anchor & 2) != 0)
            left -= drawnW / 2;
        else if ((anchor & 4) != 0)
            left -= drawnW;
        if (!mirror && turn == 0) {
            g.drawImage(image, left, y);
            return;
        }
        // Mirroring and turning happen about the image centre, then the translation puts the
        // turned box's top-left at left, y. For a 30x10 image turned 90, the box becomes 10x30
        // with its top-left at (10, -10); the translation by left-10 and y+10 moves it to (left,
        // y).
        Matrix m = new Matrix();
        if (mirror)
            m.postScale(-1F, 1F, w / 2F, h / 2F);
        m.postRotate(turn, w / 2F, h / 2F);
        m.postTranslate(left + (drawnW - w) / 2F, y + (drawnH - h) / 2F);
        // The transform is prepended to the canvas's current matrix, and the saved matrix is
        // restored in finally, so a failing draw still leaves later drawing under the prior
        // matrix.
        Matrix saved = g.getMatrix();
        Matrix combined = new Matrix(saved);
        combined.preConcat(m);
        g.setMatrix(combined);
        try {
            g.drawImage(image, 0, 0);
        } finally {
            g.setMatrix(saved);
        }
    }

    /**
     * A vertical scroll bar in the w x h rectangle at x, y for a list whose rows were marked with
     * draw this frame. params.values are {rows in all, rows shown, tag of the rows' list}; the
     * first row shown is the lowest index marked under that list tag. Flag 512 draws the track
     * only, and flag 2 leaves the bar without a touch region; the list passes both when all its
     * rows fit.
     */
    public static void drawScrollBar(Graphics g, int kind, int x, int y, int w, int h, int tag, ParamList params) {
        int total = params.values[0];
        int shown = params.values[1];
        int rowTag = params.values[2];
        g.setColor(Graphics.rgb(200, 188, 160));
        g.fillRect(x, y, w, h);
        // A thumb appears only when the rows overflow and some are shown, which also keeps both
        // divisions below from dividing by zero.
        if ((params.flags & 512) == 0 && total > shown && shown > 0) {
            // The rows must be marked before the bar in the same frame; otherwise first falls back
            // to 0 and the thumb sits at the top.
            int first = getInstance().firstIndex(rowTag);
            // With h=100, total 20 and shown 5, the length is 25; first 6 puts top at y+75*6/15 =
            // y+30, and any first past 15 is capped at y+75.
            int length = Math.max(4, h * shown / total);
            int top = y + (h - length) * Math.min(first, total - shown) / (total - shown);
            g.setColor(Graphics.rgb(90, 70, 40));
            g.fillRect(x, top, w, length);
        }
        if ((params.flags & 2) == 0)
            getInstance().mark(kind, x, y, w, h, tag);
    }

    /**
     * Forgets the marked regions (a new form is about to paint).
     */
    synchronized void clearRegions() {
        // Resetting regionFrame makes firstIndex find nothing until something is marked again.
        regions.removeAllElements();
        regionFrame = -1;
    }

    private synchronized void mark(int kind, int x, int y, int w, int h, int tag) {
        int frame = FrameLoop.getInstance().frameCount;
        // Regions are only discarded at the first mark of a new frame, so the last painted frame's
        // regions stay readable until then.
        if (frame != regionFrame) {
            regions.removeAllElements();
            regionFrame = frame;
        }
        // A tag marked again in the same frame moves its region.
        for (int i = 0; i < regions.size(); i++) {
            // Every add passes this check, so a tag is never held twice and removing the first
            // match is enough.
            if (regions.elementAt(i)[5] == tag) {
                regions.removeElementAt(i);
                break;
            }
        }
        // The tag sits at index 5, which the search above and firstIndex read.
        regions.addElement(new int[] { kind, x, y, w, h, tag });
    }

    /** The lowest index marked under the list tag in this frame; 0 when none is. */
    private synchronized int firstIndex(int listTag) {
        int first = -1;
        if (regionFrame == FrameLoop.getInstance().frameCount) {
            for (int i = 0; i < regions.size(); i++) {
                int tag = regions.elementAt(i)[5];
                // A row matches when its high bits equal listTag, so listTag's low 16 bits must be
                // zero. With tags 0x30007 and 0x30004 under list 0x30000, first becomes 4.
                if ((tag & ~INDEX_MASK) == listTag && (first < 0 || (tag & INDEX_MASK) < first))
                    first = tag & INDEX_MASK;
            }
        }
        // No match leaves -1, which is returned as 0.
        return Math.max(first, 0);
    }

    private static boolean contains(int x, int y, int w, int h, int px, int py) {
        // The rectangle is half-open: x+w and y+h lie outside it.
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
