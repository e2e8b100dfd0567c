package com.braronia.dnasdw;

import game.GameController;

/**
 * Start on a start that checks the game's version. The game started before on this device and
 * reached the map, and its process was kept, as Android keeps it once the activity closes; its
 * settings were saved with the countdown (GameController.systemData.params[5]: 30 on the first
 * start, one less each start) at 1, where twenty-nine starts leave it, so this start brings it
 * to 0. Run by mvn -q test -Dtest=StartDue -Dscript=FILE.
 */
public class StartDue extends Start {

    @Override
    protected void prepare() throws Exception {
        open();
        for (int i = 0; i < 300 && (form == null || form.getId() != 9); i++)
            idle(100);
        close();
        GameController gc = GameController.getInstance();
        gc.systemData.params[5] = 1;
        gc.saveCurrentState();
        System.out.println("closed, the countdown saved at 1");
    }
}
