/*
 * Collects key and touch input on the UI thread and turns it into per-frame snapshots for the game
 * thread. Keys arrive through keyPressed and keyReleased into the held and latched bits, and
 * touches are queued as {action, x, y} arrays. The game thread calls flushEvents to apply the
 * queued touches and processInput to fix the frame's pressed keys, frame keys and tap. endFrame
 * then lets the next processInput take a new snapshot. Every method that touches this state is
 * synchronized on the single instance, which keeps the two threads consistent.
 */
package ralrarex.android.ui;

import java.util.ArrayDeque;

/**
 * Key and touch state of the game. GameView feeds it from the UI thread. A key is one bit:
 * digits 0-9 are bits 0-9, '*' bit 10, '#' bit 11, then left, up, right, down, select and the two
 * soft keys are bits 16 to 22. Held keys (getKeyState, isKeyDown) are live; pressed keys
 * (isPressed) are the keys that went down before the frame's processInput, so a press is seen in
 * exactly one frame (a step and its drawing). Touches wait in a queue until flushEvents, so they
 * change between steps only.
 */
public final class UiManager {

    /** 键位 */
    public static final int KEY_0 = 1;
    public static final int KEY_ASTERISK = 1 << 10;
    public static final int KEY_POUND = 1 << 11;
    public static final int KEY_LEFT = 1 << 16;
    public static final int KEY_UP = 1 << 17;
    public static final int KEY_RIGHT = 1 << 18;
    public static final int KEY_DOWN = 1 << 19;
    public static final int KEY_SELECT = 1 << 20;
    public static final int KEY_SOFT1 = 1 << 21;
    public static final int KEY_SOFT2 = 1 << 22;

    /** 触摸动作 */
    static final int TOUCH_DOWN = 0;
    static final int TOUCH_MOVE = 1;
    static final int TOUCH_UP = 2;

    private UiManager() {
    }

    public static synchronized UiManager getInstance() {
        if (instance == null)
            instance = new UiManager();
        return instance;
    }

    /** Called on the UI thread when a key goes down. */
    synchronized void keyPressed(int key) {
        // latched keeps the press even if the key is released before the next frame, so a press
        // shorter than a frame is still seen once.
        held |= key;
        latched |= key;
    }

    /** Called on the UI thread when a key goes up. */
    synchronized void keyReleased(int key) {
        // Only held is cleared: a release does not undo a press that is already latched.
        held &= ~key;
    }

    /** Queues a touch from the UI thread, in screen pixels of the 240 x 240 buffer. */
    synchronized void touch(int action, int x, int y) {
        touches.addLast(new int[] { action, x, y });
    }

    /**
     * Delivers the queued touches.
     */
    public synchronized void flushEvents() {
        int[] e;
        // Every queued touch is applied in order and only the last position remains. A down
        // anywhere in the batch sets the tap latch, even if an up follows it.
        while ((e = touches.pollFirst()) != null) {
            touchX = e[1];
            touchY = e[2];
            if (e[0] == TOUCH_DOWN) {
                touchDown = true;
                tapLatched = true;
                downX = e[1];
                downY = e[2];
            } else if (e[0] == TOUCH_UP) {
                touchDown = false;
            }
        }
    }

    /**
     * Starts a frame: the keys and the tap that came since the last frame become this frame's
     * presses. The queue calls this in every pass, but a frame (its step and its drawing) ends
     * only at GameView.tick, so calls before then keep the frame's input.
     */
    public synchronized void processInput() {
        // Repeated calls within one frame return here, so the frame's input stays fixed until
        // endFrame.
        if (!frameEnded)
            return;
        frameEnded = false;
        pressed = latched;
        // Latched keys are included, so a key pressed and released between frames counts as held
        // in this frame: latched 1 and held 0 give frameKeys 1.
        frameKeys = held | latched;
        // Cleared so that the next frame reports only new presses.
        latched = 0;
        tapped = tapLatched;
        tapLatched = false;
    }

    /** Ends the frame; the next processInput takes the input. */
    synchronized void endFrame() {
        frameEnded = true;
    }

    /**
     * Forgets every key, held ones included: a key still down counts again only after it is
     * released and pressed.
     */
    public synchronized void clearKeys() {
        // held is zeroed too, so a key that is physically still down reads as up until a later
        // keyPressed sets it again.
        held = 0;
        latched = 0;
        pressed = 0;
        frameKeys = 0;
    }

    /**
     * Drops the presses not yet handled; held keys stay held.
     */
    public synchronized void resetKeys() {
        latched = 0;
        pressed = 0;
    }

    public synchronized void clearTouches() {
        touches.clear();
        touchDown = false;
        // The tap latch is dropped along with the queue, so a touch made before this call never
        // reaches a frame.
        tapLatched = false;
        tapped = false;
    }

    /**
     * 当前按下的键
     */
    public synchronized int getKeyState() {
        return held;
    }

    /**
     * Whether any of the keys is held now.
     */
    public synchronized boolean isKeyDown(int keys) {
        return (held & keys) != 0;
    }

    /**
     * Whether any of the keys was pressed for this frame.
     */
    public synchronized boolean isPressed(int keys) {
        return (pressed & keys) != 0;
    }

    /** Whether any of the keys is held (or was tapped) in this frame. */
    synchronized boolean isHeld(int keys) {
        // Reads the frame's snapshot, not the live held bits; Input.isPressed calls this.
        return (frameKeys & keys) != 0;
    }

    public synchronized boolean isTouchDown() {
        return touchDown;
    }

    /** Whether a touch began for this frame. */
    public synchronized boolean isTapped() {
        return tapped;
    }

    public synchronized int getTouchX() {
        return touchX;
    }

    public synchronized int getTouchY() {
        return touchY;
    }

    /**
     * Where the last touch went down; a touch may have moved, or ended, before a frame sees it.
     */
    public synchronized int getDownX() {
        return downX;
    }

    public synchronized int getDownY() {
        return downY;
    }

    /**
     * Input option flags (the option chosen in the settings, as a bit). No input depends on them,
     * so they are not kept.
     */
    public void setFlags(int flags) {
    }

    /**
     * Shows or hides the soft-key bar under the game screen; the view takes it up at its next
     * refresh.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Turns the white screen flash on or off.
     */
    public static void toggleFlash() {
        // postInvalidate may be called from any thread, and it schedules a redraw so the change
        // shows.
        flash = !flash;
        GameView view = GameView.getInstance();
        if (view != null)
            view.postInvalidate();
    }

    public GameView getView() {
        return GameView.getInstance();
    }

    private static UiManager instance;

    /** 画面闪光中 */
    static volatile boolean flash;

    /** 显示软键栏 */
    volatile boolean enabled = true;

    /**
     * Starts true so the first processInput takes a snapshot.
     */
    private boolean frameEnded = true;
    /**
     * Live key bits; latched holds keys gone down since the last snapshot, and pressed and
     * frameKeys hold the current frame's snapshot.
     */
    private int held;
    private int latched;
    private int pressed;
    private int frameKeys;

    /**
     * Filled on the UI thread and drained by flushEvents on the game thread.
     */
    private final ArrayDeque<int[]> touches = new ArrayDeque<int[]>();
    private boolean touchDown;
    private boolean tapLatched;
    private boolean tapped;
    private int touchX;
    private int touchY;
    private int downX;
    private int downY;

}
