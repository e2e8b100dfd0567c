/*
 * Runs and draws the map screen. Each tick shows a queued dialog and stops there, or else reads
 * touches and keys, moves the camera and cursor through MapView, and ticks the world and its
 * effects; route searches during the tick are summed into searchTime. Each paint redraws the
 * cached layer of cells and rooms only after requestRedraw, a camera move or a new part of the
 * day, then draws rooms, people, effects, placing marks and the top bar over it. While building,
 * tryPlaceOrSelect checks or carries out TenantData.mode at a cell, and the same checks with
 * report off decide what drawPlacing marks. State is shared through statics of MapView, TenantData
 * and GameState.
 */
package app.form;

import java.io.IOException;

import app.map.Actor;
import app.map.Building;
import app.map.GameState;
import app.map.MapView;
import app.map.MathUtil;
import app.map.Point3f;
import app.map.Sprite;
import app.map.StageController;
import app.map.Tenant;
import app.map.Tile;
import app.model.TenantData;
import effects.Icons;
import effects.Layers;
import game.GameController;
import ralrarex.android.ui.FrameSet;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceSet;
import ralrarex.android.ui.SoundManager;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Bits;

/**
 * 地图画面：世界的每帧处理、地图的绘制与建设的放置判断
 * The map screen (form ID 9). Each step runs the camera and cursor (MapView), the world
 * (GameState), the effects and the queued dialogs; each paint draws the sky, the ground, the
 * pyramid's cells, the rooms, items and people, the carpets and the ship, the effects, the
 * cursor, the money and the date. While building (actionMode 1) it says where the builder's
 * modes (TenantData.mode) can place, remove and move, and does it.
 *
 * <p>The cells and the rooms as they stand are drawn into a layer that is kept until
 * requestRedraw, a camera move or a new part of the day; what moves is drawn over it each frame.
 */
public final class GameScreen extends BaseForm {
  /** 画面宽度 Width of the screen */
  public static int screenWidth = GameView.WIDTH;
  /** 金钱与日期栏的高度 Height of the bar with the money and the date */
  public static int topBarHeight = 22;
  /** 地图部分的高度（顶栏之下） Height of the map view below the top bar */
  public static int viewHeight = GameView.HEIGHT - topBarHeight;

  /** 各格的像素原点 [行][列] -> {x, y}，由 MapView.buildTileCoords 设置 World pixel origin of each cell, [row][column] */
  public static int[][][] tileData;

  /**
   * 一天各时段的开始（tick）：早晨、上午、白天、傍晚，其后为夜晚
   * Where the parts of the day end, in ticks of GameState.dayLength: dawn, morning, day and
   * evening; night runs to the end of the day. Closed shops open again at dawn.
   */
  public static int[] zoneEdges = {
      GameState.dayLength * 10 / 100, GameState.dayLength * 25 / 100, GameState.tickLimit, GameState.guestLeaveTick
  };

  /** 本帧路径搜索所用的毫秒数 Milliseconds the route searches took in this world frame */
  public static long searchTime;
  /**
   * One start time is shared by startFrameTimer and stopFrameTimer, so searches are timed one at a
   * time; a second start before the stop would overwrite it.
   */
  private static long searchStart;

  /** 地图画面的图片（Archive 1/9，BootForm 读入） The map screen's sheet (Archive 1/9) */
  public ResourceSet resources;

  /** 0 浏览, 1 建设（TenantData.mode）, 6 与 7 选择房间 0 looking, 1 building, 6 and 7 choosing a room */
  public int actionMode;
  /** 正在选择连续建设或撤去的终点（光标在 MapView.targetPos） The end of a run is being chosen */
  public boolean selectingTile;
  /** 0 地图在最前, 1 在其他窗体之后 0 while the map is in front, 1 while drawn behind another form */
  public int mode;
  /** 拖动地图的速度：x 为横向，z 为画面纵向 Drag and fling of the camera: x across, z down the screen */
  public Point3f mapPosition = new Point3f();
  /** 光标到达点击的人物，开始跟随时设置 Set when the cursor reached the person it glided to */
  public boolean placeIntentFlag;

  // 顶栏文字的缓存 The top bar's texts, kept until their values change
  /** 日期文字对应的月份序号 Month count (year * 12 + month) of the date text */
  public int cachedIndex = -1;
  /** 金钱文字的左端与上端 Left and top of the money text */
  public int cachedLeft = -1;
  public int cachedTop = -1;
  /** 金钱文字的金额与宽度 The amount and the width of the money text */
  public long cachedAmount = -1L;
  public int cachedWidth = -1;
  /**
   * Cached texts. drawTopBar builds them again only when the month or the money changes.
   */
  private String dateText;
  private String moneyText;

  /**
   * Fixed at 100, so the scaled sizes equal the screen's own.
   */
  private final int zoomPercent = 100;

  /** 静止部分的图层 The layer with the cells and rooms as they stand */
  private Image layer;
  /**
   * true makes the next paint call drawLayer. It starts true so that the first paint draws the
   * layer.
   */
  private boolean redraw = true;
  /**
   * The camera position and part of the day the layer was drawn for. A difference at paint time
   * redraws the layer.
   */
  private int layerCameraX;
  private int layerCameraY;
  private int layerZone = -1;

  // 触摸 Touch
  private static final int DRAG_SLOP = 6;
  /**
   * touching means a touch is being followed; dragging means it has moved past DRAG_SLOP and can
   * no longer be a tap.
   */
  private boolean touching;
  private boolean dragging;
  /** 本帧拖动了镜头 The camera was dragged in this frame */
  private boolean dragged;
  /**
   * The start is where the touch went down, for the tap and slop tests. lastTouch is where it was
   * at the previous frame, for the drag step.
   */
  private int touchStartX;
  private int touchStartY;
  private int lastTouchX;
  private int lastTouchY;

  /**
   * Scratch arrays reused by the drawing and the hit tests, so no array is made per cell. Each
   * result is read straight after the call that fills it.
   */
  private final int[] screenPos = new int[2];
  private final int[] worldPos = new int[2];

  /** 天空的颜色：早晨、上午、白天、傍晚、夜晚 Sky of each part of the day */
  private static final int[] skyColors = {
      Graphics.rgb(236, 178, 128), Graphics.rgb(160, 206, 240), Graphics.rgb(112, 176, 236),
      Graphics.rgb(232, 142, 82), Graphics.rgb(34, 44, 92)
  };
  /**
   * Colours of the layer's ground, bare cells and their joints, the entrance, and the top and
   * message bars.
   */
  private static final int sandColor = Graphics.rgb(222, 196, 140);
  private static final int stoneColor = Graphics.rgb(208, 180, 122);
  private static final int jointColor = Graphics.rgb(156, 124, 76);
  private static final int doorColor = Graphics.rgb(58, 40, 22);
  private static final int barColor = Graphics.rgb(60, 48, 32);

  // 放置判断的说明 Why a place does not do
  private static final String NOT_OPEN = "还不能建设这个";
  private static final String NO_MONEY = "资金不足";
  private static final String OUTSIDE = "那里不能建设";
  private static final String TAKEN = "那里已经有东西了";
  private static final String NO_WALL = "那里没有石壁";
  private static final String NO_SUPPORT = "下面没有支撑";
  private static final String NOTHING = "那里没有可以建设的地方";
  private static final String NOTHING_TO_REMOVE = "那里没有可以撤去的东西";
  private static final String NOT_MOVABLE = "这个不能移动";
  private static final String NOTHING_TO_MOVE = "那里没有可以移动的东西";
  private static final String NOT_REBUILDABLE = "那里没有可以重建的店铺";

  public GameScreen() {
    // Form ID 9.
    super(9);
  }

  /**
   * 地图画面（GameController.mapManager）
   * The map screen, GameController.mapManager.
   */
  public static GameScreen getInstance() {
    return GameController.getInstance().mapManager;
  }

  /**
   * 窗体初始化：绑定世界与镜头。新游戏时镜头对准入口
   * Binds the world: the camera kept by a loaded game (or the one in use) stays, a new game
   * starts at the entrance.
   */
  @Override
  public boolean onInit() throws IOException {
    super.onInit();
    // These points are read before MapView.getInstance, which may put new ones in place. Their
    // values are then copied into whatever points MapView holds afterwards.
    Point3f camera = MapView.cameraPos;
    Point3f scroll = MapView.scrollPos;
    Point3f cursor = MapView.cursorPos;
    // Made on first use, which puts the camera at its default place.
    MapView view = MapView.getInstance();
    // A null camera means there was nothing to keep. The cursor goes to the middle of the entrance
    // cell across, half a row gap up, and the camera follows it there.
    if (camera != null) {
      MapView.cameraPos.copyFrom(camera);
      MapView.scrollPos.copyFrom(scroll);
      MapView.cursorPos.copyFrom(cursor);
    } else {
      int[] door = GameState.getInstance().findSpawnCell(1, false);
      MapView.cursorPos.set(door[0] * MapView.cellWidth + MapView.cellWidth / 2, door[1] * MapView.tileHeight + MapView.rowGap / 2, 0F);
      MapView.cameraPos.copyFrom(MapView.cursorPos);
    }
    // Mode 0 is the mode that select uses to stop following.
    view.setMode(0);
    // refresh sizes the view and marks the layer for redrawing before bindGrid builds the cells'
    // origins.
    refresh();
    bindGrid(view);
    // A touch still held from the form before is not taken for a tap.
    touching = ui.isTouchDown();
    dragging = touching;
    lastTouchX = ui.getTouchX();
    lastTouchY = ui.getTouchY();
    // No drag speed carries over from before.
    mapPosition.set(0F, 0F, 0F);
    // The saved settings take effect (after a restart): the soft-key bar, the volumes (levels
    // 0-5 times 51, muted at 0) and the display mode.
    ui.setEnabled(data.saveData.values[12] == 1);
    for (int channel = 0; channel < 2; channel++) {
      // Example: a saved level 3 gives volume 153. Level 0 gives volume 0 and is also muted.
      SoundManager.getInstance().setVolume(channel, data.systemData.values[3 + channel] * 51);
      SoundManager.getInstance().setMuted(channel, data.systemData.values[3 + channel] == 0);
    }
    SoundManager.getInstance().apply();
    if (data.systemData.values[13] == -1)
      app.applyMode(-1);
    return true;
  }

  /**
   * 每帧：显示排队的对话，处理输入，更新镜头与光标，推进世界
   * One frame: a dialog the world queued comes over the map first (and the world waits while
   * it is open); then the touches, the camera and cursor (MapView), the select key, the world
   * and its notices, the effects and the builder's message.
   */
  @Override
  public boolean onTick() throws IOException, InterruptedException {
    super.onTick();
    // While a queued dialog is shown nothing else runs this frame, so the world neither ticks nor
    // takes input.
    if (data.showQueuedAvatar())
      return true;
    // 菜单 (the left soft key) opens the menu; 返回 (the right) leaves the builder's mode.
    setLabels(GameController.labels[2], GameController.labels[actionMode == 0 ? 0 : 3]);
    // The menu opens without ending the frame; the rest of this tick still runs.
    if (GameController.isSoftKeyPressed(2))
      loop.showForm(null, new MenuForm());
    else if (actionMode != 0 && GameController.isSoftKeyPressed(3))
      actionMode = 0;
    MapView view = MapView.getInstance();
    // Checked every frame, so a new or loaded map gets its cells' origins before anything reads
    // tileData.
    bindGrid(view);
    // Touches are read before view.update, so this frame's drag step is already set when the view
    // updates.
    boolean tap = readTouch(view);
    view.update();
    // The cursor rides with a dragged camera.
    if (dragged)
      MapView.moveCursorToCamera();
    // The tap is handled after the update, at the point where the touch went down.
    if (tap)
      tap(view, touchStartX, touchStartY);
    if (ui.isPressed(UiManager.KEY_SELECT))
      select(view);
    // Set when the glide reached a tapped person. The person is marked once, and the flag is
    // cleared.
    if (placeIntentFlag) {
      placeIntentFlag = false;
      data.mapCursor.selected = view.selectedUnit;
    }
    // The marked person is the one the camera follows.
    if (view.mode != 1 || view.selectedUnit == null)
      data.mapCursor.selected = null;
    updateTarget();
    // Cleared before the world's tick, so searchTime holds only the route searches of this tick.
    searchTime = 0L;
    GameState.getInstance().tick();
    GameState.getInstance().showNotices();
    data.tickEffects();
    tickMessage();
    return true;
  }

  /**
   * 绘制地图、人物、效果、光标与顶栏
   * Draws the layer of cells and rooms, what moves over it, the effects, the placing marks,
   * the cursor, the top bar and the notice line.
   */
  @Override
  public void onPaint(Graphics g) {
    super.onPaint(g);
    // mode records whether the map is the top form or is drawn behind another one.
    mode = loop.top() == this ? 0 : 1;
    GameState world = GameState.getInstance();
    // Nothing is drawn until the map and its cells' origins exist.
    if (data.tileGrid == null || tileData == null)
      return;
    int zone = zoneOf(world.tickCounter);
    int cameraX = (int) MapView.cameraPos.x;
    int cameraY = (int) MapView.cameraPos.y;
    // The layer is redrawn only on these triggers, so a change to cells or rooms needs
    // requestRedraw before it shows.
    if (layer == null || redraw || cameraX != layerCameraX || cameraY != layerCameraY || zone != layerZone) {
      if (layer == null)
        layer = Image.create(screenWidth, topBarHeight + viewHeight);
      drawLayer(layer.getGraphics(), zone);
      layerCameraX = cameraX;
      layerCameraY = cameraY;
      layerZone = zone;
      redraw = false;
    }
    g.drawImage(layer, 0, 0);

    // Each frame the rooms are drawn with mainViewMode over their picture in the layer, which used
    // subViewMode.
    for (int i = 0; i < world.tenants.size(); i++) {
      Tenant room = (Tenant) world.tenants.elementAt(i);
      room.drawBody(i, GameState.mainViewMode);
      room.drawAnimations(i);
      room.drawEmotion(i);
      room.drawMessage();
    }
    for (int i = 0; i < world.humans.size(); i++)
      ((Building) world.humans.elementAt(i)).addSprites(i);
    for (int i = 0; i < world.effectList.size(); i++)
      ((Sprite) world.effectList.elementAt(i)).draw();
    // The carpets and the ship come after the people, then the sprites, the stone pile and the
    // effects over all of them.
    StageController stage = StageController.getInstance();
    stage.draw();
    stage.drawShip();
    data.drawSprites(g);
    drawPile(g, world);
    data.drawEffects(g);

    MapView view = MapView.getInstance();
    // The selected room's highlight and info appear only outside the building mode.
    if (view.selectedTenant != null && actionMode != 1) {
      highlight(g, view.selectedTenant, 0);
      TourismEvents.drawFacilityInfo(g, view.selectedTenant.getRoomType());
    }
    if (actionMode == 1)
      drawPlacing(g);
    view.drawTopMarker(g);
    drawTopBar(g, world);
    // The builder's message goes over the map after the top bar and before the notice line.
    if (actionMode == 1)
      drawBuilderMessage(g);
    data.drawNotice(g);
  }

  /**
   * 重新排列画面并重画地图（设定改变后）
   * Lays the map out again for the screen's size and redraws it, after a setting changed or
   * the view of a room did.
   */
  public void refresh() {
    Icons screen = Layers.screen;
    screenWidth = screen.getWidth();
    viewHeight = screen.getHeight() - topBarHeight;
    // MapView gets the view's size before the layer's size is compared.
    MapView.setViewport(screenWidth, viewHeight);
    // A layer of the old size is dropped, and onPaint makes a new one.
    if (layer != null && (layer.getWidth() != screenWidth || layer.getHeight() != topBarHeight + viewHeight))
      layer = null;
    requestRedraw();
  }

  /**
   * 下次绘制时重画地图的图层
   * The cells and rooms are drawn again at the next paint.
   */
  public void requestRedraw() {
    redraw = true;
  }

  /**
   * 建设消息的计时前进一步（到时恢复模式提示）
   * One step of the builder's message: a message shown with TenantData.showMessage gives way
   * to the mode's hint when its time is up.
   */
  public void tickMessage() {
    TenantData.tickMessage();
  }

  /** 缩放率（百分比） Zoom of the map in percent */
  public int getZoomPercent() {
    return zoomPercent;
  }

  /** 缩放后画面显示的宽度 Width of the world the screen shows at the zoom */
  public int getScaledWidth() {
    return screenWidth * 100 / zoomPercent;
  }

  /** 缩放后画面显示的高度（含顶栏） Height of the world the screen shows at the zoom, top bar included */
  public int getScaledHeight() {
    return (topBarHeight + viewHeight) * 100 / zoomPercent;
  }

  /**
   * 一年的最后三个月
   * Whether the year is in its last three months (October to December).
   */
  public boolean isLateSeason() {
    // date[2] counts months from 0 (the top bar shows it plus one), so 9 is the tenth month.
    return GameController.getInstance().saveData.date[2] >= 9;
  }

  /**
   * 画面可以看到的最高一行：最高的建筑之上三行
   * The highest row the camera goes up to: three rows over the highest one built, at most the
   * map's height.
   */
  public int computeMaxRow() {
    Tile[][] grid = GameController.getInstance().tileGrid;
    int rows = grid == null ? 0 : grid.length;
    // Example: a highest built row of 5 gives row 8, unless the map has fewer rows.
    return Math.min(GameState.findTopRow() + 3, rows);
  }

  /** 格子 (x, y) 在地图内 Whether cell x, y lies on the map */
  public static boolean isInBounds(int x, int y) {
    Tile[][] grid = GameController.getInstance().tileGrid;
    // Each row's own length is checked, and a missing map gives false.
    return grid != null && y >= 0 && y < grid.length && x >= 0 && x < grid[y].length;
  }

  /** 矩形与画面相交 Whether the w x h rectangle at x, y shows on the screen */
  public static boolean isOnScreen(int x, int y, int w, int h) {
    // The screen here is the whole form, top bar included.
    return MathUtil.overlaps(x, y, w, h, 0, 0, screenWidth, topBarHeight + viewHeight);
  }

  /** 路径搜索计时开始 Starts timing a route search */
  public static void startFrameTimer() {
    searchStart = System.nanoTime();
  }

  /** 路径搜索计时结束，计入 searchTime Ends timing a route search and adds it to searchTime */
  public static void stopFrameTimer() {
    // Nanoseconds become milliseconds, truncated, so a search under a millisecond adds nothing.
    searchTime += (System.nanoTime() - searchStart) / 1000000L;
  }

  //================================================================================================
  // 放置判断 Placing

  /**
   * 在 cell 放置 type 的房间：类型已开放、资金足够（移动时不问）、各格在地图内、是没有房间与物品的石壁
   * Whether a room of the type fits with its lowest left cell at cell: the type is open and
   * paid for (not asked while moving one, mode 10), and each cell of its width x height lies on
   * the map and is a built wall cell with no room or item on it (the moved room's own cells do).
   *
   * @param report 不行时在建设消息中说明 Tell why not in the builder's message
   */
  public boolean canPlaceFootprint(int[] cell, boolean report, TenantData type) {
    if (type == null)
      return false;
    // Only while moving (mode 10) is there a room of its own. Its cells count as free, and the
    // open and price tests are skipped.
    Tenant self = TenantData.mode == 10 ? TenantData.templateTenant : null;
    if (self == null) {
      // Hidden types and those with flag 2048 cannot be placed.
      if (type.isHidden || Bits.has(type.flags, 2048))
        return fail(report, NOT_OPEN);
      if (data().saveData.money < priceOf(type))
        return fail(report, NO_MONEY);
    }
    return footprintFree(cell, type, self, report);
  }

  /**
   * 各格在地图上、是石壁、没有房间（self 除外）与物品
   * Each cell of type's footprint at cell is on the map, built, and holds no room but self and
   * no item.
   */
  private boolean footprintFree(int[] cell, TenantData type, Tenant self, boolean report) {
    // cell is the lowest left cell: rows go up from cell[1] and columns go right from cell[0]. The
    // first bad cell decides the message, tested as outside, then taken, then not built. Example:
    // a 2 x 2 type at (3, 1) tests (3, 1), (4, 1), (3, 2) and (4, 2).
    for (int h = 0; h < type.height; h++) {
      for (int w = 0; w < type.width; w++) {
        int x = cell[0] + w;
        int y = cell[1] + h;
        Tile tile = Tile.at(x, y);
        if (tile == null)
          return fail(report, OUTSIDE);
        // Reads as: a room other than self, or any item.
        if (tile.getTenant() != null && tile.getTenant() != self || tile.getItem() != null)
          return fail(report, TAKEN);
        if (!Tile.isActive(tile))
          return fail(report, NO_WALL);
      }
    }
    return true;
  }

  /**
   * 安装物品（模式 13）：物品类型为 TenantData.buildTypeIndex；各格是没有房间与物品的石壁，
   * 标志 16 的物品其上一格不能有房间或物品
   * Whether the item chosen (TenantData.buildTypeIndex, mode 13) can be installed at cell: the type
   * is open and paid for, each cell of its footprint is a built cell with no room or item, and for
   * a flag-16 type (it raises the cell over it) that cell holds neither.
   */
  public boolean isBuildable(int[] cell, boolean report) {
    TenantData type = selectedType();
    if (type == null)
      return false;
    if (type.isHidden)
      return fail(report, NOT_OPEN);
    if (data().saveData.money < priceOf(type))
      return fail(report, NO_MONEY);
    if (!footprintFree(cell, type, null, report))
      return false;
    // The row just over the footprint, cell[1] + height. A cell off the map there does not block.
    if (Bits.has(type.flags, 16)) {
      for (int w = 0; w < type.width; w++) {
        Tile over = Tile.at(cell[0] + w, cell[1] + type.height);
        if (over != null && (over.getTenant() != null || over.getItem() != null))
          return fail(report, TAKEN);
      }
    }
    return true;
  }

  /**
   * 连续建设或撤去的终点判断：模式 4 建设从 TenantData.selectionStart 到 cell 的一列，模式 8 撤去它
   * Whether the run from TenantData.selectionStart to cell can be carried out: built in mode 4,
   * removed (demolished) in mode 8. The run keeps to the start's row or column, as the
   * TenantData runs do.
   */
  public boolean canDemolish(int[] cell, boolean report) {
    // Any mode but 8 goes to buildRun, so this also checks runs being built.
    if (TenantData.mode == 8)
      return removeRun(cell, false, report);
    return buildRun(cell, false, report);
  }

  /**
   * 按当前的建设模式在 cell 放置、撤去或选择；apply 为 false 时只判断
   * Does what the builder's mode (TenantData.mode) does at cell, or with apply false only tells
   * whether it can: 0-2 build the chosen room type (a site the staff build with stones), 3 and 7
   * start a run and 4 and 8 build or remove it, 5 and 6 remove the room, item, capstone block
   * or cell there, 9 picks the room to move and 10 puts it down, 12 rebuilds a shop (a paid site
   * again), 13 installs the chosen item.
   */
  public boolean tryPlaceOrSelect(int[] cell, boolean apply, boolean report) {
    GameController gc = data();
    GameState world = GameState.getInstance();
    // Works on a copy of cell, which is often MapView.tileCoords and changes as the cursor moves.
    int[] at = { cell[0], cell[1] };
    switch (TenantData.mode) {
      case 0:
      case 1:
      case 2: {
        TenantData type = selectedType();
        // The test the preview uses runs again when applying, this time with report on.
        if (!canPlaceFootprint(at, report, type))
          return false;
        if (apply) {
          // Charged after the room is placed; its capacity comes from its type.
          Tenant room = TenantData.placeTenant(at, TenantData.buildTypeIndex, false, true);
          room.capacity = TenantData.computeCapacity(type);
          gc.addMoney(-priceOf(type), 1);
          refreshWorld(world);
          world.updateBrRequirements();
        }
        return true;
      }
      case 3: {
        if (!isInBounds(at[0], at[1]))
          return fail(report, OUTSIDE);
        if (apply) {
          // The copy becomes the run's start, and mode 4 then waits for the end.
          TenantData.setSelectionStart(at);
          TenantData.setMode(4);
        }
        return true;
      }
      case 4:
        // buildRun sets the mode back to 3 after applying, so runs can be chained.
        return buildRun(at, apply, report);
      case 5:
      case 6:
        return removeAt(at, apply, report, world);
      case 7: {
        // The start of a removal run must itself be removable.
        if (!isRemovable(at[0], at[1], false))
          return fail(report, NOTHING_TO_REMOVE);
        if (apply) {
          TenantData.setSelectionStart(at);
          TenantData.setMode(8);
        }
        return true;
      }
      case 8:
        return removeRun(at, apply, report);
      case 9: {
        Tile tile = Tile.at(at[0], at[1]);
        Tenant room = tile == null ? null : tile.getTenant();
        if (room == null)
          return fail(report, NOTHING_TO_MOVE);
        TenantData type = room.getRoomType();
        // Stones are quarried, stairs keep their climber, and a site is not yet a room.
        if (Bits.has(type.flags, 2048) || Bits.has(type.flags, 64) || room.state == 0)
          return fail(report, NOT_MOVABLE);
        if (apply) {
          // The picked room is kept in templateTenant for mode 10, which tests the new place with
          // the room's own cells counted as free.
          TenantData.templateTenant = room;
          TenantData.setMode(10);
        }
        return true;
      }
      case 10: {
        Tenant old = TenantData.templateTenant;
        if (old == null || !canPlaceFootprint(at, report, old.getRoomType()))
          return false;
        if (apply) {
          // old.floor is passed to placeTenant as the type index, read before the old room is
          // demolished.
          int typeIndex = old.floor;
          // The old room goes first so that its cells are empty for the new one. demolishTenant
          // gets false here and true in removeAt.
          TenantData.demolishTenant(new int[] { old.position[0], old.position[1] }, false);
          Tenant room = TenantData.placeTenant(at, typeIndex, false, false);
          // The new room takes the state from copyTenantState and the old room's capacity. No
          // money changes hands.
          TenantData.copyTenantState(room);
          room.capacity = old.capacity;
          refreshWorld(world);
          // Back to mode 9 to pick the next room.
          TenantData.setMode(9);
          TenantData.templateTenant = null;
        }
        return true;
      }
      case 12: {
        // A finished shop goes back to a paid site; flag 2 makes its completion a rebuild.
        Tile tile = Tile.at(at[0], at[1]);
        Tenant room = tile == null ? null : tile.getTenant();
        // Only type 1 rooms past state 0 can be rebuilt; a room in state 0 is still a site.
        if (room == null || room.getRoomType().type != 1 || room.state == 0)
          return fail(report, NOT_REBUILDABLE);
        if (data().saveData.money < priceOf(room.getRoomType()))
          return fail(report, NO_MONEY);
        if (apply) {
          gc.addMoney(-priceOf(room.getRoomType()), 1);
          // Flag 2 and state 0 make the room a site again, charged at its type's full price.
          room.flags = Bits.set(room.flags, 2);
          room.setState(0);
          refreshWorld(world);
        }
        return true;
      }
      case 13: {
        if (!isBuildable(at, report))
          return false;
        if (apply) {
          TenantData type = selectedType();
          TenantData.setSelectionStart(at);
          TenantData.createTileGroup(new int[] { at[0], at[1] }, TenantData.buildTypeIndex, 0);
          gc.addMoney(-priceOf(type), 1);
          world.rebuildAll();
          world.updateBrRequirements();
        }
        return true;
      }
    }
    // Modes without a case, such as 11, do nothing.
    return false;
  }

  /**
   * 连续建设：选中的类型有标志 64（阶梯）时在起点的列上放置，否则建造石壁格。新格需要在地面上、
   * 已建的格上或本列中下面的格上
   * A run built with the chosen type: stairs (flag 64) go up the start's column on built cells
   * without a room; any other type builds the run's cells that are not built yet, each on the
   * ground, on a built cell or on the run's cell below it. Every new cell is paid for.
   */
  private boolean buildRun(int[] cell, boolean apply, boolean report) {
    TenantData type = selectedType();
    if (type == null)
      return false;
    if (type.isHidden || Bits.has(type.flags, 2048))
      return fail(report, NOT_OPEN);
    boolean stairs = Bits.has(type.flags, 64);
    int[] start = TenantData.selectionStart;
    // Example: from start (2, 0), cursor (5, 1) is wider than tall, so the run goes along row 0
    // from column 2 to 5.
    boolean vertical = runVertical(cell);
    int[] end = runEnd(start, cell, vertical);
    // from and to are ascending, so a column run is tested from the bottom up.
    int from = vertical ? Math.min(start[1], end[1]) : Math.min(start[0], end[0]);
    int to = vertical ? Math.max(start[1], end[1]) : Math.max(start[0], end[0]);
    int count = 0;
    for (int i = from; i <= to; i++) {
      int x = vertical ? start[0] : i;
      int y = vertical ? i : start[1];
      Tile tile = Tile.at(x, y);
      if (tile == null)
        return fail(report, OUTSIDE);
      // Cells with a room are skipped, neither counted nor refused.
      if (tile.getTenant() != null)
        continue;
      // Stairs need built cells with no item, and every such cell is counted.
      if (stairs) {
        if (tile.getItem() != null)
          return fail(report, TAKEN);
        if (!Tile.isActive(tile))
          return fail(report, NO_WALL);
      } else {
        // For walls, built cells are skipped, so only new cells are paid for.
        if (Tile.isActive(tile))
          continue;
        // A new cell above the ground needs a built cell under it. In a column run, every cell
        // after the lowest rests on the run's cell below it. Example: a column over rows 0-3 on
        // empty ground passes, while a row run at row 2 over nothing fails.
        if (y > 0 && !Tile.isActive(Tile.at(x, y - 1)) && !(vertical && i > from))
          return fail(report, NO_SUPPORT);
      }
      count++;
    }
    // A run with nothing new to build is refused rather than charged 0.
    if (count == 0)
      return fail(report, NOTHING);
    // Example: price 20 with three new cells costs 60, compared with the money before anything is
    // built.
    int price = priceOf(type) * count;
    if (data().saveData.money < price)
      return fail(report, NO_MONEY);
    if (apply) {
      GameState world = GameState.getInstance();
      if (stairs) {
        // Stairs are placed along the selection with the type's capacity. Walls fill the
        // selection, and the world is rebuilt.
        TenantData.placeTenantsAlongSelection(end, TenantData.buildTypeIndex, TenantData.computeCapacity(type));
      } else {
        TenantData.fillSelection(end, TenantData.buildTypeIndex);
        world.rebuildAll();
      }
      data().addMoney(-price, 1);
      world.updateBrRequirements();
      // Back to mode 3, ready for the next run's start.
      TenantData.setMode(3);
    }
    return true;
  }

  /**
   * 连续撤去：从上到下撤去没有房间和物品、上面没有东西的已建格（地面一行除外）
   * A run removed: from the top down, each built cell above the ground row with no room or item
   * on it and nothing built over it (or only cells of the run) goes. The others stay.
   */
  private boolean removeRun(int[] cell, boolean apply, boolean report) {
    int[] start = TenantData.selectionStart;
    // Uses isVertical only, so the stairs rule of runVertical plays no part in removal.
    boolean vertical = isVertical(start, cell);
    int[] end = runEnd(start, cell, vertical);
    // A column is walked from its top row down, a row from left to right; step follows whichever
    // way that is.
    int from = vertical ? Math.max(start[1], end[1]) : Math.min(start[0], end[0]);
    int to = vertical ? Math.min(start[1], end[1]) : Math.max(start[0], end[0]);
    int step = from <= to ? 1 : -1;
    int count = 0;
    boolean aboveGone = false;
    for (int i = from; ; i += step) {
      int x = vertical ? start[0] : i;
      int y = vertical ? i : start[1];
      // In a column, a cell whose upper neighbour in the run is removed, or would be, counts as
      // free above. Example: rows 3, 2 and 1 built and empty with nothing at row 4 all go. Put a
      // room on row 3 and none go, because row 2 still has row 3 over it.
      boolean removable = isRemovable(x, y, vertical && aboveGone);
      if (removable) {
        count++;
        // With apply false nothing is destroyed, but aboveGone is still carried along, so the
        // check matches what applying would do.
        if (apply)
          TenantData.destroyTileAt(new int[] { x, y });
      }
      aboveGone = removable;
      // The loop stops after handling to, so both ends are included.
      if (i == to)
        break;
    }
    if (count == 0)
      return fail(report, NOTHING_TO_REMOVE);
    if (apply) {
      // The world is rebuilt once, after all the removals, and mode 7 waits for the next start.
      GameState.getInstance().rebuildAll();
      TenantData.setMode(7);
    }
    return true;
  }

  /**
   * 单个撤去：房间（石块除外）、物品、顶石或已建格
   * One removal at cell: the room there (not a stone), else the item, else the capstone block
   * over the cell, else the built cell itself.
   */
  private boolean removeAt(int[] cell, boolean apply, boolean report, GameState world) {
    Tile tile = Tile.at(cell[0], cell[1]);
    if (tile == null)
      return fail(report, NOTHING_TO_REMOVE);
    Tenant room = tile.getTenant();
    // The room is tried first. A room with flag 2048 refuses, rather than falling through to the
    // item or the cell.
    if (room != null) {
      if (Bits.has(room.getRoomType().flags, 2048))
        return fail(report, NOTHING_TO_REMOVE);
      if (apply)
        TenantData.demolishTenant(new int[] { room.position[0], room.position[1] }, true);
      return true;
    }
    Actor item = tile.getItem();
    if (item != null) {
      if (apply) {
        // Every cell on the item's path is cleared, not only the tapped one.
        for (int i = 0; i < item.path.length; i++)
          TenantData.clearTile(item.path[i].pos);
        world.rebuildAll();
      }
      return true;
    }
    for (int i = 0; i < world.blockList.size(); i++) {
      int[] block = (int[]) world.blockList.elementAt(i);
      // A capstone block on this row covers columns block[0] to block[0] + block[2], both
      // included. Tenant.refreshLinks is told before the block leaves the list.
      if (block[1] == cell[1] && cell[0] >= block[0] && cell[0] <= block[0] + block[2]) {
        if (apply) {
          Tenant.refreshLinks(true, block);
          world.blockList.removeElement(block);
          refreshWorld(world);
        }
        return true;
      }
    }
    // Last comes the bare cell itself, under the same rule as removal runs.
    if (!isRemovable(cell[0], cell[1], false))
      return fail(report, NOTHING_TO_REMOVE);
    if (apply) {
      TenantData.destroyTileAt(new int[] { cell[0], cell[1] });
      world.rebuildAll();
    }
    return true;
  }

  /**
   * 已建、在地面一行之上、没有房间与物品、上面没有已建格（或上面的格也被撤去）
   * A built cell above the ground row with no room or item, and nothing built over it unless
   * that goes too.
   */
  private static boolean isRemovable(int x, int y, boolean aboveGone) {
    Tile tile = Tile.at(x, y);
    // Row 0 is the ground and never goes. The tests stop at the first failure, so tile's getters
    // run only for a built cell.
    if (y <= 0 || !Tile.isActive(tile) || tile.getTenant() != null || tile.getItem() != null)
      return false;
    // Example: a cell with a built cell over it stays, unless aboveGone is set.
    return aboveGone || !Tile.isActive(Tile.at(x, y + 1));
  }

  /** 纵向：纵向距离不小于横向（TenantData 的规则） A run goes up or down unless it is strictly wider than tall */
  private static boolean isVertical(int[] start, int[] cell) {
    // A tie counts as vertical. From (0, 0), cell (2, 2) runs up column 0, but cell (3, 2) runs
    // along row 0.
    return !(Math.abs(start[1] - cell[1]) < Math.abs(start[0] - cell[0]));
  }

  /** 连续操作的方向：阶梯的连续建设总是竖直 Whether the run to cell goes up and down; a run of stairs always does */
  private static boolean runVertical(int[] cell) {
    TenantData type = selectedType();
    // Reads as: a run of stairs being built, or isVertical.
    return TenantData.mode == 4 && type != null && Bits.has(type.flags, 64) || isVertical(TenantData.selectionStart, cell);
  }

  /** cell 对齐到起点的列或行 The cell moved onto the start's column or row */
  private static int[] runEnd(int[] start, int[] cell, boolean vertical) {
    // Keeps the start's column for a vertical run and the start's row otherwise. Example: start
    // (2, 0) and cell (5, 1), horizontal, give (5, 0).
    return vertical ? new int[] { start[0], cell[1] } : new int[] { cell[0], start[1] };
  }

  /** 房间种类的建设价格（第 21 列） The build price of a room type (column 21) */
  private static int priceOf(TenantData type) {
    return type.price;
  }

  /** 建设菜单选择的种类 The room type the builder chose, or null */
  private static TenantData selectedType() {
    TenantData[] types = GameController.getInstance().tenantTypes;
    int i = TenantData.buildTypeIndex;
    // Null before the types are loaded or for an index outside them; callers then refuse.
    return types != null && i >= 0 && i < types.length ? types[i] : null;
  }

  private static GameController data() {
    return GameController.getInstance();
  }

  /**
   * Always returns false, so callers can return it directly; report decides whether the player
   * sees why.
   */
  private static boolean fail(boolean report, String why) {
    if (report)
      TenantData.showMessage(why);
    return false;
  }

  private static void refreshWorld(GameState world) {
    // Layout first, then highlights, then the world rebuild: the order every room change here
    // uses.
    Tenant.updateLayout();
    GameState.rebuildHighlights();
    world.rebuildAll();
  }

  //================================================================================================
  // 输入 Input

  /**
   * 读取触摸：拖动移动镜头（放开后继续滑动），没有移动的触摸为点击。返回本帧是否有点击
   * A drag moves the camera from where the touch went down (the fling goes on after the
   * release, MapView slows it); a touch that did not move is a tap at touchStartX, touchStartY.
   * A touch may begin, move and end between two frames. Returns whether a tap ended this frame.
   */
  private boolean readTouch(MapView view) {
    dragged = false;
    // A touch went down since the last frame; one still followed has ended before it.
    if (ui.isTapped()) {
      touching = true;
      dragging = false;
      // Both the start and the last point are the down point, so the first drag step is measured
      // from it.
      touchStartX = lastTouchX = ui.getDownX();
      touchStartY = lastTouchY = ui.getDownY();
    }
    if (!touching)
      return false;
    int x = ui.getTouchX();
    int y = ui.getTouchY();
    // Movement is |dx| + |dy| from the down point. Example: 4 right and 3 down is 7, over
    // DRAG_SLOP, which starts a drag and also stops following or gliding.
    if (!dragging && Math.abs(x - touchStartX) + Math.abs(y - touchStartY) > DRAG_SLOP) {
      dragging = true;
      view.setMode(0);
    }
    if (dragging) {
      // The step is last minus current, opposite to the finger: a finger moving 5 pixels right
      // gives x -5.
      mapPosition.x = lastTouchX - x;
      mapPosition.z = lastTouchY - y;
      dragged = true;
    }
    lastTouchX = x;
    lastTouchY = y;
    // Nothing more happens while the finger stays down.
    if (ui.isTouchDown())
      return false;
    touching = false;
    // A tap counts only if the touch never dragged and went down below the top bar.
    return !dragging && touchStartY >= topBarHeight;
  }

  /**
   * 点击：建设中第一次点击移动光标，再点同一格即执行；其他时候光标滑向点击处，点到人物时随后跟随
   * A tap while building moves the cursor onto the cell, and a tap on the cell under the cursor
   * does the builder's mode there. Otherwise the cursor glides to the tapped point, and when a
   * person was tapped the camera follows them once it arrives.
   */
  private void tap(MapView view, int x, int y) {
    toWorld(x, y, worldPos);
    if (actionMode == 1) {
      // floorDiv rounds negative world points down, so a point just left of 0 is column -1, not 0.
      int column = Math.floorDiv(worldPos[0], MapView.tileWidth);
      int row = Math.floorDiv(worldPos[1], MapView.tileHeight);
      // A tap is input: the cursor shows again (MapView hides it when idle).
      view.idleFrames = 0;
      // Only a tap on the cell already under the cursor applies the mode, so a first tap just
      // moves the cursor.
      if (column == MapView.tileCoords[0] && row == MapView.tileCoords[1]) {
        tryPlaceOrSelect(MapView.tileCoords, true, true);
      } else {
        MapView.cursorPos.x = worldPos[0];
        MapView.cursorPos.y = worldPos[1];
      }
      return;
    }
    // A person is picked only while looking; the room-choosing modes glide without one.
    view.selectedUnit = actionMode == 0 ? personAt(x, y) : null;
    MapView.touchPos[0] = worldPos[0];
    MapView.touchPos[1] = worldPos[1];
    // Mode 2 glides the cursor to touchPos. A person found here is followed once the cursor
    // arrives, through placeIntentFlag.
    view.setMode(2);
  }

  /**
   * 选择键：建设中执行模式；浏览中打开光标下店铺的面板，或跟随光标下的人物，再按一次停止
   * The select key does the builder's mode at the cursor while building; while looking it opens
   * the panel of the shop under the cursor, or starts following the person under it, or stops
   * following.
   */
  private void select(MapView view) {
    if (actionMode == 1) {
      tryPlaceOrSelect(MapView.tileCoords, true, true);
    } else if (actionMode == 0) {
      // The checks go in order: stop following, then open a shop's (type 1) panel, then start
      // following a person.
      if (view.mode == 1) {
        view.setMode(0);
      } else if (view.selectedTenant != null && view.selectedTenant.getRoomType().type == 1) {
        loop.showForm(null, new MenuForm(view.selectedTenant));
      } else if (view.selectedUnit != null) {
        view.setMode(1);
        data.mapCursor.selected = view.selectedUnit;
      }
    }
  }

  /**
   * 选择连续操作的终点时，光标显示在对齐后的终点
   * While the end of a run is chosen (modes 4 and 8) the cursor shows on the run's end.
   */
  private void updateTarget() {
    selectingTile = actionMode == 1 && (TenantData.mode == 4 || TenantData.mode == 8);
    if (!selectingTile)
      return;
    boolean vertical = runVertical(MapView.tileCoords);
    int[] end = runEnd(TenantData.selectionStart, MapView.tileCoords, vertical);
    // Centred the same way as a new game's cursor: the middle of the cell across, half a row gap
    // up from its base.
    MapView.targetPos.set(end[0] * MapView.cellWidth + MapView.cellWidth / 2, end[1] * MapView.tileHeight + MapView.rowGap / 2, 0F);
  }

  /** 画面上的人物（点击判定为脚下 30 x 30） The person drawn at screen point x, y (a 30 x 30 box over the feet) */
  private Building personAt(int x, int y) {
    GameState world = GameState.getInstance();
    // Walks back from the last person, who is drawn on top, so the front one of overlapping people
    // is picked.
    for (int i = world.humans.size() - 1; i >= 0; i--) {
      Building person = (Building) world.humans.elementAt(i);
      // Flag 1: carried by a carpet or the ship, not drawn on its own.
      if (Bits.has(person.flags, 1))
        continue;
      MapView.posToScreenCoords(person.position, screenPos);
      // The hit box is 30 wide, centred on the person's screen point, and 30 tall above it.
      if (MathUtil.overlaps(x, y, 1, 1, screenPos[0] - 15, screenPos[1] - 30, 30, 30))
        return person;
    }
    return null;
  }

  /** 画面坐标到世界坐标（MapView.offsetToScreen 的逆） Screen point to world pixels */
  private static void toWorld(int x, int y, int[] world) {
    world[0] = x - MapView.originX + (int) MapView.cameraPos.x;
    // Screen y grows down and world y grows up, so y is subtracted: a tap 10 pixels higher gives a
    // world point 10 higher.
    world[1] = MapView.viewTop + MapView.viewHeight - y - MapView.originY + (int) MapView.cameraPos.y;
  }

  /** 地图改变大小（新游戏、读档）时重建各格的原点 Rebuilds the cells' origins when the map is new */
  private static void bindGrid(MapView view) {
    Tile[][] grid = GameController.getInstance().tileGrid;
    // Rebuilt when missing, or when the row count or the first row's column count differs from the
    // map.
    if (grid != null && (tileData == null || tileData.length != grid.length || tileData[0].length != grid[0].length))
      view.buildTileCoords();
  }

  private static int zoneOf(int tick) {
    int zone = 0;
    // Counts the edges passed: 0 before the first and 4 after the last, which is the index into
    // skyColors. This needs zoneEdges in ascending order.
    while (zone < zoneEdges.length && tick >= zoneEdges[zone])
      zone++;
    return zone;
  }

  //================================================================================================
  // 绘制 Drawing

  /**
   * 静止部分：天空、地面、金字塔的格、顶石、入口、房间（GameState.subViewMode）、物品与卷帘
   * The layer: the sky of the part of the day, the ground under row 0, the built cells with
   * their edges, the capstone blocks, the entrance, the rooms as they stand, the items and the
   * shutters of the shops opening, closing or closed.
   */
  private void drawLayer(Graphics g, int zone) {
    int bottom = topBarHeight + viewHeight;
    g.setColor(skyColors[zone]);
    g.fillRect(0, 0, screenWidth, bottom);
    // World point (0, 0) gives the ground line; below it, sand and the repeated ground image fill
    // to the bottom.
    MapView.offsetToScreen(new int[] { 0, 0 }, screenPos);
    int groundY = screenPos[1];
    if (groundY < bottom) {
      g.setColor(sandColor);
      g.fillRect(0, groundY, screenWidth, bottom - groundY);
      if (resources != null && resources.images.length > 0) {
        Image ground = resources.images[0];
        for (int x = 0; x < screenWidth; x += ground.getWidth())
          g.drawImage(ground, x, groundY);
      }
    }

    Tile[][] grid = data.tileGrid;
    TenantData wall = TenantData.wallType;
    for (int row = 0; row < grid.length; row++) {
      for (int column = 0; column < grid[row].length; column++) {
        MapView.offsetToScreen(tileData[row][column], screenPos);
        int x = screenPos[0];
        int y = screenPos[1];
        // Cells well off screen are skipped, with a cell or two of margin so that edge pieces
        // drawn beside a cell still show.
        if (x + 2 * MapView.cellWidth < 0 || x - MapView.cellWidth > screenWidth || y < 0 || y - MapView.tileHeight > bottom)
          continue;
        Tile tile = grid[row][column];
        if (!Tile.isActive(tile))
          continue;
        // Bare cells get stone, joints and the wall type's image; a cell with a room is left to
        // that room.
        if (tile.getTenant() == null) {
          g.setColor(stoneColor);
          g.fillRect(x, y - MapView.tileHeight, MapView.cellWidth, MapView.tileHeight);
          g.setColor(jointColor);
          g.drawRect(x, y - MapView.tileHeight, MapView.cellWidth - 1, MapView.tileHeight - 1);
          if (wall != null)
            g.drawImage(data.roomSheet.images[wall.image], x, y - MapView.rowGap);
        }
        // The sides where the body ends, and a capstone block that starts on this cell.
        if (tile.extra[1] >= 0)
          drawEdge(g, 1, tile.extra[1], x + MapView.cellWidth, y);
        if (tile.extra[3] >= 0)
          drawEdge(g, 3, tile.extra[3], x - MapView.cellWidth, y);
        // extra[0] of 10 or more marks a capstone block that starts here; lower values draw
        // nothing.
        if (tile.extra[0] >= 10)
          drawEdge(g, 0, tile.extra[0], x, y - MapView.tileHeight);
      }
    }
    drawEntrance(g);

    GameState world = GameState.getInstance();
    for (int i = 0; i < world.tenants.size(); i++)
      ((Tenant) world.tenants.elementAt(i)).drawBody(i, GameState.subViewMode);
    for (int i = 0; i < world.placedItems.size(); i++)
      ((Actor) world.placedItems.elementAt(i)).draw(i);
    data.drawSprites(g);
    for (int i = 0; i < world.tenants.size(); i++) {
      Tenant room = (Tenant) world.tenants.elementAt(i);
      // Rooms in states 3 to 5 draw their shutters from their top left corner.
      if (room.state == 3 || room.state == 4 || room.state == 5) {
        roomTopLeft(room, screenPos);
        room.drawTowers(g, screenPos[0], screenPos[1]);
      }
    }
  }

  /**
   * tileSheet 中边的图：种类与帧由 Tile.frameFor / offsetFor 决定，底边在 y
   * An edge piece of the tile sheet, its kind and frame from Tile.frameFor and offsetFor, with
   * its bottom at y.
   */
  private void drawEdge(Graphics g, int side, int code, int x, int y) {
    ResourceSet sheet = data.tileSheet;
    int kind = Tile.frameFor(side, code);
    if (sheet == null || kind >= sheet.sprites.length || kind >= sheet.images.length)
      return;
    FrameSet sprite = sheet.sprites[kind];
    int frame = Tile.offsetFor(side, code);
    // The frame's height from its frame data, so that the piece stands with its bottom at y.
    int height = sprite.getFrame(frame, 0)[5];
    GameController.drawImageSprites(g, x, y - height, sprite, sheet.images[kind], frame);
  }

  /** 入口：地面一行上人们进出的门 The door on the ground row where people come in */
  private void drawEntrance(Graphics g) {
    int[] door = GameState.getInstance().findSpawnCell(1, false);
    MapView.offsetToScreen(tileData[door[1]][door[0]], screenPos);
    // Half a cell wide and rowBase - 4 tall, centred across the entrance cell and standing rowGap
    // above its origin.
    int width = MapView.cellWidth / 2;
    int height = MapView.rowBase - 4;
    g.setColor(doorColor);
    g.fillRect(screenPos[0] + (MapView.cellWidth - width) / 2, screenPos[1] - MapView.rowGap - height, width, height);
  }

  /**
   * 石头堆：GameState.pileCell 上的石头与数量，按多少抬高
   * The stone pile on GameState.pileCell with its count, lifted by its size (GameState.rowOffsets).
   */
  private void drawPile(Graphics g, GameState world) {
    if (world.pileStones <= 0)
      return;
    int[] cell = world.pileCell;
    MapView.offsetToScreen(tileData[cell[1]][cell[0]], screenPos);
    // Fewer than 10 stones give size 0, 10 to 19 size 1, and 20 or more size 2. Example: 15 stones
    // are lifted by rowOffsets[1].
    int size = world.pileStones < 10 ? 0 : world.pileStones < 20 ? 1 : 2;
    Image stone = data.spriteSheet.images[294];
    int x = screenPos[0] + (MapView.cellWidth - stone.getWidth()) / 2;
    int y = screenPos[1] - MapView.rowGap - stone.getHeight() - GameState.rowOffsets[size];
    g.drawImage(stone, x, y);
    g.setColor(Graphics.rgb(255, 255, 255));
    // The count is drawn to the right of the stone, 14 pixels above its top.
    data.drawNumberAt(g, x + stone.getWidth(), y - 14, world.pileStones, 32);
  }

  /** 房间左上角的画面坐标 Screen point of a room's top left */
  private static void roomTopLeft(Tenant room, int[] out) {
    MapView.offsetToScreen(tileData[room.position[1]][room.position[0]], out);
    // position is the lowest left cell, so going up height rows reaches the top.
    out[1] -= MapView.tileHeight * room.getRoomType().height;
  }

  private void highlight(Graphics g, Tenant room, int type) {
    roomTopLeft(room, screenPos);
    room.drawHighlight(g, screenPos[0], screenPos[1], type);
  }

  /**
   * 建设中：可以放置时标出各格并显示房间的样子；连续操作时标出整列
   * While building: where the mode's thing fits, its cells are marked and the room is shown
   * faintly; the cells of a run being chosen are marked; the room being moved is outlined.
   */
  private void drawPlacing(Graphics g) {
    int[] cell = MapView.tileCoords;
    // report is false, so this test, run every frame, shows no message; only the marks depend on
    // it.
    switch (TenantData.mode) {
      case 0:
      case 1:
      case 2:
        if (canPlaceFootprint(cell, false, selectedType()))
          drawFootprint(g, cell, selectedType());
        break;
      case 13:
        if (isBuildable(cell, false))
          drawFootprint(g, cell, selectedType());
        break;
      case 10:
        if (TenantData.templateTenant != null) {
          // The room being moved is outlined where it stands, and shown faintly where it would go.
          highlight(g, TenantData.templateTenant, 2);
          if (canPlaceFootprint(cell, false, TenantData.templateTenant.getRoomType()))
            drawFootprint(g, cell, TenantData.templateTenant.getRoomType());
        }
        break;
      case 4:
      case 8:
        if (canDemolish(cell, false))
          markRun(g, cell);
        break;
    }
  }

  private void drawFootprint(Graphics g, int[] cell, TenantData type) {
    for (int h = 0; h < type.height; h++) {
      for (int w = 0; w < type.width; w++) {
        MapView.offsetToScreen(tileData[cell[1] + h][cell[0] + w], screenPos);
        Tile.drawMarker(g, screenPos[0], screenPos[1] - MapView.tileHeight);
      }
    }
    MapView.offsetToScreen(tileData[cell[1]][cell[0]], screenPos);
    // The room sprite is drawn blended, then plain drawing is set back for what follows.
    g.setBlend(1, 150, 105);
    Tenant.drawRoomSprite(g, type, screenPos[0], screenPos[1] - MapView.tileHeight * type.height, 0);
    g.setBlend(0, 255, 0);
  }

  private void markRun(Graphics g, int[] cell) {
    int[] start = TenantData.selectionStart;
    boolean vertical = runVertical(cell);
    int[] end = runEnd(start, cell, vertical);
    int from = vertical ? Math.min(start[1], end[1]) : Math.min(start[0], end[0]);
    int to = vertical ? Math.max(start[1], end[1]) : Math.max(start[0], end[0]);
    for (int i = from; i <= to; i++) {
      int x = vertical ? start[0] : i;
      int y = vertical ? i : start[1];
      // Cells off the map are skipped; the marks go on past them.
      if (!isInBounds(x, y))
        continue;
      MapView.offsetToScreen(tileData[y][x], screenPos);
      Tile.drawMarker(g, screenPos[0], screenPos[1] - MapView.tileHeight);
    }
  }

  /**
   * 顶栏：日期（左）与金钱（右），下缘为一天的进度
   * The top bar: the date on the left, the money on the right (as the money setting shows it),
   * and along its lower edge how far the day has gone.
   */
  private void drawTopBar(Graphics g, GameState world) {
    g.setColor(barColor);
    g.fillRect(0, 0, screenWidth, topBarHeight);
    int[] date = data.saveData.date;
    // Example: date[1] 0 and date[2] 3 give index 3 and the text 1年4月. The text is rebuilt only
    // when the index changes.
    int month = date[1] * 12 + date[2];
    if (month != cachedIndex || dateText == null) {
      cachedIndex = month;
      dateText = (date[1] + 1) + "年" + (date[2] + 1) + "月";
    }
    long money = data.saveData.money;
    // The money text and its width are measured only when the amount changes, then right-aligned 4
    // pixels from the edge.
    if (money != cachedAmount || cachedWidth < 0 || cachedLeft < 0 || cachedTop < 0 || moneyText == null) {
      cachedAmount = money;
      moneyText = formatMoney("", money);
      cachedWidth = g.getFont().stringWidth(moneyText);
      cachedLeft = screenWidth - 4 - cachedWidth;
      cachedTop = 3;
    }
    g.setColor(Graphics.rgb(255, 255, 255));
    g.drawString(dateText, 4, cachedTop);
    g.drawString(moneyText, cachedLeft, cachedTop);
    g.setColor(Graphics.rgb(255, 214, 120));
    // Day progress: at half of dayLength the line spans half the screen.
    g.fillRect(0, topBarHeight - 2, screenWidth * world.tickCounter / GameState.dayLength, 2);
  }

  /** 建设消息（TenantData.message）显示在画面下方 The builder's message along the bottom of the screen */
  private void drawBuilderMessage(Graphics g) {
    String text = TenantData.message;
    if (text == null || text.length() == 0)
      return;
    int bottom = topBarHeight + viewHeight;
    g.setColor(barColor);
    // A 17-pixel strip at the bottom of the view, with the text centred in it.
    g.fillRect(0, bottom - 17, screenWidth, 17);
    g.setColor(Graphics.rgb(255, 255, 255));
    g.drawString(text, (screenWidth - g.getFont().stringWidth(text)) / 2, bottom - 15);
  }
}
