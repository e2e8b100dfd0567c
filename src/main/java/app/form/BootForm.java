/*
 * Runs the startup screen: onInit prepares saved data (initialising it on a first run), builds the
 * loading backdrop and starts a loader thread on run(). That thread moves the volatile state_ from
 * NULL through an optional network version check (CHECK_VERSION) and the resource and table load
 * (LOAD_RES) to START_APP, or to ERROR with errorMessage_ and err_ set when a step throws. While
 * this happens, onPaint reads state_ and the progress counters loadCnt_/loadMax_ to draw an
 * animated loading scene with a progress bar. onTick opens the map manager, starts an upgrade
 * (WAITING), or shows the error, depending on state_. onExit releases the screen's own images.
 */
package app.form;

import app.map.GameState;
import app.map.MathUtil;
import app.model.Achievement;
import app.model.BuildingRecord;
import app.model.Campaign;
import app.model.Country;
import app.model.Crop;
import app.model.Layout;
import app.model.Product;
import app.model.Route;
import app.model.TenantData;
import app.model.Worker;

import game.GameController;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.io.PackFile;
import ralrarex.android.io.Streams;
import ralrarex.android.util.StringUtil;
import ralrarex.android.resource.Archive;
import ralrarex.android.resource.AssetLoader;
import ralrarex.android.resource.Device;
import ralrarex.android.ui.AppUpdater;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.ResourceSet;
import ralrarex.android.ui.UiManager;

/**
 * Implements Runnable so that onInit can pass this same instance to new Thread as the loader body;
 * the loader thread and the UI callbacks share the fields below.
 */
public final class BootForm extends BaseForm implements Runnable
{
	public BootForm()
	{
		super(0);
	}

	/** 状態 */
	private volatile int state_;
	/** 状態遷移 */
	private void setState(int state)
	{
		// The state is used as a row index into stateTable, and the row holds two indices into
		// GameController.labels for the two soft-key labels; each row holds 0, 0, so every state
		// shows labels[0] on both.
		int[] labelIndices = stateTable[state];
		setLabels(
			GameController.labels[labelIndices[0]],
			GameController.labels[labelIndices[1]]);
		// state_ is written last, so a paint or tick that sees the new state already has the new
		// labels.
		state_ = state;
		// Resetting frame_ restarts the trailing-dots animation of the loading message for each
		// new state.
		frame_ = 0;
	}
	private final static int NULL = 0;				// 初期状態
	private final static int FIRST = 1;				// 初回起動
	private final static int LOAD_RES = 2;			// リソースの読み込み
	private final static int CHECK_VERSION = 3;		// バージョンを確認する
	private final static int ERROR = 4;				// エラー
	private final static int START_APP = 5;			// アプリを起動する
	private final static int WAITING = 6;			// アップグレード開始待機中
	/**
	 * Needs one row per state constant, which here means seven rows for values 0 to 6; a new state
	 * without a row makes setState throw ArrayIndexOutOfBoundsException.
	 */
	private final static int[][] stateTable =
	{
		{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
		{ 0, 0 }, { 0, 0 }, { 0, 0 },
	};
	/** ロード数 */
	private int loadCnt_;
	/** ロード最大数 */
	private int loadMax_;

	private void drawLoading(Graphics g, String message, int loadCnt, int loadMax)
	{
		// Coordinates are in the 240x240 space whose origin onPaint has already centred; the two
		// rows of six images at 40-pixel steps border the top (y=10) and bottom (y=219).
		g.drawImage(resource_.images[0], 60,87);
		for (int i = 0; i < 6; i ++)
		{
			g.drawImage(resource_.images[2], i * 40, 10);
			g.drawImage(resource_.images[2], i * 40, 219);
		}

		resource_.sprites[0].draw(g, 96, 198, resource_.images, 0);

		// The animation loops over the last boundary of frameTable_ (113), so frame runs from 0 to
		// 112; frame 0 starts each loop and picks a new random pose for the dwell segment.
		int frame = animFrame_ % frameTable_[frameTable_.length - 1];
		if (frame == 0)
		{
			pose_ = MathUtil.randomBelow(5);
		}
		// Wraps before Integer.MAX_VALUE, so the counter never overflows to a negative value and
		// the modulo above never goes negative.
		animFrame_ = (animFrame_ + 1) % Integer.MAX_VALUE;
		GameController.drawImageSprites(g, 70, 87, resource_.sprites[1], resource_.images[3], 4);
		// Picks which of three door pieces to draw; for example frames 0-14 give 0, 15-17 give 1,
		// 18-106 give 2, 107-109 give 1, and 110-112 give 0 again.
		int side = 0;
		if (frame < frameTable_[0])
		{
			side = 0;
		}
		else if (frame < frameTable_[1])
		{
			side = 1;
		}
		else if (frame < frameTable_[2])
		{
			side = 2;
		}
		else if (frame < frameTable_[9])
		{
			side = 2;
		}
		else if (frame < frameTable_[10])
		{
			side = 1;
		}
		else
		{
			side = 0;
		}
		if (side == 0)
		{
			// With side 0 only the closed piece (sprite 0) is drawn and the moving character is
			// hidden.
			GameController.drawImageSprites(g, 141 + offSetX_[0], 88, resource_.sprites[1], resource_.images[3], 0);
		}
		else
		{
			GameController.drawImageSprites(g, 141 + offSetX_[3], 88, resource_.sprites[1], resource_.images[3], 3);
		}

		int texX = 0;
		int texY = 0;
		int texSheet = 2;
		int texIdx = 0;
		int offFrame = 0;

		// 現在の区間を求める
		for (int i = 0; i < frameTable_.length; i ++)
		{
			if (frame < frameTable_[i])
			{
				offFrame = i;
				break;
			}
		}

		// Segment 0 (frames 0-14) keeps the defaults, but side is 0 there, so nothing is drawn
		// with them.
		if (offFrame == 0)
		{
		}
		else if (offFrame == 1 || offFrame == 2 || offFrame == 3)
		{
			texX = spotFrom_[0];
			texY = spotFrom_[1];
			texSheet = 2;
			texIdx = 0;
		}
		else if (offFrame == 4)
		{
			// Outward hop over frames 24-33: x goes from spotFrom_ to spotTo_ through
			// MathUtil.interpolateInt, and y is lifted above row 88 by the value from
			// MathUtil.clampedDistance divided by 100.
			float off = MathUtil.clampedDistance(500, frameTable_[4] - frameTable_[3], frame - frameTable_[3]);
			texX = MathUtil.interpolateInt(frame, frameTable_[3], frameTable_[4], spotFrom_[0], spotTo_[0], true);
			texY = 88 - (int)(off / 100);
			texSheet = 2;
			texIdx = 1;
		}
		else if (offFrame == 5 || offFrame == 6 || offFrame == 7)
		{
			texX = spotTo_[0];
			texY = spotTo_[1];
			texSheet = 2;
			texIdx = 2;

			// Segment 6 (frames 49-78) swaps to sheet 3 and shows the pose chosen at frame 0.
			if (offFrame == 6)
			{
				texSheet = 3;
				texIdx = pose_;
			}
		}
		else if (offFrame == 8)
		{
			// Return hop over frames 94-103, the mirror of segment 4 from spotTo_ back to
			// spotFrom_, with sprite index 3.
			float off = MathUtil.clampedDistance(500, frameTable_[8] - frameTable_[7], frame - frameTable_[7]);
			texX = MathUtil.interpolateInt(frame, frameTable_[7], frameTable_[8], spotTo_[0], spotFrom_[0], true);
			texY = 88 - (int)(off / 100);
			texSheet = 2;
			texIdx = 3;
		}
		else if (offFrame == 9 || offFrame == 10 || offFrame == 11)
		{
			texX = spotFrom_[0];
			texY = spotFrom_[1];
			texSheet = 2;
			texIdx = 0;
		}

		// The character is drawn after the back piece (sprite 3) and before the front piece
		// (sprite 1 or 2) below, so it appears between the two layers.
		if (side != 0)
		{
			GameController.drawImageSprites(g, texX, texY, resource_.sprites[texSheet], resource_.images[3], texIdx);
		}

		if (side != 0)
		{
		if (side == 1)
		{
			GameController.drawImageSprites(g, 141 + offSetX_[1], 88, resource_.sprites[1], resource_.images[3], 1);
		}
		else
		{
			GameController.drawImageSprites(g, 141 + offSetX_[2], 88, resource_.sprites[1], resource_.images[3], 2);
		}
		}

		// The guard avoids division by zero when no load is running; the bar is up to 80 pixels
		// wide over six one-pixel rows, for example 80*9/27 = 26 pixels after 9 of 27 steps.
		if (loadMax > 0)
		{
		g.setColor(Graphics.rgb(0x23, 0xff, 0x90));
		g.fillRect(79,128,80 * loadCnt / loadMax, 1);
		g.setColor(Graphics.rgb(0x00, 0xfc, 0x7c));
		g.fillRect(79,129,80 * loadCnt / loadMax, 1);
		g.setColor(Graphics.rgb(0x00, 0xf3, 0x78));
		g.fillRect(79,130,80 * loadCnt / loadMax, 1);
		g.setColor(Graphics.rgb(0x00, 0xec, 0x75));
		g.fillRect(79,131,80 * loadCnt / loadMax, 1);
		g.setColor(Graphics.rgb(0x00, 0xc6, 0x9f));
		g.fillRect(79,132,80 * loadCnt / loadMax, 1);
		g.setColor(Graphics.rgb(0x98, 0x73, 0x36));
		g.fillRect(79,133,80 * loadCnt / loadMax, 1);
		}

		// メッセージ
		g.setColor(Graphics.rgb(0xaa, 0x8f, 0x44));
		// Drawn twice, one pixel apart: the lighter copy at y=103 sits under the darker copy at
		// y=102.
		g.drawString(message, 86, 103);
		g.setColor(Graphics.rgb(0x69, 0x4f, 0x40));
		g.drawString(message, 86, 102);
	}

	private int pose_ = 0;
	private int animFrame_ = 0;
	private final int[] frameTable_ = new int[]
	{
		15, 18, 21, 24,
		34, 49,
		79, 94,
		104, 107, 110, 113,
	};
	private final int[] offSetX_ = new int[] { 0, -3, -13, 0 };
	private final int[] spotFrom_ = new int[] { 150, 86 };
	private final int[] spotTo_ = new int[] { 167, 87 };

	@Override
	public final void onPaint(Graphics g)
	{
		super.onPaint(g);

		// Only the loading and version-check states paint the scene; NULL, START_APP, ERROR and
		// WAITING show only what super.onPaint draws.
		if (state_ == LOAD_RES || state_ == CHECK_VERSION)
		{
		// 背景
		g.setColor(Graphics.rgb(0x46, 0x1c, 0x8e));
		g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
		// The 240x240 backdrop built in onInit is stretched over the whole screen before the
		// origin moves.
		g.drawImage(background_, 0, 0,
			screen.getWidth(), screen.getHeight(),
			0, 0, 240, 240);
		// Centres the 240x240 layout; on a 480x800 screen the origin becomes (120, 280).
		g.setOrigin((screen.getWidth() - 240) / 2,
			(screen.getHeight() - 240) / 2);

		if (state_ != NULL)
		{
			if (state_ == FIRST)
			{
			String message = "初回起动中";
			// frame_ cycles 0-15, so the text gets no dots up to frame 4, one dot for frames 5-8,
			// two for 9-12 and three for 13-15.
			for (int i = 4; i < frame_; i += 4)
			{
				message += ".";
			}
			drawLoading(g, message, loadCnt_, loadMax_);
			}
			else if (state_ == LOAD_RES)
			{
			String message = "汉化组卖萌中";
			for (int i = 4; i < frame_; i += 4)
			{
				message += ".";
			}
			drawLoading(g, message, loadCnt_, loadMax_);
			}
			else if (state_ == CHECK_VERSION)
			{
			String message = "认证中";
			for (int i = 4; i < frame_; i += 4)
			{
				message += ".";
			}
			// Passing 0 as the maximum skips the progress bar, since the version check reports no
			// counted steps.
			drawLoading(g, message, 0, 0);
			}
		}
		}
	}

	@Override
	public final boolean onInit()
			throws IOException
	{
		super.onInit();

		boolean ret = false;
		// When tryLoad fails, the saved state is treated as a first run: the archive is primed by
		// five readNext calls, then the state is initialised and saved at once, so the next launch
		// takes the tryLoad path.
		if (data.tryLoad() == false)
		{
			// 初回起動
			Archive.prepare();
			Archive archive = null;
			try
			{
				archive = Archive.open(0);
				archive.readNext();
				archive.readNext();
				archive.readNext();
				archive.readNext();
				archive.readNext();
			}
			finally
			{
				// closeAll runs only when open succeeded; an exception from open or readNext still
				// leaves onInit, and the setup below does not run.
				if (archive != null)
				{
					Archive.closeAll();
				}
			}
			data.initState(); // 設定を初期化
			data.saveCurrentState();
		}
		{
			// ret ends up true on both paths, since this block is not tied to the if above.
			ret = true;
		}

		// Clears key and touch input left from before the boot screen, so the loader's check for
		// the select key starts clean.
		ui.clearKeys();

		ui.clearTouches();

		resource_ = new ResourceSet();
		resource_.load(AssetLoader.load("load.dat"));
		// Builds a 240x240 backdrop once: 34 copies of images[1] at 7-pixel steps start at x=0
		// through x=231, and the drawRegion call at x=238 with width 2 covers the right edge.
		background_ = Image.create(240, 240);
		Graphics g = background_.getGraphics();
		for (int x = 0; x < 240 / 7; x ++)
		{
			g.drawImage(resource_.images[1], x * 7, 0);
		}
		g.drawRegion(resource_.images[1], 238, 0, 0, 0, 2, 240);

		// Must come before the thread starts, because run() only begins its work when it sees
		// state_ == NULL.
		setState(NULL);

		errorMessage_ = null;
		updateData_ = null;

		// The loader runs on its own thread so that onTick and onPaint keep the screen animating
		// during the slow load and the network check.
		loader_ = new Thread(this);
		loader_.start();
		app.refresh();
		return ret;
	}
	private Thread loader_;
	private ResourceSet resource_;
	private Image background_;

	@Override
	public final boolean onTick()
			throws IOException, InterruptedException
	{
		boolean ret = true;
		super.onTick();

		// frame_ drives the dots in the message and cycles through 0-15; tick_ only counts up and
		// wraps before overflow.
		frame_ = (frame_ + 1) % 16;
		tick_ = (tick_ + 1)  % Integer.MAX_VALUE;

		if (state_ == ERROR)
		{
			// Once the error form exists, later ticks only watch for the pound key, which sends a
			// report carrying the exception text.
			if (errorForm_ != null)
			{
				if ((ui.getKeyState() & UiManager.KEY_POUND) != 0)
				{
					// 送信する
					data.sendSave("ERR[" + err_ + "]");
				}
				ret = loop.keepRunning();
			}
			else if (data.spriteSheet != null)
			{
				// メッセージを表示する
				if (Device.getType() == -1)
				{
					// The Avatar form needs the sprite sheet, so this branch is taken only after
					// LOAD_RES has loaded data.spriteSheet; a device type of -1 gets the plain
					// variant.
					errorForm_ = Avatar.createPlain(errorMessage_);
				}
				else
				{
					errorForm_ = Avatar.create(errorMessage_);
				}
				errorForm_.setLabels(errorForm_.getFirstLabel(), GameController.labels[0]);
				ret = loop.showForm(null, errorForm_);
			}
			else
			{
				// Without the sprite sheet (failure before or during loading), a platform
				// MessageDialog shows the error instead; on devices other than type -1 the pound
				// key also sends the report.
				if (Device.getType() == -1)
				{
					MessageDialog dialog = new MessageDialog(MessageDialog.ERROR, "错误");
					dialog.setMessage(errorMessage_);
					dialog.show();
				}
				else
				{
					MessageDialog dialog = new MessageDialog(MessageDialog.INFO, "错误");
					dialog.setMessage(errorMessage_);
					dialog.show();
					if ((ui.getKeyState() & UiManager.KEY_POUND) != 0)
					{
						data.sendSave("ERR[" + err_ + "]");
					}
				}
				ret = loop.keepRunning();
			}
		}
		else if (state_ == WAITING)
		{
			// WAITING is entered only after the upgrade notice is shown, and from then on each
			// tick calls AppUpdater.launch.
			AppUpdater.launch();
			ret = loop.keepRunning();
		}
		else
		{
			if (state_ == START_APP)
			{
				// No update reply (the check was skipped, or it returned null) goes straight to
				// the map manager.
				if (updateData_ == null)
				{
					loop.changeForm(data.mapManager);
				}
				else
				{
					String text = new String(updateData_);
					String[] t = StringUtil.split(text, "\n");
					// The reply is split on newlines and its second line is read as a version
					// number; for example "x\n120" gives 120, which is above 100 and starts an
					// upgrade.
					int ver = Integer.parseInt(t[1]);

					if (ver > 100)
					{
						// Setting params[5] to 1 makes run() decrement it to 0 on the next launch,
						// which forces a version check then.
						data.systemData.params[5] = 0x01;
						data.saveCurrentState();

						loop.showForm(null, Avatar.create("现在开始进行应用的升级"));
						setState(WAITING);
					}
					else
					{
						loop.changeForm(data.mapManager);
					}
				}
			}
			// Throttles ticks to about one every 50 ms while loading, checking or starting.
			Thread.sleep(50);
		}
		return ret;
	}
	private int frame_;
	private int tick_;
	private Avatar errorForm_;

	@Override
	public final boolean onExit()
	{
		super.onExit();

		// Disposes only the loading-screen resources and backdrop; the sheets that run() placed in
		// data stay loaded for the rest of the game.
		if (resource_ != null)
		{
			resource_.dispose();
		}
		resource_ = null;

		if (background_ != null)
		{
			background_.dispose();
		}
		background_ = null;

		return true;
	}

	/**
	 * errorMessage_ is shown to the user; err_ is the cause sent in the "ERR[...]" report. Both
	 * are set by the loader thread just before it enters ERROR.
	 */
	private String errorMessage_;
	private Exception err_;
	/**
	 * Raw reply of the version request; it stays null when no check ran, which onTick and the wait
	 * logic treat as "no update".
	 */
	private byte[] updateData_;

	@Override
	public final void run()
	{
		// Zeroed so a leftover count does not draw a bar before LOAD_RES sets the real maximum.
		loadMax_ = 0;
		loadCnt_ = 0;
		try
		{
			if (state_ == NULL)
			{
				System.gc();

				try
				{
					// Raises params[0] to at least 100 (0x64) and saves it.
					if (data.systemData.params[0] < 100)
					{
						data.systemData.params[0] = 0x64;
						data.saveCurrentState();
					}
					// params[5] counts launches down to the next version check; it is saved at
					// once, so the decrement persists even when the later load fails.
					data.systemData.params[5] -= 1;
					data.saveCurrentState();

					// A count of 0 or less routes through CHECK_VERSION first; any other value
					// goes straight to LOAD_RES.
					if (data.systemData.params[5] <= 0)
					{
						setState(CHECK_VERSION);
					}
					else
					{
						setState(LOAD_RES);
					}
				}
				catch (Exception e)
				{
					err_ = e;
					errorMessage_ = "读取失败。";
					setState(ERROR);
					return;
				}
			}

			if (state_ == CHECK_VERSION)
			{
				try
				{
					// A failure here skips all loading and ends in ERROR with the network message
					// from GameController.
					updateData_ = GameController.requestUrl("-1", "0");
					// After a successful check the countdown restarts at 30, so the next check
					// comes on the 30th launch after this one.
					data.systemData.params[5] = 30;
					data.saveCurrentState();
					setState(LOAD_RES);
				}
				catch (Exception e)
				{
					err_ = e;
					errorMessage_ = GameController.getNetworkMessage();
					setState(ERROR);
					return;
				}
			}

			if (state_ == LOAD_RES)
			{
				try
				{
				// Each loadCnt_ increment below marks one step; there are exactly 27 steps (13
				// resource sets, 9 text tables, 4 split text files and the events), so the bar
				// reaches its full 80 pixels.
				loadMax_ = 27;
				loadCnt_ = 0;
				// Releases any earlier sprite sheet before the counted reload below, so a retry
				// does not keep the old images.
				if (data.spriteSheet != null)
				{
					data.spriteSheet.dispose();
					data.spriteSheet = null;
				}
				loadCnt_ ++;
				// An exception here is logged and passed on: boot stops with the read error.
				try
				{
				if (data.spriteSheet != null)
				{
					data.spriteSheet.dispose();
				}
				// Each sheet follows the same pattern: dispose the old set, create a new
				// ResourceSet, load the numbered entry of archive group RES_GROUP, then count one
				// step.
				data.spriteSheet = new ResourceSet();
				data.spriteSheet.load(Archive.load(RES_GROUP, RES_GROUP));
				loadCnt_ ++;

				if (data.mapManager.resources != null)
				{
					data.mapManager.resources.dispose();
				}
				data.mapManager.resources = new ResourceSet();
				data.mapManager.resources.load(Archive.load(RES_GROUP, RES_STAGE));
				loadCnt_ ++;

				if (data.effectSheet != null)
				{
					data.effectSheet.dispose();
				}
				data.effectSheet = new ResourceSet();
				data.effectSheet.load(Archive.load(RES_GROUP, RES_EFFECTS));
				loadCnt_ ++;

				if (data.iconSheet != null)
				{
					data.iconSheet.dispose();
				}
				data.iconSheet = new ResourceSet();
				data.iconSheet.load(Archive.load(RES_GROUP, RES_ICONS));
				loadCnt_ ++;

				if (data.tileSheet != null)
				{
					data.tileSheet.dispose();
				}
				data.tileSheet = new ResourceSet();
				data.tileSheet.load(Archive.load(RES_GROUP, RES_TILES));
				loadCnt_ ++;

				if (data.uiSheet != null)
				{
					data.uiSheet.dispose();
				}
				data.uiSheet = new ResourceSet();
				data.uiSheet.load(Archive.load(RES_GROUP, RES_UI));
				loadCnt_ ++;


				if (data.roomSheet != null)
				{
					data.roomSheet.dispose();
				}
				data.roomSheet = new ResourceSet();
				data.roomSheet.load(Archive.load(RES_GROUP, RES_ROOMS));
				loadCnt_ ++;


				if (data.backgroundSheet != null)
				{
					data.backgroundSheet.dispose();
				}
				data.backgroundSheet = new ResourceSet();
				data.backgroundSheet.load(Archive.load(RES_GROUP, RES_BACKGROUNDS));
				loadCnt_ ++;

				if (data.unitSheet != null)
				{
					data.unitSheet.dispose();
				}
				data.unitSheet = new ResourceSet();
				data.unitSheet.load(Archive.load(RES_GROUP, RES_UNITS));
				loadCnt_ ++;

				if (data.textSheet != null)
				{
					data.textSheet.dispose();
				}
				data.textSheet = new ResourceSet();
				data.textSheet.load(Archive.load(RES_GROUP, RES_TEXTS));
				loadCnt_ ++;

				//アイテム画像
				if (data.itemSheet != null)
				{
					data.itemSheet.dispose();
				}
				data.itemSheet = new ResourceSet();
				data.itemSheet.load(Archive.load(RES_GROUP, RES_ITEMS));
				loadCnt_ ++;

				if (data.menu != null)
				{
					data.menu.dispose();
				}
				data.menu = new ResourceSet();
				// The menu set uses archive entry 10, which has no named constant among the RES_
				// values.
				data.menu.load(Archive.load(RES_GROUP, 10));
				loadCnt_ ++;

				// Tab layers are stopped and set to mode 0 and menu layers are set to mode 1
				// before the menu is used; the index lists come from GameController.
				for (int i = 0; i < GameController.tabIndices.length; i ++)
				{
					data.menu.layers[GameController.tabIndices[i]].stop();
					data.menu.layers[GameController.tabIndices[i]].setMode(0);
				}
				for (int i = 0; i < GameController.menuIndices.length; i ++)
				{
					data.menu.layers[GameController.menuIndices[i]].setMode(1);
				}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println("■BootForm.java load() 读取资源错误 loadCnt_ = " + loadCnt_);
					throw e;
				}

				
				PackFile pack = null;
				try
				{
					// This local byte array named data shadows the inherited data field, so the
					// block below uses this.data for the game data.
					byte[] data = Archive.open(RES_GROUP).read(RES_TABLES);

					// The table bytes are in memory at this point, so the archive is closed before
					// parsing starts.
					Archive.closeAll();

					pack = new PackFile(data);

					String[] rows = StringUtil.readLines(pack, "tenantData.txt");
					
					// Each table file gives one object per line, built by that class's string
					// constructor; an empty file gives an empty array.
					this.data.tenantTypes = new TenantData[rows.length];
					for (int i = 0; i < this.data.tenantTypes.length; i++)
					{
						this.data.tenantTypes[i] = new TenantData(rows[i]);
					}						
					
					loadCnt_ ++;

					rows = StringUtil.readLines(pack, "countryData.txt");
			       	this.data.countryList = new Country[rows.length];
					for (int i = 0; i < this.data.countryList.length; i++)
					{
						this.data.countryList[i] = new Country(rows[i]);
					}	
					loadCnt_ ++;
					
					rows = StringUtil.readLines(pack, "customerData.txt");
			       	this.data.customerList = new Campaign[rows.length];
					for (int i = 0; i < this.data.customerList.length; i++)
					{
						this.data.customerList[i] = new Campaign(rows[i]);
					}	
					loadCnt_ ++;
					
					rows = StringUtil.readLines(pack, "clerkData.txt");
			       	this.data.workerList = new Worker[rows.length];
					for (int i = 0; i < this.data.workerList.length; i++)
					{
						this.data.workerList[i] = new Worker(rows[i]);
					}	
					loadCnt_ ++;
					
					rows = StringUtil.readLines(pack, "powerSpotData.txt");
			       	this.data.powerSpotList = new Route[rows.length];
					for (int i = 0; i < this.data.powerSpotList.length; i++)
					{
						this.data.powerSpotList[i] = new Route(rows[i]);
					}	
					loadCnt_ ++;
					
					rows = StringUtil.readLines(pack, "businessData.txt");
			       	this.data.ticketList = new Crop[rows.length];
					for (int i = 0; i < this.data.ticketList.length; i++)
					{
						this.data.ticketList[i] = new Crop(rows[i]);
					}	
					loadCnt_ ++;
					
					rows = StringUtil.readLines(pack, "itemData.txt");
			       	this.data.itemList = new Product[rows.length];
					for (int i = 0; i < this.data.itemList.length; i++)
					{
						this.data.itemList[i] = new Product(rows[i]);
					}	
					loadCnt_ ++;
					
					rows = StringUtil.readLines(pack, "stampPrizeData.txt");
			       	this.data.stampPrizeList = new BuildingRecord[rows.length];
					for (int i = 0; i < this.data.stampPrizeList.length; i++)
					{
						this.data.stampPrizeList[i] = new BuildingRecord(rows[i]);
					}	
					loadCnt_ ++;
					
					rows = StringUtil.readLines(pack, "stampRequestData.txt");
			       	this.data.stampRequestList = new Achievement[rows.length];
					for (int i = 0; i < this.data.stampRequestList.length; i++)
					{
						this.data.stampRequestList[i] = new Achievement(rows[i]);
					}	
					loadCnt_ ++;

					{
						InputStream in = null;
						InputStream talkIn = null;
						try
						{
							in = pack.open("manual.txt");
							byte[] bytes = Streams.readAll(in);
							// manual.txt, talk.txt and evtmsgs.txt are each split on "|" into an
							// array of texts; each stream is closed in its finally block, even
							// when reading fails.
							this.data.manualTexts = StringUtil.split(new String(bytes), "|");

						}
						finally
						{
							if (in != null)
							{
								in.close();
							}
							in = null;
						}
						loadCnt_ ++;
						
						try
						{
							talkIn = pack.open("talk.txt");
							byte[] bytes = Streams.readAll(talkIn);
							GameController.stringTable = StringUtil.split(new String(bytes), "|");
						}
						finally
						{
							if (talkIn != null)
							{
								talkIn.close();
							}
							talkIn = null;
						}

						
						loadCnt_ ++;
						
						try
						{
							in = pack.open("news.txt");
							byte[] bytes = Streams.readAll(in);
							
							// Each "|" entry is split on tabs into index, name and sort key, so
							// "3\tName\tkey" stores 3, "Name" and "key" at the same position; an
							// entry with fewer than three fields throws and boot ends in ERROR.
							String[] newsEntries = StringUtil.split(new String(bytes), "|");
							this.data.mapIndices = new int[newsEntries.length];
							this.data.nameList = new String[newsEntries.length];
							this.data.sortKeys = new String[newsEntries.length];
							for (int i = 0; i < newsEntries.length; i ++)
							{
								String[] line = StringUtil.split(newsEntries[i], "\t");
								this.data.mapIndices[i] = Integer.parseInt(line[0]);
								this.data.nameList[i] = line[1];
								this.data.sortKeys[i] = line[2];
							}
						}
						finally
						{
							if (in != null)
							{
								in.close();
							}
							in = null;
						}
						loadCnt_ ++;
						try
						{
							in = pack.open("evtmsgs.txt");
							byte[] bytes = Streams.readAll(in);
							this.data.eventMessages = StringUtil.split(new String(bytes), "|");
						}
						finally
						{
							if (in != null)
							{
								in.close();
							}
							in = null;
						}
						loadCnt_ ++;
					}
					
				{
					String[] texts = StringUtil.readLines(pack, "events.txt");
					this.data.events = new Layout[texts.length];
					for (int i = 0; i < texts.length; i ++)
					{
						this.data.events[i] = new Layout(texts[i]);
					}
					// The parsed events are replaced by the array that
					// GameController.toIndexedArray returns.
					this.data.events = (Layout[]) GameController.toIndexedArray(this.data.events);
					loadCnt_ ++;
				}
				}
				catch (Exception e)
				{
					// Errors in the text data are logged and passed on, so boot stops with the read
					// error instead of reaching startGame.
					e.printStackTrace();
					throw e;
				}
				finally
				{
					if (pack != null)
					{
						pack.close();
					}
					pack = null;
				}

				// Runs only after every sheet and table has loaded, and the resulting state is
				// saved at once.
				GameState.getInstance().startGame();
				data.saveCurrentState();

				}
				catch (Exception e)
				{
					// Any failure in loading or parsing, including the rethrows above, ends here
					// with the generic read-failure message.
					err_ = e;
					errorMessage_ = "读取失败。";
					setState(ERROR);
					return;
				}
			}

			// Five 50 ms sleeps give roughly a quarter-second pause before starting; an update
			// version above 100, or a reply that cannot be parsed, skips the pause.
			waitCount_ = 5;
			try
			{
				// 更新がある場合は待機しない
				if (updateData_ != null)
				{
					String text = new String(updateData_);
					String[] t = StringUtil.split(text, "\n");
					int ver = Integer.parseInt(t[1]);
					if (ver > 100)
					{
						waitCount_ = 0;
					}
				}
			}
			catch (Exception e)
			{
				waitCount_ = 0;
			}

			while (true)
			{
				if (waitCount_ > 0)
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
					}
					waitCount_ --;
					// Pressing select ends the pause early.
					if (ui.isKeyDown(UiManager.KEY_SELECT))
					{
						waitCount_ = 0;
					}
					continue;
				}
				else
				{
					break;
				}
			}
			// onTick picks up START_APP and either opens the map manager or begins the upgrade.
			setState(START_APP);
		}
		finally
		{
			// Cleared on every exit path, including the early returns into ERROR.
			loader_ = null;
		}
	}
	private int waitCount_;

	// リソース番号
	private final static int RES_GROUP = 1;
	/**
	 * Entry numbers inside archive group RES_GROUP that run() passes to Archive.load or read.
	 */
	private final static int RES_ROOMS = 2;
	private final static int RES_EFFECTS = 3;
	private final static int RES_BACKGROUNDS = 4;
	private final static int RES_UNITS = 5;
	private final static int RES_UI = 6;
	private final static int RES_ICONS = 7;
	private final static int RES_TABLES = 8;
	private final static int RES_STAGE = 9;
	private final static int RES_TILES = 11;
	private final static int RES_TEXTS = 12;
	private final static int RES_ITEMS = 13;
	

	@Override
	public final String toString()
	{
		// Reports the numeric state, so "BootForm:2" means LOAD_RES.
		return "BootForm:" + state_;
	}

}
