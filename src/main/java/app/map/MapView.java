/*
 * Keeps the map camera and cursor as shared static state, and converts between world positions,
 * pixel offsets, tile indices and screen coordinates whose y axis is flipped. A single instance
 * drives all of it from update(), called once a frame. update() measures frame time, applies the
 * mapManager drift and reads the four direction keys. It then moves the cursor in one of three
 * modes, eases or clamps the camera back inside zoom-dependent bounds, derives tileCoords and
 * pauses gameState while something is hovered. drawTopMarker() and the hover test read tileCoords,
 * and setViewport() must set the origin before any screen conversion gives useful results.
 */
package app.map;

import effects.EffectHost;
import effects.Icons;
import app.form.Avatar;
import app.form.FrameLoop;
import app.form.GameScreen;
import game.GameController;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.form.Form;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import app.model.TenantData;

public final class MapView {
    private static MapView instance;

    /**
     * World position of the camera; every screen conversion subtracts it from the origin, so the
     * camera point is drawn at (originX, originY) before the y flip.
     */
    public static Point3f cameraPos;
    /**
     * Only read and written by load() and save() in this class; it is kept alongside the camera so
     * both round-trip together.
     */
    public static Point3f scrollPos;
    public static Point3f cursorPos;
    /**
     * Used by drawTopMarker() instead of cursorPos while mapManager is in actionMode 1 with
     * selectingTile set; nothing here assigns it beyond its allocation in init().
     */
    public static Point3f targetPos;

    /**
     * When false, clampToBounds() still rebuilds clampBounds but skips every camera and cursor
     * clamp.
     */
    public static boolean autoScroll = true;

    public static int cellWidth = 40;
    public static int rowBase = 28;
    public static int tileWidth = 40;
    public static int rowGap = 12;
    /**
     * Evaluated once at class load as 28 + 12 = 40; buildTileCoords() recomputes it after
     * resetting its parts.
     */
    public static int tileHeight = MapView.rowBase + MapView.rowGap;

    /**
     * Set by setViewport(); the origin is where a point equal to cameraPos lands before the y axis
     * is flipped.
     */
    public static int originX = 0;
    public static int originY = 0;
    public static int viewLeft = 0;
    public static int viewTop = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;

    /**
     * Shared scratch buffers for the static conversions and update(), so a result read from them
     * must be used before the next conversion overwrites it.
     */
    private static int[] scratchScreen = new int[2];
    private static Point3f scratchPos = new Point3f();

    /**
     * Multipliers read by clampToBounds(): [0][0] is in columns, [0][1] and [1][1] are in rows.
     */
    public static int[][] clampScale = {
            { 3, 15 },
            { 40, 0 }
    };
    /**
     * These starting values are overwritten on every clampToBounds() call; with tileHeight 40 they
     * become [0][0] = 3*40-120 = 0, [0][1] = 15*40+120 = 720 and [1][1] = 0*40-60 = -60.
     */
    public static int[][] clampBounds = {
            { -120, 220 },
            { 220, -120 }
    };

    private static Vector pendingList;

    /**
     * Refreshed at the end of each update() from cursorPos; cursorTile holds the same point split
     * into a row-aligned y and a remainder z.
     */
    public static int[] cursorScreen;
    public static Point3f cursorTile;

    /**
     * screenCoords is the output buffer of drawTopMarker(); tileCoords is the tile under the
     * cursor as computed at the end of the previous update().
     */
    public static int[] screenCoords;
    public static int[] tileCoords;

    public static Point3f tmpTile;

    /**
     * Destination of the mode 2 glide in update(); the cursor moves toward it until it is within
     * one step.
     */
    public static int[] touchPos;
    public static int[] lastPos;

    /**
     * Frame time relative to a 50 ms frame, passed through clampFloat; it scales the key-driven
     * cursor speed.
     */
    public float frameScale;

    public int unusedSize;

    public int[] tmpScreen;

    private Point3f tmpPos;

    /**
     * 0 moves the cursor freely with the keys, 1 follows selectedUnit, 2 glides toward touchPos;
     * update() switches from 1 or 2 back to 0 or 1 on its own.
     */
    public int mode;

    /**
     * Pixels per frame at frameScale 1.0 for the slow, medium and fast phases of a held key.
     */
    private final int[] speedSteps = { 3, 6, 10 };

    public int pressTimer;
    public int pressCount;

    /**
     * True while at least one direction key is held; its false-to-true change marks the first
     * frame of a press.
     */
    private boolean dragging;

    public int mapIndex;

    public boolean wasHeld;

    public GameState gameState;

    public Building hoverUnit;
    public Tenant hoverTenant;
    /**
     * Per-frame cursor step in mode 0, reset to zero each frame before the keys are read.
     */
    public Point3f cursorVel;

    public Point3f cameraVel;

    /**
     * selected* is what the cursor is over this frame; target* remembers the previous hit so a
     * change can restart hoverCooldown.
     */
    public Building selectedUnit;
    public Tenant selectedTenant;
    public Building targetUnit;
    public Tenant targetTenant;

    /**
     * Frames left before gameState is unpaused after a hover; lastHitKind is 1 after a unit hit
     * and 2 after a tenant hit.
     */
    public int hoverCooldown;
    public int lastHitKind;

    /**
     * Offsets added to the cursor limits in clampToBounds(): [0] upper y, [1] lower y, [2] left x,
     * [3] right x.
     */
    private final int[] edgeMargins = {
            0, 5, 0, -5
    };

    /**
     * Consecutive frames in which the cursor moved; it picks the speed phase and resets to 0 on a
     * frame without movement.
     */
    public int stepCount;

    /**
     * Frames since the last direction key press, capped at 80; hovering and the top marker are
     * active only below 80.
     */
    public int idleFrames;

    /**
     * Milliseconds since the previous update(), clamped between 0 and 1000 by clampLong; lastTime
     * starts at 0, so the first frame's huge delta is limited this way.
     */
    protected long frameTime;

    protected long lastTime;

    public GameController game;

    public Input input;

    /**
     * Reached only through getInstance(); init() allocates every static point, so conversions
     * depend on an instance having been created.
     */
    private MapView() {
        this.frameScale = 1.0F;
        this.unusedSize = 12;
        this.tmpScreen = new int[2];
        this.tmpPos = new Point3f();
        this.stepCount = 0;
        this.init();
    }

    /**
     * Creates the instance on first call, which also runs init() and resets the shared static
     * state.
     */
    public static MapView getInstance() {
        if (MapView.instance == null)
            MapView.instance = new MapView();
        return MapView.instance;
    }

    /**
     * Row 22 and above is left out of the map view. Example: width 240, height 320 gives originX
     * 120 and originY (22+320)/2 = 171.
     */
    public static void setViewport(final int width, final int height) {
        MapView.originX = (0 + width) / 2;
        MapView.originY = (0 + 22 + height) / 2;
        MapView.viewLeft = 0;
        MapView.viewTop = 22;
        MapView.viewWidth = width;
        MapView.viewHeight = height;
    }

    /**
     * Same formula as offsetToScreen() for separate ints. Example: originX 120, camera x 220, x
     * 250 gives screen x 150; y is flipped as viewTop + viewHeight - (originY + y - cameraY).
     */
    public static void pointToScreen(final int x, final int y, final int[] screen) {
        final int screenX = MapView.originX + x - (int) MapView.cameraPos.x;
        final int tmpY = MapView.originY + y - (int) MapView.cameraPos.y;
        final int screenY = MapView.viewTop + MapView.viewHeight - tmpY;
        screen[0] = screenX;
        screen[1] = screenY;
    }

    /**
     * Reads three points in the order save() writes them: camera, scroll, cursor. targetPos is not
     * part of the stream.
     */
    public static void load(final InputStream inputStream) throws IOException {
        MapView.cameraPos = StreamUtil.readPoint(inputStream);
        MapView.scrollPos = StreamUtil.readPoint(inputStream);
        MapView.cursorPos = StreamUtil.readPoint(inputStream);
    }

    public static void save(final OutputStream outputStream) throws IOException {
        StreamUtil.writePoint(outputStream, MapView.cameraPos);
        StreamUtil.writePoint(outputStream, MapView.scrollPos);
        StreamUtil.writePoint(outputStream, MapView.cursorPos);
    }

    // World position to screen coordinates; the screen y axis runs opposite to the world one.
    public static void posToScreen(final Point3f pos, final int[] screen) {
        // z is ignored here; use posToScreenCoords() when z must be folded into y.
        final int x = (int) pos.x + MapView.originX - (int) MapView.cameraPos.x;
        final int y = (int) pos.y + MapView.originY - (int) MapView.cameraPos.y;
        final int screenY = MapView.viewTop + MapView.viewHeight - y;
        screen[0] = x;
        screen[1] = screenY;
    }

    /**
     * Splits y into a row-aligned part and the remainder with integer division. Example: y 95 with
     * tileHeight 40 gives y 80 and z 15. A negative y truncates toward zero, so -5 gives y 0 and z
     * -5.
     */
    public static void pixelToPos(final int[] pixel, final Point3f pos) {
        pos.x = pixel[0];
        pos.y = pixel[1] / MapView.tileHeight * MapView.tileHeight;
        pos.z = pixel[1] % MapView.tileHeight;
    }

    /**
     * Same transform as posToScreen() but for an integer offset, such as one produced by
     * posToPixel().
     */
    public static void offsetToScreen(final int[] offset, final int[] screen) {
        final int x = offset[0] + MapView.originX - (int) MapView.cameraPos.x;
        final int y = offset[1] + MapView.originY - (int) MapView.cameraPos.y;
        final int screenY = MapView.viewTop + MapView.viewHeight - y;
        screen[0] = x;
        screen[1] = screenY;
    }

    /**
     * Inverse of pixelToPos: y and z are added back together.
     */
    public static void posToPixel(final Point3f pos, final int[] pixel) {
        pixel[0] = (int) pos.x;
        pixel[1] = (int) pos.y + (int) pos.z;
    }

    /**
     * Gives the tile's corner at z 0. Example: tile (2, 3) gives position (80, 120, 0).
     */
    public static void tileToPos(final int[] tile, final Point3f pos) {
        pos.x = tile[0] * MapView.tileWidth;
        pos.y = tile[1] * MapView.tileHeight;
        pos.z = 0.0F;
    }

    /**
     * Integer twin of tileToPos(); tile (2, 3) gives pixel (80, 120).
     */
    public static void tileToPixel(final int[] tile, final int[] pixel) {
        pixel[0] = tile[0] * MapView.tileWidth;
        pixel[1] = tile[1] * MapView.tileHeight;
    }

    /**
     * Unlike posToScreen(), this adds z into y first, so a raised point is drawn higher on screen.
     */
    public static void posToScreenCoords(final Point3f pos, final int[] screen) {
        posToPixel(pos, MapView.scratchScreen);
        offsetToScreen(MapView.scratchScreen, screen);
    }

    /**
     * Goes through scratchPos; z is dropped, so pixel (95, 95) lands in tile (2, 2).
     */
    public static void pixelToTile(final int[] pixel, final int[] tile) {
        pixelToPos(pixel, MapView.scratchPos);
        posToTile(MapView.scratchPos, tile);
    }

    public static void posToTile(final Point3f pos, final int[] tile) {
        // The float division truncates toward zero, so x from -39 to 39 both map to column 0.
        tile[0] = (int) (pos.x / MapView.tileWidth);
        tile[1] = (int) (pos.y / MapView.tileHeight);
    }

    /**
     * Only x and y are copied; cursorPos.z keeps its value.
     */
    public static void moveCursorToCamera() {
        MapView.cursorPos.x = MapView.cameraPos.x;
        MapView.cursorPos.y = MapView.cameraPos.y;
    }

    /**
     * Returns true when the cursor lies inside a band whose edges depend on zoom percent and
     * compact mode. At zoom 100, not compact, x runs from 120 to mapSize[0]*40-12 and y from 60
     * to computeMaxRow()*40-22.
     */
    private boolean isCursorInBand() {
        boolean result = false;
        final Icons icons = Icons.getInstance();
        // Integer division by the zoom percent, so getZoomPercent() must not return 0 here or in
        // update, clampToBounds and outOfBoundsMask.
        final int minY = (icons.isCompact() ? 10 : 60) * 100 / this.game.mapManager.getZoomPercent();
        // Rows are multiplied by a literal 40 here, not by tileHeight.
        final int maxY = GameScreen.getInstance().computeMaxRow() * 40;
        int compactInset = 0;
        if (icons.isCompact()) {
            compactInset = this.game.mapManager.getZoomPercent() * 80 / 100;
        }
        // Example: zoom 100 gives 120 without compact mode, and 120 + (80 - 80 + 80) = 200 with
        // it; zoom 50 without compact mode gives 240.
        final int minX = 12000 / this.game.mapManager.getZoomPercent() + (icons.isCompact() ? (80 - this.game.mapManager.getZoomPercent() * 80 / 100 + 80) : 0);
        int rightInset;
        if (this.game.mapManager.getZoomPercent() > 100) {
            rightInset = 0;
        } else {
            rightInset = compactInset;
        }
        // The compact inset shrinks the right edge only when the zoom is 100 or below.
        final int maxX = this.gameState.mapSize[0] * 40 - rightInset;
        // All four limits are inclusive, so a cursor exactly on an edge counts as inside.
        if (!(MapView.cursorPos.y < minY) && !(MapView.cursorPos.y > maxY - 22) && !(MapView.cursorPos.x < minX) && !(MapView.cursorPos.x > maxX - 12)) {
            result = true;
        }
        return result;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public void drawTopMarker(final Graphics g) {
        // The marker disappears once the keys have been idle for 80 frames.
        if (idleFrames >= 80) {
            return;
        }
        final Form form = FrameLoop.getInstance().getCurrentForm();
        // Drawn only on form type 9, or on type 4 when its messageId is 89.
        if (!(form.getId() == 4 && ((Avatar) form).messageId == 89) && form.getId() != 9) {
            return;
        }
        GameScreen mapManager = game.mapManager;
        // While a tile is being selected in action mode 1, the marker is drawn at targetPos
        // instead of at the cursor.
        if (mapManager.actionMode == 1 && mapManager.selectingTile) {
            posToScreen(MapView.targetPos, MapView.screenCoords);
        } else {
            posToScreen(MapView.cursorPos, MapView.screenCoords);
        }
        TenantData selectedType = game.tenantTypes[TenantData.buildTypeIndex];
        boolean occupied;
        // The later checks overwrite occupied, so the last matching TenantData.mode wins. Modes 5
        // and 9 use tryPlaceOrSelect and then clear occupied if the cursor lies inside any block
        // in blockList; mode 10 uses the template tenant's room type and mode 4 uses canDemolish.
        if (TenantData.mode == 13) {
            // prepareSelection() is called before isBuildable() for mode 13.
            GameState.prepareSelection();
            occupied = !mapManager.isBuildable(MapView.tileCoords, false);
        } else {
            occupied = !mapManager.canPlaceFootprint(MapView.tileCoords, false, selectedType);
        }
        if (TenantData.mode == 5 || TenantData.mode == 9) {
            occupied = !mapManager.tryPlaceOrSelect(MapView.tileCoords, false, false);
            for (int i = 0; i < gameState.blockList.size(); ++i) {
                final int[] block = (int[]) gameState.blockList.elementAt(i);
                if (GameState.isPointBlocked((int) MapView.cursorPos.x, (int) MapView.cursorPos.y, block)) {
                    occupied = false;
                    break;
                }
            }
        }
        if (TenantData.mode == 10) {
            occupied = !mapManager.canPlaceFootprint(MapView.tileCoords, false, TenantData.templateTenant.getRoomType());
        }
        if (TenantData.mode == 4) {
            occupied = !mapManager.canDemolish(MapView.tileCoords, false);
        }
        // Image 142 is drawn 11 px up and left of the point, only in action mode 1 when occupied
        // is true; image 80 is drawn at the point every time the marker shows.
        if (mapManager.actionMode == 1 && occupied) {
            g.drawImage(game.spriteSheet.images[142], MapView.screenCoords[0] - 11, MapView.screenCoords[1] - 11);
        }
        g.drawImage(game.spriteSheet.images[80], MapView.screenCoords[0], MapView.screenCoords[1]);
    }

    public void init() {
        this.game = GameController.getInstance();
        this.input = Input.getInstance();
        this.gameState = GameState.getInstance();
        // These points are replaced with new objects, so references to the old ones held elsewhere
        // stop following the live values.
        MapView.cameraPos = new Point3f();
        MapView.scrollPos = new Point3f();
        MapView.cursorPos = new Point3f();
        MapView.targetPos = new Point3f();
        this.cursorVel = new Point3f();
        this.cameraVel = new Point3f();
        MapView.cursorScreen = new int[2];
        MapView.screenCoords = new int[2];
        MapView.cursorTile = new Point3f();
        MapView.tileCoords = new int[2];
        MapView.tmpTile = new Point3f();
        MapView.touchPos = new int[2];
        MapView.lastPos = new int[2];
        // Starts the cursor at (220, 120) and puts the camera on it.
        MapView.cursorPos.x = 220.0f;
        MapView.cursorPos.y = 120.0f;
        MapView.cameraPos.copyFrom(MapView.cursorPos);
        this.dragging = false;
        this.pressTimer = 0;
        this.pressCount = 0;
        this.mapIndex = 0;
        this.wasHeld = false;
        this.selectedUnit = null;
        this.selectedTenant = null;
        this.targetUnit = null;
        this.targetTenant = null;
        this.hoverCooldown = 0;
        this.lastHitKind = 0;
    }

    public void update() {
        final long currentTimeMillis = System.currentTimeMillis();
        this.frameTime = GameController.clampLong(currentTimeMillis - this.lastTime, 0L, 1000L);
        this.lastTime = currentTimeMillis;
        // Pending drift: x adds to the camera's x and z is subtracted from its y. Both components
        // shrink by a factor of 1.75 each frame, e.g. 7 becomes 4 and then about 2.29.
        final Point3f mapPosition = this.game.mapManager.mapPosition;
        if (mapPosition.x != 0.0f || mapPosition.z != 0.0f) {
            MapView.cameraPos.x += mapPosition.x;
            MapView.cameraPos.y -= mapPosition.z;
            mapPosition.x /= 1.75f;
            mapPosition.z /= 1.75f;
        }
        final boolean upPressed = this.input.isPressed(UiManager.KEY_UP);
        final boolean downPressed = this.input.isPressed(UiManager.KEY_DOWN);
        final boolean leftPressed = this.input.isPressed(UiManager.KEY_LEFT);
        final boolean rightPressed = this.input.isPressed(UiManager.KEY_RIGHT);
        this.frameScale = GameController.clampFloat(this.frameTime / 50.0f);
        final boolean anyPressed = upPressed || downPressed || leftPressed || rightPressed;
        // Set when a key press starts a new drag in this frame.
        boolean dragStarted = false;
        // On the first frame of a press, outside mode 2, a cursor inside the band is pulled onto
        // the camera and any pending drift is cancelled; dragStarted then skips cursor movement
        // for that frame.
        if (anyPressed && !this.dragging && this.mode != 2) {
            if (this.isCursorInBand()) {
                MapView.cursorPos.x = MapView.cameraPos.x;
                MapView.cursorPos.y = MapView.cameraPos.y;
            }
            mapPosition.x = 0.0f;
            mapPosition.z = 0.0f;
            this.dragging = true;
            dragStarted = true;
        }
        else if (!anyPressed) {
            this.dragging = false;
        }
        // idleFrames is set to 0 and then bumped to 1, but the block below sets it back to 0, so
        // it stays 0 while a key is held.
        if (upPressed || downPressed || leftPressed || rightPressed) {
            this.idleFrames = 0;
        }
        if (this.idleFrames < 80) {
            ++this.idleFrames;
        }
        if (upPressed || downPressed || leftPressed || rightPressed) {
            // Any key press drops the current hover selection.
            this.selectedUnit = null;
            this.selectedTenant = null;
            this.idleFrames = 0;
        }
        if (this.mode == 0) {
            if (!dragStarted) {
                this.cursorVel.set(0.0f, 0.0f, 0.0f);
                final boolean up = this.input.isPressed(UiManager.KEY_UP);
                final boolean down = this.input.isPressed(UiManager.KEY_DOWN);
                final boolean left = this.input.isPressed(UiManager.KEY_LEFT);
                final boolean right = this.input.isPressed(UiManager.KEY_RIGHT);
                int dx;
                int dy;
                // Movement speeds up the longer it is held. At frameScale 1.0 steps 0 to 3 move 3 px,
                // steps 4 to 20 move 6 px, and later steps move 10 px. A smaller frameScale stretches
                // each phase.
                if (this.stepCount <= (int)(3.0f / this.frameScale)) {
                    dx = (int)(this.speedSteps[0] * this.frameScale);
                    dy = (int)(this.speedSteps[0] * this.frameScale);
                }
                else if (this.stepCount <= (int)(20.0f / this.frameScale)) {
                    dx = (int)(this.speedSteps[1] * this.frameScale);
                    dy = (int)(this.speedSteps[1] * this.frameScale);
                }
                else {
                    dx = (int)(this.speedSteps[2] * this.frameScale);
                    dy = (int)(this.speedSteps[2] * this.frameScale);
                }
                // Diagonals take the same magnitude on both axes without normalising. At step 5
                // and frameScale 1.0, right+up gives (6, 6) and down gives (0, -6); up raises
                // world y because the screen axis is flipped.
                if (right && up) {
                    dx = dy / 1;
                }
                else if (right && down) {
                    dx = dy / 1;
                    dy = -dy;
                }
                else if (left && up) {
                    dx = -dy / 1;
                }
                else if (left && down) {
                    dx = -dy / 1;
                    dy = -dy;
                }
                else if (up) {
                    dy = dx;
                    dx = 0;
                }
                else if (down) {
                    dy = -dx;
                    dx = 0;
                }
                else if (right) {
                    dy = 0;
                }
                else if (left) {
                    dx = -dx;
                    dy = 0;
                }
                else {
                    dx = 0;
                    dy = 0;
                }
                this.cursorVel.set((float)dx, (float)dy, 0.0f);
                MapView.cursorPos.add(this.cursorVel);
                // The camera follows the cursor's velocity only while isCursorInBand() is false, i.e.
                // while the cursor is outside the inner band.
                if (!this.isCursorInBand()) {
                    MapView.cameraPos.add(this.cursorVel);
                }
                // A frame with no movement resets acceleration, so the next press starts in the
                // slow phase again.
                if (dx == 0 && dy == 0) {
                    this.stepCount = 0;
                }
                else {
                    ++this.stepCount;
                }
            }
            // Any of the four inputs snaps the camera onto the cursor. This overrides the partial
            // camera move above, and clampToBounds then clamps the result.
            if (upPressed || downPressed || leftPressed || rightPressed) {
                MapView.cameraPos.copyFrom(MapView.cursorPos);
                EffectHost.getInstance().needsRedraw = false;
            }
            this.clampToBounds();
            // Hover runs only on form 9 and only while the keys are not idle; selectedUnit is not
            // cleared here, so an earlier unit hit stays selected until a key press clears it.
            if (this.idleFrames < 80) {
                final boolean canHover = FrameLoop.getInstance().getCurrentForm().getId() == 9 && (this.game.mapManager.actionMode == 0 || this.game.mapManager.actionMode == 6 || this.game.mapManager.actionMode == 7 || TenantData.mode == 5 || TenantData.mode == 9 || TenantData.mode == 10);
                if (canHover) {
                    this.selectedTenant = null;
                    boolean unitHit = false;
                    Label_0881: {
                        if (this.game.mapManager.actionMode == 0) {
                            for (int i = 0; i < this.gameState.humans.size(); ++i) {
                                final Building unit = (Building)this.gameState.humans.elementAt(i);
                                // Units with bit 1 set in flags are skipped.
                                if (!Bits.has(unit.flags, 1)) {
                                    final Point3f cursor = new Point3f();
                                    // Same as posToScreen() for the cursor, which ignores cursor
                                    // z.
                                    final int cursorX = MapView.originX + (int) MapView.cursorPos.x - (int) MapView.cameraPos.x;
                                    final int cursorY = MapView.originY + (int) MapView.cursorPos.y - (int) MapView.cameraPos.y;
                                    cursor.x = cursorX;
                                    cursor.y = MapView.viewTop + MapView.viewHeight - cursorY;
                                    final int[] unitScreen = new int[2];
                                    posToScreenCoords(unit.position, unitScreen);
                                    // The hit box is 30 x 30, centred horizontally on the unit's
                                    // screen point and extending 30 px above it; the first unit
                                    // that overlaps wins.
                                    if (MathUtil.overlaps((int) cursor.x, (int) cursor.y, 1, 1, unitScreen[0] - 15, unitScreen[1] - 30, 30, 30)) {
                                        unitHit = true;
                                        this.selectedUnit = unit;
                                        // Changing the hovered target restarts the 40-frame
                                        // cooldown, which keeps gameState paused below.
                                        if (this.selectedUnit != this.targetUnit) {
                                            this.hoverCooldown = 40;
                                        }
                                        this.targetUnit = this.selectedUnit;
                                        this.lastHitKind = 1;
                                        break Label_0881;
                                    }
                                }
                            }
                        }
                        // Reached only when no unit was hit or actionMode is not 0, because a hit
                        // leaves the block through the labeled break.
                        unitHit = false;
                    }
                    if (!unitHit) {
                        // tileCoords here still holds the tile from the end of the previous
                        // update().
                        final Tile cell = Tile.at(MapView.tileCoords[0], MapView.tileCoords[1]);
                        if (cell != null && cell.getTenant() != null) {
                            final Tenant tenant = cell.getTenant();
                            final TenantData roomType = tenant.getRoomType();
                            // Accepted room types are 1, 3, 4, 5, 6 and 7, or any type with flag
                            // bit 64.
                            if (roomType.type == 1 || roomType.type == 3 || roomType.type == 6 || roomType.type == 5 || roomType.type == 7 || roomType.type == 4 || Bits.has(roomType.flags, 64) || roomType.type == 5) {
                                this.selectedTenant = tenant;
                                if (this.selectedTenant != this.targetTenant) {
                                    this.hoverCooldown = 40;
                                }
                                this.targetTenant = this.selectedTenant;
                                this.lastHitKind = 2;
                            }
                        }
                    }
                }
            }
        }
        else if (this.mode == 1) {
            if (this.selectedUnit == null) {
                this.mode = 0;
            }
            else {
                // posToPixel() folds the unit's z into y before the camera is put on it.
                posToPixel(this.selectedUnit.position, this.tmpScreen);
                MapView.cursorPos.x = this.tmpScreen[0];
                MapView.cursorPos.y = this.tmpScreen[1];
                MapView.cameraPos.copyFrom(MapView.cursorPos);
                this.clampToBounds();
                // Following stops once the selected unit is no longer in gameState.humans.
                if (this.gameState.humans.indexOf(this.selectedUnit) == -1) {
                    this.selectedUnit = null;
                    this.mode = 0;
                }
            }
        }
        else if (this.mode == 2) {
            final int[] touchPos = MapView.touchPos;
            final Point3f cursorPos = MapView.cursorPos;
            final Point3f moveTarget = this.game.mapCursor.moveTarget;
            // Straight-line distance from the cursor to touchPos, in world pixels.
            final float distance = (float)Math.sqrt((touchPos[0] - cursorPos.x) * (touchPos[0] - cursorPos.x) + (touchPos[1] - cursorPos.y) * (touchPos[1] - cursorPos.y));
            // The per-frame step comes from MathUtil.interpolate over the distance, with the
            // ranges 10 to 150 and 5 to 26.
            final float step = MathUtil.interpolate(distance, 10.0f, 150.0f, 5.0f, 26.0f);
            // With distance 0 this branch is taken whenever step is not negative, so the division
            // below never runs with a zero distance in that case.
            if (distance <= step) {
                MapView.cursorPos.x = touchPos[0];
                MapView.cursorPos.y = touchPos[1];
                MapView.cameraPos.copyFrom(MapView.cursorPos);
                if (this.selectedUnit == null) {
                    this.mode = 0;
                }
                else {
                    // After reaching the touch point with a unit selected, the view switches to
                    // following it and sets placeIntentFlag.
                    this.mode = 1;
                    this.game.mapManager.placeIntentFlag = true;
                }
            }
            else {
                // Moves one step along the unit direction. Example: an offset of (30, 40) has
                // distance 50, so the move is (0.6, 0.8) times step.
                moveTarget.x = (touchPos[0] - cursorPos.x) * step / distance;
                moveTarget.y = (touchPos[1] - cursorPos.y) * step / distance;
                cursorPos.add(moveTarget);
                MapView.cameraPos.copyFrom(cursorPos);
            }
            // Set to 80 on every mode 2 frame, including the frame that ends the glide.
            this.game.mapCursor.cooldown = 80;
            this.clampToBounds();
        }
        // Soft bounds: the camera eases back by 1/2.5 of the gap each frame, and the ease is
        // halved once the gap drops below 15 px (7 px on the right); the last line of each block
        // stops it at the bound. These bounds are skipped in action mode 1 with TenantData mode 4.
        if (this.mode == 0 && (this.game.mapManager.actionMode != 1 || TenantData.mode != 4)) {
            final Icons icons = Icons.getInstance();
            final int minY = (icons.isCompact() ? 0 : 5) * 100 / this.game.mapManager.getZoomPercent();
            if (!icons.isLocked() && MapView.cameraPos.y < minY) {
                // Example: minY 5 and camera y -10 give a gap of 15 and a move of 6; the next gap
                // of 9 gives 3.6 halved to 1.8.
                float ease = (minY - (int) MapView.cameraPos.y) / 2.5f;
                if (minY - (int) MapView.cameraPos.y < 15) {
                    ease *= 0.5f;
                }
                MapView.cameraPos.y += ease;
                if (MapView.cameraPos.y > minY) {
                    MapView.cameraPos.y = minY;
                }
            }
            // Same row limit as isCursorInBand(), without its 22 px allowance.
            final int maxY = GameScreen.getInstance().computeMaxRow() * 40;
            if (!icons.isLocked() && MapView.cameraPos.y > maxY) {
                float ease = (maxY - (int) MapView.cameraPos.y) / 2.5f;
                if (maxY - (int) MapView.cameraPos.y > -15) {
                    ease *= 0.5f;
                }
                MapView.cameraPos.y += ease;
                if (MapView.cameraPos.y < maxY) {
                    MapView.cameraPos.y = maxY;
                }
            }
            int compactInset = 0;
            if (icons.isCompact()) {
                compactInset = this.game.mapManager.getZoomPercent() * 80 / 100;
            }
            final int minX = 12000 / this.game.mapManager.getZoomPercent() + (icons.isCompact() ? (80 - this.game.mapManager.getZoomPercent() * 80 / 100 + 80) : 0);
            if (!icons.isLocked() && MapView.cameraPos.x < minX) {
                float ease = (minX - (int) MapView.cameraPos.x) / 2.5f;
                if (minX - (int) MapView.cameraPos.x < 15) {
                    ease *= 0.5f;
                }
                MapView.cameraPos.x += ease;
                if (MapView.cameraPos.x > minX) {
                    MapView.cameraPos.x = minX;
                }
            }
            int rightInset;
            if (this.game.mapManager.getZoomPercent() > 100) {
                rightInset = 0;
            }
            else {
                rightInset = compactInset;
            }
            final int mapRight = this.gameState.mapSize[0] * 40 - rightInset;
            int rightMargin;
            if (this.game.mapManager.getZoomPercent() > 100) {
                // Example: zoom 150 gives 112 + 60 - 40 = 132, and zoom 50 gives 112 - 50*50/100 =
                // 87; with mapSize[0] 20 at zoom 100 and not compact, maxX is 800 + 112 = 912.
                rightMargin = 112 + this.game.mapManager.getZoomPercent() * 40 / 100 - 40;
            }
            else if (this.game.mapManager.getZoomPercent() < 100) {
                rightMargin = 112 - (100 - this.game.mapManager.getZoomPercent()) * this.game.mapManager.getZoomPercent() / 100;
            }
            else {
                rightMargin = 112;
            }
            final int maxX = mapRight + rightMargin;
            if (!icons.isLocked() && MapView.cameraPos.x > maxX) {
                float ease = (maxX - (int) MapView.cameraPos.x) / 2.5f;
                if (maxX - (int) MapView.cameraPos.x > -7) {
                    ease *= 0.5f;
                }
                MapView.cameraPos.x += ease;
                if (MapView.cameraPos.x < maxX) {
                    MapView.cameraPos.x = maxX;
                }
            }
            // While a key is held the camera is clamped hard instead of eased, and the cursor is
            // held no more than half the scaled width minus 12 to the right and half of
            // (scaledHeight - 22) above the camera; no lower cursor limit is applied here.
            if (anyPressed) {
                if (MapView.cameraPos.y < minY) {
                    MapView.cameraPos.y = minY;
                }
                else if (MapView.cameraPos.y > maxY) {
                    MapView.cameraPos.y = maxY;
                }
                if (MapView.cameraPos.x < minX) {
                    MapView.cameraPos.x = minX;
                }
                else if (MapView.cameraPos.x > maxX) {
                    MapView.cameraPos.x = maxX;
                }
                if (MapView.cursorPos.x > MapView.cameraPos.x + this.game.mapManager.getScaledWidth() / 2 - 12.0f) {
                    MapView.cursorPos.x = MapView.cameraPos.x + this.game.mapManager.getScaledWidth() / 2 - 12.0f;
                }
                if (MapView.cursorPos.y > MapView.cameraPos.y + (this.game.mapManager.getScaledHeight() - 22) / 2) {
                    MapView.cursorPos.y = MapView.cameraPos.y + (this.game.mapManager.getScaledHeight() - 22) / 2;
                }
            }
        }
        final Point3f cursorPos = MapView.cursorPos;
        final int[] tileCoords = MapView.tileCoords;
        // Same split as pixelToPos(), but z is taken from cursorPos.z; posToTile() reads only x
        // and y, so the tile depends on the cursor's x and y alone.
        MapView.scratchPos.x = cursorPos.x;
        MapView.scratchPos.y = cursorPos.y / MapView.tileHeight * MapView.tileHeight;
        MapView.scratchPos.z = cursorPos.z % MapView.tileHeight;
        posToTile(MapView.scratchPos, tileCoords);
        if (MapView.cursorPos.y < 0.0f) {
            MapView.tileCoords[1] = -1;
        }
        // The row is clamped with clampInt between 0 and tileGrid.length.
        MapView.tileCoords[1] = GameController.clampInt(MapView.tileCoords[1], 0, this.game.tileGrid.length);
        MapView.cursorScreen[0] = (int) MapView.cursorPos.x;
        MapView.cursorScreen[1] = (int) MapView.cursorPos.y;
        pixelToPos(MapView.cursorScreen, MapView.cursorTile);
        // The cooldown counts down each frame while not locked and is held at 40 while locked.
        if (!Icons.getInstance().isLocked()) {
            --this.hoverCooldown;
        }
        else {
            this.hoverCooldown = 40;
        }
        // gameState stays paused while something is hovered and the cooldown is still positive.
        if (this.selectedUnit != null || this.selectedTenant != null) {
            if (this.hoverCooldown > 0) {
                this.gameState.setPaused(true);
            }
            else {
                this.gameState.setPaused(false);
                // Reset to 0 so the counter does not keep sinking while the hover lasts; with
                // nothing hovered it keeps decreasing.
                this.hoverCooldown = 0;
            }
        }
        else if (this.hoverCooldown <= 0) {
            this.gameState.setPaused(false);
        }
    }

    /**
     * Clamps the camera and cursor to the map bounds, which are rebuilt from
     * mapSize[0] on every call. With 20 and cellWidth 40, the right bound is 20*40+120+80-39-1 =
     * 960.
     */
    public void clampToBounds() {
        final int rightBound = this.gameState.mapSize[0] * MapView.cellWidth + 120 + 80 - 39 - 1;
        // The bounds are rebuilt even when autoScroll is false, so outside readers of clampBounds
        // see current values either way.
        MapView.clampBounds[0][0] = MapView.cellWidth * MapView.clampScale[0][0] - 120;
        MapView.clampBounds[0][1] = MapView.tileHeight * MapView.clampScale[0][1] + 120;
        MapView.clampBounds[1][0] = rightBound;
        MapView.clampBounds[1][1] = MapView.tileHeight * MapView.clampScale[1][1] - 60;
        if (MapView.autoScroll) {
            final boolean compact = Icons.getInstance().isCompact();
            // Example: zoom 100 gives 110, zoom 50 gives 110 - 55 + 110 = 165 and zoom 200 gives
            // 0.
            int margin = 110 - this.game.mapManager.getZoomPercent() * 110 / 100 + 110;
            int compactMargin;
            if (compact) {
                compactMargin = 8000 / this.game.mapManager.getZoomPercent();
            }
            else {
                compactMargin = 0;
            }
            // Left camera limit. At zoom 100 margin is 110-110+110 = 110, and compact mode adds
            // 8000/zoom = 80, giving clampBounds[0][0]+190.
            if (MapView.cameraPos.x < MapView.clampBounds[0][0] + margin + compactMargin) {
                MapView.cameraPos.x = MapView.clampBounds[0][0] + margin + compactMargin;
            }
            margin = 80;
            // Right camera limit. With the rightBound of 960 from the comment above and no compact
            // mode, it is 960 - 120 + 80 = 920.
            if (MapView.cameraPos.x > MapView.clampBounds[1][0] - 120 + margin - compactMargin) {
                MapView.cameraPos.x = MapView.clampBounds[1][0] - 120 + margin - compactMargin;
            }
            // With the default scales and tileHeight 40, the camera y stays between -60 + 120 -
            // 360 = -300 and 720 - 120 = 600.
            if (MapView.cameraPos.y < MapView.clampBounds[1][1] + 120 - 360) {
                MapView.cameraPos.y = MapView.clampBounds[1][1] + 120 - 360;
            }
            if (MapView.cameraPos.y > MapView.clampBounds[0][1] - 120) {
                MapView.cameraPos.y = MapView.clampBounds[0][1] - 120;
            }
            // With the default values the cursor stays within x 0 to 955 and y at most 720 - 22 =
            // 698; the lower y limit is -60 + 5 plus GameScreen.topBarHeight.
            if (MapView.cursorPos.x < MapView.clampBounds[0][0] + this.edgeMargins[2]) {
                MapView.cursorPos.x = MapView.clampBounds[0][0] + this.edgeMargins[2];
            }
            if (MapView.cursorPos.x > MapView.clampBounds[1][0] + this.edgeMargins[3]) {
                MapView.cursorPos.x = MapView.clampBounds[1][0] + this.edgeMargins[3];
            }
            if (MapView.cursorPos.y < MapView.clampBounds[1][1] + this.edgeMargins[1] + GameScreen.topBarHeight) {
                MapView.cursorPos.y = MapView.clampBounds[1][1] + this.edgeMargins[1] + GameScreen.topBarHeight;
            }
            if (MapView.cursorPos.y > MapView.clampBounds[0][1] + this.edgeMargins[0] - 22) {
                MapView.cursorPos.y = MapView.clampBounds[0][1] + this.edgeMargins[0] - 22;
            }
        }
    }

    public void buildTileCoords() {
        MapView.cellWidth = 40;
        MapView.rowBase = 28;
        MapView.tileWidth = 40;
        MapView.rowGap = 12;
        MapView.tileHeight = MapView.rowBase + MapView.rowGap;
        // Every row is sized from row 0, so tileGrid must have at least one row and no row
        // may be longer than row 0.
        GameScreen.tileData = new int[this.game.tileGrid.length][this.game.tileGrid[0].length][2];
        for (int i = 0; i < this.game.tileGrid.length; ++i) {
            for (int j = 0; j < this.game.tileGrid[i].length; ++j) {
                // Each entry holds the pixel corner of its cell. Example: row 2, column 3 gives
                // (120, 80).
                GameScreen.tileData[i][j][0] = MapView.cellWidth * j;
                GameScreen.tileData[i][j][1] = MapView.tileHeight * i;
            }
        }
    }

    /**
     * Bit value 1 flags a horizontal overrun and 2 a vertical one. The vertical limits match
     * update()'s soft bounds exactly. The horizontal ones are widened inward: at zoom 100, not
     * compact, the left test fires below 120 * 1.1 = 132, and with mapSize[0] 20 the right test
     * fires above 912 * 0.98 = 893.76.
     */
    public int outOfBoundsMask() {
        int lowMask = 0;
        final Icons icons = Icons.getInstance();
        if (MapView.cameraPos.y < (icons.isCompact() ? 0 : 5) * 100 / this.game.mapManager.getZoomPercent()) {
            lowMask = 2;
        }
        int verticalMask = lowMask;
        if (MapView.cameraPos.y > GameScreen.getInstance().computeMaxRow() * 40) {
            verticalMask = 2;
        }
        int compactInset = 0;
        if (icons.isCompact()) {
            compactInset = this.game.mapManager.getZoomPercent() * 80 / 100;
        }
        int leftMask = verticalMask;
        if (MapView.cameraPos.x < (12000 / this.game.mapManager.getZoomPercent() + (icons.isCompact() ? (80 - this.game.mapManager.getZoomPercent() * 80 / 100 + 80) : 0)) * 1.1f) {
            leftMask = (verticalMask | 0x1);
        }
        int rightInset;
        if (this.game.mapManager.getZoomPercent() > 100) {
            rightInset = 0;
        }
        else {
            rightInset = compactInset;
        }
        int maxX = this.gameState.mapSize[0] * 40 - rightInset + 112;
        if (this.game.mapManager.getZoomPercent() > 100) {
            maxX += this.game.mapManager.getZoomPercent() * 40 / 100 - 40;
        }
        else if (this.game.mapManager.getZoomPercent() < 100) {
            maxX -= (100 - this.game.mapManager.getZoomPercent()) * this.game.mapManager.getZoomPercent() / 100;
        }
        int mask = leftMask;
        if (MapView.cameraPos.x > maxX * 0.98f) {
            mask = (leftMask | 0x1);
        }
        return mask;
    }

    static {
        // Allocated once when the class loads, independent of any instance.
        MapView.pendingList = new Vector();
    }
}
