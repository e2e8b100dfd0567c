/*
 * Keeps one lazily created, shared flag saying the map's effects layer must be redrawn. The
 * synchronized getter gives every thread the same instance.
 */
package effects;

/**
 * Holds the redraw request of the map's effects layer.
 */
public final class EffectHost {

    private static EffectHost instance;

    /** Set while the effects wait to be drawn again; the map clears it when the camera jumps. */
    public boolean needsRedraw;

    private EffectHost() {
    }

    public static synchronized EffectHost getInstance() {
        if (instance == null)
            instance = new EffectHost();
        return instance;
    }
}
