/*
 * Made once at class load, so every form shares one screen layer and one cursor.
 */
package effects;

/**
 * The layers every form binds when it starts: the screen it draws on and its pointer.
 */
public final class Layers {

    private Layers() {
    }

    public static Icons screen = Icons.getInstance();

    public static Cursor cursor = new Cursor();
}
