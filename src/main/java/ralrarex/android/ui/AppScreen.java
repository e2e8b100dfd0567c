/*
 * A singleton made when the class loads. Its getKeyState forwards to UiManager and returns the
 * keys held at the moment of the call, not a snapshot taken for the frame.
 */
package ralrarex.android.ui;

/**
 * The game's screen as a whole; getKeyState() reads its keys as they are now.
 */
public final class AppScreen {

    private AppScreen() {
    }

    public static AppScreen getInstance() {
        return instance;
    }

    /**
     * The keys held now (bits as in UiManager), read live so a thread can poll them while no
     * frame runs.
     */
    public int getKeyState() {
        return UiManager.getInstance().getKeyState();
    }

    private static final AppScreen instance = new AppScreen();

}
