package ralrarex.android.ui;

/**
 * A piece of a menu sheet: the sheet's sprite it shows, the mode its form sets (in the sheets
 * here, the sprite's frame: 0 a button up, 1 a button down) and whether its animation runs.
 */
public final class Layer {

    public final int sprite;
    public int mode;
    public boolean running = true;

    Layer(int sprite) {
        this.sprite = sprite;
    }

    public void stop() {
        running = false;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
