/*
 * A lazily made singleton; setTarget only clears the given layer's touch regions, so a form begins
 * painting with none of the regions marked before it.
 */
package effects;

/**
 * Hands the screen layer to the form that is about to paint: a form binds it when it starts and
 * again when it leaves, and the touch regions marked before are dropped then.
 */
public final class Renderer {

    private static Renderer instance;

    private Renderer() {
    }

    public static synchronized Renderer getInstance() {
        if (instance == null)
            instance = new Renderer();
        return instance;
    }

    /**
     * Makes screen the layer drawn on, with no touch regions marked yet.
     */
    public void setTarget(Icons screen) {
        // A null layer is ignored rather than cleared.
        if (screen != null)
            screen.clearRegions();
    }
}
