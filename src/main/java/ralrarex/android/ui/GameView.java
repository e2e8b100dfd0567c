/*
 * Shows the game's fixed 240 x 240 screen and feeds it input. The game thread draws into the back
 * image through beginDraw, then endDraw copies it under the front bitmap's lock into front and
 * counts it as published. onDraw, on the UI thread, draws front scaled into the layout rectangle,
 * records the frame as shown and wakes sync. refresh works out that rectangle and the soft-key bar
 * from the view size. Labels pass from setTitle through update to onDraw, and keys and touches are
 * turned into UiManager bits or screen pixels.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import ralrarex.android.scene.Scene;

/**
 * The game's view. The game draws a 240 x 240 screen into a back buffer (beginDraw, endDraw);
 * endDraw publishes it and the view shows it scaled to fit, centred above a bar with the two
 * soft-key labels. Keys and touches go to UiManager: touches on the screen in screen pixels,
 * touches on the bar as the soft keys. The last view made is the instance.
 */
public class GameView extends View {

    /** 画面尺寸 */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 240;

    /** Longest wait of sync, in ms. */
    private static final int SYNC_TIMEOUT = 200;

    public GameView(Context context) {
        super(context);
        // The last view built becomes the static instance; the field is volatile so the game
        // thread sees it.
        instance = this;
        back.getBitmap().eraseColor(Color.BLACK);
        front.eraseColor(Color.BLACK);
        // SRC makes endDraw's copy replace the front pixels, alpha included, instead of blending
        // them over the previous frame.
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Filtering smooths the 240 x 240 frame when it is scaled up to the view.
        screenPaint.setFilterBitmap(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Only an Activity context binds IApplication; any other context leaves it unbound.
        if (context instanceof Activity)
            IApplication.init((Activity) context);
    }

    public static GameView getInstance() {
        return instance;
    }

    public Scene getScene() {
        return scene;
    }

    /**
     * A Graphics on the back buffer, in its starting state. The buffer keeps what was drawn in
     * earlier frames.
     */
    public Graphics beginDraw() {
        // A new Canvas and Graphics every call, so origin, clip, tint and matrix never carry over
        // from the last frame; only the pixels do.
        return new Graphics(new Canvas(back.getBitmap()));
    }

    /**
     * Publishes the back buffer; the view shows it at its next draw.
     */
    public void endDraw() {
        // front's monitor covers both the pixel copy and the counter, so onDraw never draws a
        // half-copied frame and sync reads a counter that matches the pixels.
        synchronized (front) {
            frontCanvas.drawBitmap(back.getBitmap(), 0, 0, copyPaint);
            published++;
        }
        // postInvalidate, because endDraw runs on the game thread.
        postInvalidate();
    }

    /**
     * Waits, at most SYNC_TIMEOUT ms, until the view has drawn the last published frame. Returns
     * at once on the UI thread (which does the drawing) and while the view is not shown.
     */
    public void sync() {
        // On the UI thread the wait could never end, since onDraw there is what raises shown; a
        // view that is not shown gets no draw to wait for.
        if (Looper.myLooper() == Looper.getMainLooper() || !isShown())
            return;
        long end = System.currentTimeMillis() + SYNC_TIMEOUT;
        synchronized (front) {
            try {
                long left;
                // The remaining time is worked out again after every wake, so spurious wakes are
                // absorbed: woken after 120 of 200 ms, it waits at most 80 more. A timeout just
                // returns.
                while (shown < published && (left = end - System.currentTimeMillis()) > 0)
                    front.wait(left);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller after the wait is cut short.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sets the soft-key labels (left, right); they are shown from the next frame's update.
     */
    public void setTitle(String title, String message) {
        synchronized (labels) {
            // Nulls become empty strings, so update's equals and onDraw's drawText never get null.
            labels[0] = title == null ? "" : title;
            labels[1] = message == null ? "" : message;
        }
    }

    /**
     * Lays the screen and the soft-key bar out again for the view's size and the bar setting,
     * and redraws when that changed.
     */
    public void refresh() {
        int w = getWidth();
        int h = getHeight();
        int bar = 0;
        // The bar takes space only while UiManager's enabled flag is set; otherwise bar stays 0
        // and the screen gets the whole view.
        if (UiManager.getInstance().enabled)
            bar = Math.min(h / 4, (int) (BAR_HEIGHT * getResources().getDisplayMetrics().density));
        // Largest scale at which both sides fit above the bar, never negative. With w = 480, h =
        // 800 and bar 80: min(2.0, 3.0) = 2.0, so left = 0 and top = (720 - 480) / 2 = 120.
        float scale = Math.max(0F, Math.min((float) w / WIDTH, (float) (h - bar) / HEIGHT));
        float left = (w - WIDTH * scale) / 2F;
        float top = (h - bar - HEIGHT * scale) / 2F;
        RectF place = new RectF(left, top, left + WIDTH * scale, top + HEIGHT * scale);
        // layout's lock keeps the rectangle and the bar fields consistent for onDraw and
        // onTouchEvent.
        synchronized (layout) {
            // An unchanged layout returns without posting a redraw.
            if (layout.equals(place) && barTop == h - bar && barHeight == bar)
                return;
            layout.set(place);
            barTop = h - bar;
            barHeight = bar;
        }
        postInvalidate();
    }

    /**
     * Ends the frame's input: the next frame takes the keys pressed from now on.
     */
    public static void tick() {
        // Static: it only signals UiManager and does not touch any view.
        UiManager.getInstance().endFrame();
    }

    /**
     * Brings the labels set since the last frame onto the bar.
     */
    public void update() {
        boolean changed = false;
        synchronized (labels) {
            for (int i = 0; i < 2; i++) {
                // shownLabels is what onDraw reads; a redraw is posted only when one of the two
                // labels really changed.
                if (!labels[i].equals(shownLabels[i])) {
                    shownLabels[i] = labels[i];
                    changed = true;
                }
            }
        }
        if (changed)
            postInvalidate();
    }

    /**
     * Lets the input that came from the UI thread through (the frame loop calls this while it
     * waits).
     */
    public void processEvents() {
        UiManager.getInstance().flushEvents();
    }

    /**
     * Redraws the view from any thread; full also lays it out again. On the UI thread this is
     * View's own invalidate(boolean).
     */
    public void invalidate(boolean full) {
        // On the UI thread this is plain View behaviour; from another thread a full request lays
        // the view out again first and then posts the redraw.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.invalidate(full);
            return;
        }
        if (full)
            refresh();
        postInvalidate();
    }

    /**
     * Takes the keys when it is put on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Focus is taken here so key events reach onKeyDown without the user tapping the view
        // first.
        requestFocus();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change recomputes the screen rectangle and the bar.
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        int bar;
        int barY;
        // The layout is copied into screen under its lock, so the drawing below uses one
        // consistent snapshot.
        synchronized (layout) {
            screen.set(layout);
            bar = barHeight;
            barY = barTop;
        }
        synchronized (front) {
            canvas.drawBitmap(front, null, screen, screenPaint);
            // Every frame published so far counts as shown; notifyAll wakes any thread blocked in
            // sync.
            shown = published;
            front.notifyAll();
        }
        // While UiManager.flash is set, the screen area is covered with white for this draw.
        if (UiManager.flash) {
            plainPaint.setColor(Color.WHITE);
            canvas.drawRect(screen, plainPaint);
        }
        if (bar > 0) {
            int w = getWidth();
            plainPaint.setColor(Color.DKGRAY);
            canvas.drawRect(0, barY, w, barY + bar, plainPaint);
            plainPaint.setColor(Color.GRAY);
            // A 2-pixel divider at the middle of the bar marks where the two soft keys meet.
            canvas.drawRect(w / 2F - 1, barY, w / 2F + 1, barY + bar, plainPaint);
            labelPaint.setColor(Color.WHITE);
            labelPaint.setTextSize(bar / 2F);
            // ascent is negative, so this centres the text's box in the bar: bar 80, ascent -30,
            // descent 8 gives y = barY + (80 + 30 - 8) / 2 = barY + 51.
            float y = barY + (bar - labelPaint.ascent() - labelPaint.descent()) / 2F;
            float pad = bar / 4F;
            String[] text;
            synchronized (labels) {
                // The pair is cloned under the lock so the text is drawn without holding it.
                text = shownLabels.clone();
            }
            labelPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(text[0], pad, y, labelPaint);
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text[1], w - pad, y, labelPaint);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = keyBit(keyCode);
        // Keys the game does not map get View's default handling; mapped keys are consumed.
        if (key == 0)
            return super.onKeyDown(keyCode, event);
        // Auto-repeat is not a new press.
        if (event.getRepeatCount() == 0)
            UiManager.getInstance().keyPressed(key);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = keyBit(keyCode);
        if (key == 0)
            return super.onKeyUp(keyCode, event);
        UiManager.getInstance().keyReleased(key);
        return true;
    }

    /**
     * The first pointer only. A touch that starts on the bar is the soft key under it until
     * it ends; one that starts above goes to UiManager in screen pixels.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        UiManager ui = UiManager.getInstance();
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            synchronized (layout) {
                // A press on the bar picks a soft key by half of the view's width: width 480 and x
                // = 100 give KEY_SOFT1.
                if (barHeight > 0 && y >= barTop)
                    touchKey = x < getWidth() / 2F ? UiManager.KEY_SOFT1 : UiManager.KEY_SOFT2;
                else
                    touchKey = 0;
            }
            if (touchKey != 0)
                ui.keyPressed(touchKey);
        }
        // Once a touch holds a soft key, all its events go here until it ends, even if the finger
        // moves up over the screen.
        if (touchKey != 0) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                ui.keyReleased(touchKey);
                touchKey = 0;
            }
            return true;
        }
        int kind;
        // Other actions, such as a second pointer, are consumed but not passed on.
        if (action == MotionEvent.ACTION_DOWN)
            kind = UiManager.TOUCH_DOWN;
        else if (action == MotionEvent.ACTION_MOVE)
            kind = UiManager.TOUCH_MOVE;
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            kind = UiManager.TOUCH_UP;
        else
            return true;
        int sx;
        int sy;
        synchronized (layout) {
            // Scale 0 means no layout yet; the touch is dropped and no division by zero happens.
            float scale = layout.width() / WIDTH;
            if (scale <= 0F)
                return true;
            // floor keeps points left of or above the screen negative instead of rounding them to
            // 0; values are not clamped to 0..239. With left 0, top 120 and scale 2, a touch at
            // (100, 130) becomes (50, 5).
            sx = (int) Math.floor((x - layout.left) / scale);
            sy = (int) Math.floor((y - layout.top) / scale);
        }
        ui.touch(kind, sx, sy);
        return true;
    }

    /**
     * Keys let go while another window has the focus never come back up here, so all keys are
     * released when the focus goes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            // touchKey is cleared as well, so a bar touch in progress stops holding its soft key.
            UiManager.getInstance().clearKeys();
            touchKey = 0;
        }
    }

    /**
     * The UiManager bit of an Android key, 0 for keys the game does not use. Menu is the left
     * soft key and back the right one.
     */
    private static int keyBit(int keyCode) {
        // Digits map to consecutive bits from KEY_0: KEYCODE_5 gives KEY_0 << 5.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
            return UiManager.KEY_0 << (keyCode - KeyEvent.KEYCODE_0);
        switch (keyCode) {
        case KeyEvent.KEYCODE_STAR:
            return UiManager.KEY_ASTERISK;
        case KeyEvent.KEYCODE_POUND:
            return UiManager.KEY_POUND;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return UiManager.KEY_LEFT;
        case KeyEvent.KEYCODE_DPAD_UP:
            return UiManager.KEY_UP;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return UiManager.KEY_RIGHT;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return UiManager.KEY_DOWN;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            return UiManager.KEY_SELECT;
        case KeyEvent.KEYCODE_SOFT_LEFT:
        case KeyEvent.KEYCODE_MENU:
            return UiManager.KEY_SOFT1;
        case KeyEvent.KEYCODE_SOFT_RIGHT:
        case KeyEvent.KEYCODE_BACK:
            return UiManager.KEY_SOFT2;
        }
        return 0;
    }

    /** Height of the soft-key bar in dp. */
    private static final int BAR_HEIGHT = 40;

    private static volatile GameView instance;

    private final Scene scene = new Scene();

    /** 后台缓冲，游戏线程绘制 */
    private final Image back = Image.create(WIDTH, HEIGHT);

    /** 已发布的画面，也是 published/shown 的锁 */
    private final Bitmap front = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Canvas frontCanvas = new Canvas(front);
    /**
     * published counts endDraw calls and shown the count onDraw last drew; both are guarded by
     * front.
     */
    private int published;
    private int shown;

    private final Paint copyPaint = new Paint();
    private final Paint screenPaint = new Paint();
    private final Paint plainPaint = new Paint();
    /**
     * Anti-aliased so the bar labels stay smooth at any text size.
     */
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Where the screen goes in the view; also the lock of barTop and barHeight. */
    private final RectF layout = new RectF();
    /**
     * barTop is the y of the bar's top edge in view pixels; barHeight 0 means there is no bar.
     */
    private int barTop;
    private int barHeight;
    /** Used by onDraw only. */
    private final RectF screen = new RectF();

    /** Set labels, and the ones on the bar; labels is their lock. */
    private final String[] labels = { "", "" };
    private final String[] shownLabels = { "", "" };

    /** Soft key held by the touch going on, or 0. UI thread only. */
    private int touchKey;

}
