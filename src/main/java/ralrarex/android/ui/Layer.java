/*
 * Sheet piece that takes stop and setMode calls and does nothing with them; ResourceSet creates
 * one for each layer row.
 */
package ralrarex.android.ui;

/**
 * A piece of a menu sheet. Forms stop its animation and set its mode (in the sheets here, the
 * sprite's frame: 0 a button up, 1 a button down), but nothing draws it, so neither is kept.
 */
public final class Layer {

    Layer() {
    }

    public void stop() {
    }

    public void setMode(int mode) {
    }
}
