package effects;

/**
 * The pointer over the screen layer. Its position and press are read from UiManager; forms keep
 * a reference to it (BaseForm.cursor).
 */
public final class Cursor {
}
