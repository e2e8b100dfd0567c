/*
 * A harness that runs Main as Android would, for tests that work through the real window. Building
 * a MainRun boots the activity through the field initializer and then gives it focus. idle is the
 * pump every wait goes through: each round advances the main looper by 10 ms and draws the game
 * view into an off-screen 320×480 bitmap whenever it is dirty. waitFor and press are built on
 * idle. close must end every run so that the FrameLoop thread has stopped before the next one
 * starts.
 */
package com.braronia.dnasdw;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUiAutomation;

import app.form.FrameLoop;
import ralrarex.android.task.Task;
import ralrarex.android.ui.GameView;

/**
 * Main run for a test as Android runs it: created, started, resumed, shown and given the window
 * focus, with the game's own loop on its thread, until it is closed. While the test waits, the
 * UI thread works and the screen draws each frame the game's view publishes.
 */
public final class MainRun {

    /**
     * setup() runs when the MainRun is constructed, so the activity is already resumed before the
     * constructor body gives it focus.
     */
    public final ActivityController<Main> controller =
            Robolectric.buildActivity(Main.class).setup();
    private final Canvas screen =
            new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));

    public MainRun() {
        controller.windowFocusChanged(true);
    }

    /** Waits until the form with the id is on top (at most 20 s) and returns it. */
    public Task waitFor(int id) throws InterruptedException {
        // The wait is 1000 rounds of at least 20 ms each, so it gives up after about 20 s.
        for (int i = 0; i < 1000; i++) {
            idle(20);
            Task top = null;
            try {
                top = FrameLoop.getInstance().top();
            } catch (RuntimeException e) {
                // The game's thread is changing the stack: seen in the next round.
            }
            if (top != null && top.getId() == id)
                return top;
        }
        throw new AssertionError("form " + id + " never came on top");
    }

    /** Waits ms milliseconds (at least one round). */
    public void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Only published frames are drawn, so a test sees the view's draw code run as the
            // screen would run it.
            if (GameView.getInstance().isDirty())
                GameView.getInstance().draw(screen);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** A key pressed, held 100 ms and let go. */
    public void press(int code) throws InterruptedException {
        // The key is injected through UiAutomation, so it reaches the focused window as a real key
        // would, rather than through a direct call to the view's handler.
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(100);
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(100);
    }

    /** The activity finished and destroyed; the game's thread has ended. */
    public void close() throws InterruptedException {
        if (!controller.get().isFinishing())
            controller.get().finish();
        controller.pause().stop().destroy();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("FrameLoop"))
                t.join(2000);
        // A final idle after the join runs any main-thread work that the shutdown posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
