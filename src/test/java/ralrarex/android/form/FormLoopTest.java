package ralrarex.android.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ralrarex.android.ui.GameView;
import ralrarex.android.ui.Graphics;

@RunWith(RobolectricTestRunner.class)
public class FormLoopTest {

    private final StringBuilder log = new StringBuilder();

    private class Rec extends Form {
        Rec(int id) {
            super(id);
        }

        @Override
        public boolean onInit() {
            log.append("init").append(getId()).append(' ');
            return true;
        }

        @Override
        public boolean onTick() {
            log.append("tick").append(getId()).append(' ');
            return true;
        }

        @Override
        public void onPaint(Graphics g) {
            log.append("paint").append(getId()).append(' ');
        }

        @Override
        public boolean onExit() {
            log.append("exit").append(getId()).append(' ');
            return true;
        }
    }

    private static class Loop extends FormLoop {
        final List<Integer> changes = new ArrayList<Integer>();

        @Override
        protected void onStateChange() {
            changes.add(getCurrentForm().getId());
        }
    }

    private String frames(Loop loop, int n) {
        for (int i = 0; i < n; i++)
            loop.onUpdate();
        String s = log.toString().trim();
        log.setLength(0);
        return s;
    }

    @Test
    public void formsRunThroughTheLoop() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
        GameView view = new GameView(c.get());
        c.get().setContentView(view);
        c.start().resume().visible().windowFocusChanged(true);
        Loop loop = new Loop();
        view.getScene().setQueue(loop);
        Rec a = new Rec(1);
        Rec b = new Rec(2);
        Rec d = new Rec(3);

        // A form set up, stepped, then drawn: one hook a frame.
        loop.changeForm(a);
        assertEquals("init1 tick1 paint1", frames(loop, 3));
        // A form shown over it is stepped alone; both are drawn.
        assertTrue(loop.showForm(null, b));
        assertEquals("init2 tick2 paint1 paint2", frames(loop, 3));
        assertSame(b, loop.getCurrentForm());
        // Going back closes the top form and steps the one below again.
        assertTrue(loop.goBack());
        assertEquals("exit2 tick1 paint1", frames(loop, 3));
        assertSame(a, loop.getCurrentForm());
        // Changing the form closes every form and runs the new one.
        loop.changeForm(d);
        assertEquals("exit1 init3 tick3 paint3", frames(loop, 4));
        assertEquals(1, loop.size());
        assertEquals(Arrays.asList(1, 2, 1, 3), loop.changes);
        assertTrue(loop.keepRunning());
    }
}
