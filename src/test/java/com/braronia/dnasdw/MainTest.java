/*
 * Boots Main through MainRun and checks what survives a restart, and how a world message reaches
 * the screen. The first test runs two boots in a row: between them it edits and saves the game,
 * then clears the in-memory state, so the second boot can only see the files. The second test
 * queues a message and answers it with a key.
 */
package com.braronia.dnasdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.form.Avatar;
import app.map.GameState;
import app.map.Tenant;
import app.model.TenantData;
import game.GameController;

/**
 * Main started as Android starts it: the boot reaches the map screen, a second start continues
 * the saved game, and a message of the world opens over the map and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void aSecondStartContinuesTheSavedGame() throws Exception {
        // The first start loads every table and sheet without logging an exception, and saves.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is redirected into a buffer for the first boot and restored in finally, so
        // the check below sees exactly what that boot logged.
        System.setErr(new PrintStream(log, true, "UTF-8"));
        MainRun run = new MainRun();
        try {
            // Form 9 is the map screen; the boot counts as done when it comes on top.
            run.waitFor(9);
        } finally {
            run.close();
            System.setErr(err);
        }
        // The captured log is the failure message, so any exception that was printed shows up in
        // the report.
        assertFalse(log.toString("UTF-8"), log.toString("UTF-8").contains("Exception"));
        GameController gc = GameController.getInstance();
        assertTrue(gc.menu != null && gc.events.length > 0 && gc.eventMessages.length > 0);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(files, "settings.dat").isFile() && new File(files, "world.dat").isFile());

        // Played on: in debt in month 8 of year 3, with a shop built; saved; the process ends.
        gc.saveData.money = -123456789L;
        gc.saveData.date[1] = 2;
        gc.saveData.date[2] = 7;
        Tenant shop = TenantData.placeTenant(new int[] { 3, 0 }, 2, true, false);
        gc.saveCurrentState();
        // initState clears the in-memory state, so the values checked after the second boot must
        // come from settings.dat and world.dat.
        gc.initState();

        run = new MainRun();
        try {
            run.waitFor(9);
        } finally {
            run.close();
        }
        assertEquals(-123456789L, gc.saveData.money);
        assertEquals(2, gc.saveData.date[1]);
        assertEquals(7, gc.saveData.date[2]);
        Tenant loaded = gc.tileGrid[0][3].getTenant();
        // The loaded tenant is a new object, and its fields match the 2 and the column 3 given to
        // placeTenant.
        assertNotSame(shop, loaded);
        assertEquals(2, loaded.floor);
        assertEquals(3, loaded.position[0]);
        assertTrue(GameState.getInstance().tenants.contains(loaded));
    }

    @Test
    public void aMessageOfTheWorldOpensOverTheMapAndCloses() throws Exception {
        MainRun run = new MainRun();
        try {
            run.waitFor(9);
            Avatar message = GameController.getInstance().queueDialog(309, null, null);
            assertSame(message, run.waitFor(4));
            // Half a second lets the message run its frames before the key, since a key pressed
            // while a form comes on top may be dropped.
            run.idle(500);
            run.press(KeyEvent.KEYCODE_DPAD_CENTER);
            run.waitFor(9);
            // Select closes the message with answer 0, after which the map is on top again.
            assertEquals(0, message.answer);
        } finally {
            run.close();
        }
    }
}
