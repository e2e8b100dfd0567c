package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.IApplication;

/**
 * The settings save: settings that cannot be read make a first start, and the ones in use stay.
 */
@RunWith(RobolectricTestRunner.class)
public class GameControllerTest {

    @Test
    public void settingsCutShortAreAFirstStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        IApplication.init(activity);
        GameController gc = GameController.getInstance();
        gc.initState();
        gc.saveCurrentState();
        assertTrue(gc.tryLoad());
        File settings = new File(activity.getFilesDir(), "settings.dat");
        try (RandomAccessFile file = new RandomAccessFile(settings, "rw")) {
            file.setLength(file.length() / 2);
        }
        gc.saveData.money = 5;
        assertFalse(gc.tryLoad());
        assertEquals(5, gc.saveData.money);
    }
}
