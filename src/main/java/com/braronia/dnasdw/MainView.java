/*
 * Creates the game's singletons, queues the boot form into the frame loop and runs that loop on
 * its own thread. Detaching the view stops the thread, and a loop that stops by itself finishes
 * the activity.
 */
package com.braronia.dnasdw;

import app.form.BootForm;
import app.form.FrameLoop;
import game.GameController;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.UiManager;

/**
 * The activity's view. It sets up the game and runs the game's own loop, BootForm first, on a
 * thread of its own until the activity quits or the view leaves the window.
 */
public class MainView extends GameView implements Runnable {
	private final Thread thread = new Thread(this, "FrameLoop");
	private volatile boolean running = true;

	public MainView(Main main) {
		super(main);
		UiManager.getInstance();
		GameController.getInstance();
		FrameLoop loop = FrameLoop.getInstance();
		getScene().setQueue(loop);
		loop.restart();
		loop.changeForm(new BootForm());
		thread.start();
	}

	@Override
	public void run() {
		FrameLoop loop = FrameLoop.getInstance();
		IApplication app = IApplication.getInstance();
		// Keeps calling onUpdate after keepRunning turns false while items are still queued, so
		// they are drained before the thread ends.
		while (running && !app.isQuitting() && (loop.keepRunning() || loop.size() > 0))
			loop.onUpdate();
		// The player ended the game (the loop's quit question): the activity ends too.
		if (!loop.keepRunning())
			app.getActivity().runOnUiThread(app.getActivity()::finish);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The volatile flag makes the loop thread see the stop, and interrupt breaks off any sleep
		// or wait in that thread.
		running = false;
		thread.interrupt();
		super.onDetachedFromWindow();
	}
}
