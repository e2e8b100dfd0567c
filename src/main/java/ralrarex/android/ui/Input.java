/*
 * Gives the map one shared reader of held keys that only forwards to UiManager's per-frame key
 * bits, so it sees the input processInput fixed for the frame.
 */
package ralrarex.android.ui;

/**
 * Held keys as the map reads them: a key counts in every frame it is down, and a press shorter
 * than a frame still counts in one frame. Bits as in UiManager.
 */
public final class Input {

    private Input() {
    }

    public static Input getInstance() {
        return instance;
    }

    /**
     * Whether any of the keys is held in this frame.
     */
    public boolean isPressed(int keys) {
        return UiManager.getInstance().isHeld(keys);
    }

    private static final Input instance = new Input();

}
