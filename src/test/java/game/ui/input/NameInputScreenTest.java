package game.ui.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.ui.AppScreen;
import ralrarex.android.ui.GameView;

@RunWith(RobolectricTestRunner.class)
public class NameInputScreenTest {

    private Activity activity;
    private FutureTask<String> run;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new GameView(activity));
    }

    /** Runs the screen on its own thread, as the game runs it from its loop. */
    private void start(final NameInputScreen screen) {
        run = new FutureTask<String>(() -> screen.runModal(AppScreen.getInstance()));
        new Thread(run).start();
    }

    private interface Check {
        boolean ok();
    }

    private void until(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString())))
            return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private <T extends View> T shown(final Class<T> type, final String text) throws InterruptedException {
        final View content = activity.findViewById(android.R.id.content);
        until(() -> find(content, type, text) != null);
        return find(content, type, text);
    }

    /** Presses OK with name and returns the message box it brings, closing it. */
    private String rejected(String name) throws InterruptedException {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shown(EditText.class, null).setText(name);
        shown(Button.class, "決定").performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(box).getMessage().toString();
        // The form comes back under the box, with the rejected text kept.
        assertEquals(name, shown(EditText.class, null).getText().toString());
        assertTrue(box.isShowing());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(!run.isDone());
        return message;
    }

    @Test
    public void namesAreCheckedBeforeTheyAreTaken() throws Exception {
        start(new NameInputScreen("名前を入力", "名前"));
        assertEquals("名前", shown(EditText.class, null).getText().toString());
        assertEquals("名前を入力して下さい", rejected(""));
        // 15 half-width characters, one over the limit of 14.
        assertTrue(rejected("abcdefghijklmno").contains("文字以内"));
        assertEquals("システムの都合上 / | < > は使えません", rejected("a/b"));
        shown(EditText.class, null).setText("Taro");
        shown(Button.class, "決定").performClick();
        until(run::isDone);
        assertEquals("Taro\b", run.get(1, TimeUnit.SECONDS));
        // The form is gone and the game's view has the keys again.
        final View content = activity.findViewById(android.R.id.content);
        until(() -> find(content, EditText.class, null) == null);
        assertTrue(GameView.getInstance().isFocused());
    }

    @Test
    public void backCancels() throws Exception {
        start(new NameInputScreen("名前を入力", "名前"));
        shown(EditText.class, null).setText("Hanako");
        shown(Button.class, "戻る").performClick();
        until(run::isDone);
        assertNull(run.get(1, TimeUnit.SECONDS));
    }
}
