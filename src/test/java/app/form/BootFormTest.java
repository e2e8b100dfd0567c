/*
 * Drives a full start of the game under Robolectric against GameServer and checks what the boot
 * does with each version answer. dueStart runs one start, sets the saved countdown in params[5] to
 * 1, then begins a second start, which makes the check. Each test then waits on MainRun and sends
 * keys. GameServer sits in the default package, which a named package cannot import, so it is
 * reached by reflection.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.braronia.dnasdw.Main;
import com.braronia.dnasdw.MainRun;

import game.GameController;
import ralrarex.config.ServerConfig;

/**
 * The version check of a start whose countdown is due, against the server stand-in
 * (stubs/GameServer.java): the game goes on, offers the upgrade and hands over, or shows the
 * error, whose report the pound key sends.
 */
@RunWith(RobolectricTestRunner.class)
public class BootFormTest {

    private Object server;
    private Path reports;
    private MainRun run;

    /**
     * The stand-in serving version; the game started once, closed, and saved with its countdown
     * at 1 as twenty-nine starts leave it; then started again, which checks.
     */
    private GameController dueStart(String version) throws Exception {
        reports = Files.createTempFile("reports", ".txt");
        server = Class.forName("GameServer").getConstructor(int.class, String.class, Path.class)
                .newInstance(0, version, reports);
        server.getClass().getMethod("start").invoke(server);
        System.setProperty("server.url",
                "http://localhost:" + server.getClass().getMethod("getPort").invoke(server));
        ServerConfig.initUrls();
        run = new MainRun();
        run.waitFor(9);
        // The first start is run and closed so that a save exists for the countdown to be written
        // into.
        run.close();
        GameController gc = GameController.getInstance();
        // 1 makes the next start the one that runs the version check.
        gc.systemData.params[5] = 1;
        // Saved so that the second MainRun loads the countdown of 1.
        gc.saveCurrentState();
        run = new MainRun();
        return gc;
    }

    @After
    public void tearDown() throws Exception {
        run.close();
        server.getClass().getMethod("stop").invoke(server);
        Files.delete(reports);
        System.clearProperty("server.url");
    }

    @Test
    public void theSameVersionGoesOnIntoTheGame() throws Exception {
        GameController gc = dueStart("100");
        run.waitFor(9);
        // After a check that finds the same version, the countdown is back at 30.
        assertEquals(30, gc.systemData.params[5]);
    }

    @Test
    public void aNewerVersionIsOfferedAndHandedOver() throws Exception {
        GameController gc = dueStart("101");
        run.waitFor(4);
        // Still 1: the countdown is not reset while the newer version is on offer.
        assertEquals(1, gc.systemData.params[5]);
        // The idle gives the offer time to appear before the centre key accepts it.
        run.idle(500);
        run.press(KeyEvent.KEYCODE_DPAD_CENTER);
        Main main = run.controller.get();
        // Polls at most 100 times, 50 ms apart, for the activity to finish.
        for (int i = 0; i < 100 && !main.isFinishing(); i++)
            run.idle(50);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The started activity belongs to another package, so the upgrade is handed to another
        // app.
        assertNotEquals(main.getPackageName(), started.getComponent().getPackageName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aFailedCheckShowsTheErrorAndPoundReportsIt() throws Exception {
        dueStart("refuse");
        run.waitFor(4);
        // The message set for the failed check carries the 500 status.
        assertEquals("服务器错误(500)。", GameController.getNetworkMessage());
        run.idle(500);
        run.press(KeyEvent.KEYCODE_DPAD_CENTER);
        run.waitFor(0);
        // The error is dismissed with the centre key first; the pound key then sends the report.
        run.press(KeyEvent.KEYCODE_POUND);
        // Polled because the report may reach the file after press returns.
        for (int i = 0; i < 100 && Files.size(reports) == 0; i++)
            run.idle(50);
        String report = new String(Files.readAllBytes(reports), "UTF-8");
        // The report names the IOException that carries the HTTP 500 status.
        assertTrue(report, report.startsWith("ERR[java.io.IOException: HTTP 500 from "));
    }
}
