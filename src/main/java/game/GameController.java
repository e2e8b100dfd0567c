/*
 * Holds, in one lazily created instance, the loaded tables and sheets, the settings and game
 * values, and the per-frame queues that other code shares. Producers fill the sprite, effect,
 * notice and dialog queues during a frame; drawSprites, tickEffects, drawEffects, drawNotice and
 * showQueuedAvatar drain them, each queue locked on itself. Settings come from tryLoad or
 * initState; tryLoad reads back what writeSettings wrote, and saveCurrentState also stores the
 * world once the grid and room types exist. requestUrl and sendSave reach the ServerConfig URLs
 * over HTTP with 10-second limits.
 */
package game;

import android.content.Context;

import app.form.Avatar;
import app.form.BaseForm;
import app.form.FrameLoop;
import app.form.GameScreen;
import app.map.Building;
import app.map.GameState;
import app.map.MapView;
import app.map.StageController;
import app.map.Tenant;
import app.map.Tile;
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

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import ralrarex.android.form.Form;
import ralrarex.android.io.Streams;
import ralrarex.android.ui.FrameSet;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceSet;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.config.ServerConfig;

/**
 * The game's shared data: the loaded tables and sheets, the map grid, the settings and the
 * current game's values, the messages and effects the world raises, the drawing helpers the
 * forms share, the save, and the server requests.
 */
public final class GameController {

    /**
     * Set once by getInstance and never cleared in this class, so every caller gets the same
     * controller.
     */
    private static GameController instance;

    /**
     * Created on first use. ServerConfig's URLs are built here, once.
     */
    public static synchronized GameController getInstance() {
        // The method holds the class lock, so two threads cannot both pass this check and build
        // two controllers.
        if (instance == null) {
            instance = new GameController();
            // The map screen is made after instance is set, since forms reach the controller
            // while they are built.
            instance.mapManager = new GameScreen();
        }
        return instance;
    }

    private GameController() {
        // updateUrl takes the gameUrl reference as it stands right after initUrls; a later
        // reassignment of ServerConfig.gameUrl does not reach updateUrl.
        ServerConfig.initUrls();
        updateUrl = ServerConfig.gameUrl;
        // These start with all-zero arrays; initState or a successful tryLoad replaces both
        // objects with real values.
        systemData = new SystemData();
        saveData = new SaveData();
        mapCursor = new MapCursor();
    }

    //================================================================================================
    // Sheets, tables and the map

    public ResourceSet spriteSheet;
    /**
     * These sheets and spriteSheet stay null until assigned elsewhere; drawImage and drawSheet
     * skip a null sheet, so drawing before loading shows nothing instead of failing.
     */
    public ResourceSet iconSheet;
    public ResourceSet tileSheet;
    public ResourceSet uiSheet;
    public ResourceSet roomSheet;
    public ResourceSet backgroundSheet;
    public ResourceSet textSheet;
    public ResourceSet itemSheet;
    public ResourceSet effectSheet;
    public ResourceSet unitSheet;
    public ResourceSet menu;

    /** The map screen (form 9), which the boot hands over to. */
    public GameScreen mapManager;

    /** tenantData.txt: the room types. */
    public TenantData[] tenantTypes;
    /** countryData.txt */
    public Country[] countryList;
    /** customerData.txt: the guest groups. */
    public Campaign[] customerList;
    /** clerkData.txt: the staff. */
    public Worker[] workerList;
    /** powerSpotData.txt */
    public Route[] powerSpotList;
    /** businessData.txt: the business tickets. */
    public Crop[] ticketList;
    /** itemData.txt */
    public Product[] itemList;
    /** stampPrizeData.txt */
    public BuildingRecord[] stampPrizeList;
    /** stampRequestData.txt */
    public Achievement[] stampRequestList;
    /** events.txt, each at the position of its id. */
    public Layout[] events;
    /** manual.txt */
    public String[] manualTexts;
    /** news.txt: number, name and sort key of each entry. */
    public int[] mapIndices;
    /**
     * Parallel to mapIndices: position i of the three arrays describes the same news entry.
     */
    public String[] nameList;
    public String[] sortKeys;
    /** evtmsgs.txt */
    public String[] eventMessages;
    /** talk.txt: the message texts by message id. */
    public static String[] stringTable;

    /** The map grid, [row][column]; row 0 is the ground. */
    public Tile[][] tileGrid;

    /** Soft key labels. */
    public static final String[] labels = { "", "确定", "菜单", "返回" };
    /** menu layers stopped and set to mode 0 at load (tabs), and set to mode 1 (menu buttons). */
    public static final int[] tabIndices = { 0, 1, 2, 3 };
    public static final int[] menuIndices = { 4, 5, 6, 7 };
    /** Where an upgrade is fetched: the game's URL. */
    public static String updateUrl;
    /** Frames per second of the world. */
    public static final int tickRate = 20;

    //================================================================================================
    // Tables the people, rooms and effects index

    /**
     * One row per effect type: movement kind (1 rises for column 2 ticks, 3 stays, 4 runs its own
     * length, 5 drifts), drawing y offset, movement ticks, lifetime, frame count, and the
     * spriteSheet sprite and image drawn for world effects (-1: none).
     */
    public static final int[][] effectTable = {
        { 1, -8, 10, 20, 1, 21, 7 },     // 0 made item rising
        { 1, -8, 12, 24, 1, -1, -1 },    // 1 income
        { 3, 0, 0, 16, 4, 0, 80 },       // 2 hit
        { 3, 0, 0, 20, 1, -1, -1 },      // 3 bounce
        { 3, 0, 0, 12, 4, -1, -1 },      // 4 pointer
        { 3, 0, 0, 20, 4, -1, -1 },      // 5 linked cells
        { 3, 0, 0, 16, 4, 0, 142 },      // 6 placed
        { 3, 0, 0, 16, 4, 0, 147 },      // 7 carpet landing
        { 3, 0, 0, 12, 4, 0, 201 },      // 8 tile cleared
        { 4, 0, 0, 40, 1, -1, -1 },      // 9 speech
        { 3, 0, 0, 30, 1, -1, -1 },      // 10 skill up
        { 1, -4, 6, 12, 3, 0, 202 },     // 11 jump
        { 3, 0, 0, 16, 4, 0, 203 },      // 12
        { 3, 0, 0, 20, 4, 0, 204 },      // 13 opened
        { 3, 0, 0, 24, 6, -1, -1 },      // 14 room animation
        { 5, 0, 0, 20, 1, -1, -1 },      // 15 drift
        { 3, 0, 0, 10, 1, -1, -1 },      // 16
        { 3, 0, 0, 16, 4, 0, 215 },      // 17 path
        { 3, 0, 0, 30, 4, 0, 216 },      // 18 popup
        { 3, 0, 0, 24, 4, 0, 217 },      // 19 block raised
        { 3, 0, 0, 30, 4, 0, 224 },      // 20 room built
        { 3, 0, 0, 16, 4, 0, 247 },      // 21
        { 1, -16, 6, 20, 4, 0, 251 },    // 22 facility used
        { 3, 0, 0, 16, 4, 0, 259 },      // 23
        { 1, -16, 10, 24, 1, 21, 7 },    // 24 craft done
        { 3, 0, 0, 24, 4, 0, 260 },      // 25 stone moved
        { 3, 0, 0, 20, 4, -1, -1 },      // 26 spheres
        { 3, 0, 0, 16, 4, 0, 261 },      // 27
        { 3, 0, 0, 16, 4, 0, 262 },      // 28
        { 3, 0, 0, 20, 4, 0, 263 },      // 29 knocked down
    };

    /** Depth added to the sort key of each drawing layer: floor up to the top effects. */
    public static final int[] layerDepths = { 0, 1, 2, 3, 4, 5, 6, 8, 100 };
    /** Cumulative frame ends of the work pointer cycle. */
    public static final int[] pointerFrameEnds = { 2, 4, 6, 8 };
    /** Cumulative frame ends of the path effect (type 17); the last is its length. */
    public static final int[] pathFrameEnds = { 4, 8, 12, 16 };
    /** Height of the bounce effect (type 3) by age; the last one holds. */
    public static final int[] bounceHeights = { 0, -4, -7, -9, -10, -9, -7, -4, 0 };
    /** Rise of the drift effect (type 15) by age, one per frame of its lifetime. */
    public static final float[] riseOffsets = {
        0F, 1.5F, 3F, 4.5F, 6F, 7.5F, 9F, 10.5F, 12F, 13.5F,
        15F, 16.5F, 18F, 19.5F, 21F, 22.5F, 24F, 25.5F, 27F, 28.5F,
    };
    /** Offsets by side (0 left, 1 right). */
    public static final int[][] jumpOffsets = { { -6, -20 }, { 6, -20 } };
    public static final int[][] bounceOffsets = { { -8, -24 }, { 8, -24 } };
    public static final int[][] pointOffsets = { { -4, -28 }, { 4, -28 } };
    /** Start and end point of the two paths of effect 17. */
    public static final int[][][] pathOffsets = {
        { { -6, -12 }, { -6, -30 } },
        { { 6, -12 }, { 6, -30 } },
    };

    /**
     * Animation frame of an effect of the given type at the given age: the frames spread evenly
     * over its lifetime.
     */
    public static int getEffectFrame(int type, int age) {
        // type must be a valid row of effectTable, or the access throws.
        int[] row = effectTable[type];
        // Example: type 2 has lifetime 16 and 4 frames, so age 5 gives 5*4/16 = 1 and age 15 gives
        // 3. The clamp holds a later age at the last frame and a negative one at frame 0, and
        // max(..., 1) keeps a zero lifetime from dividing by zero.
        return clampInt(age * row[4] / Math.max(row[3], 1), 0, row[4] - 1);
    }

    /**
     * Layouts placed at the position of their id; positions no id names stay null.
     */
    public static Layout[] toIndexedArray(Layout[] layouts) {
        // The result is as long as the largest id plus one: ids 0, 3 and 1 give length 4 with
        // position 2 null, and an empty input gives an empty array.
        int size = 0;
        for (int i = 0; i < layouts.length; i++) {
            size = Math.max(size, layouts[i].id + 1);
        }
        Layout[] result = new Layout[size];
        for (int i = 0; i < layouts.length; i++) {
            // A duplicate id keeps the later layout; a negative id throws here.
            result[layouts[i].id] = layouts[i];
        }
        return result;
    }

    //================================================================================================
    // Numbers

    public static int clampInt(int value, int min, int max) {
        // Example: clampInt(12, 0, 9) gives 9 and clampInt(-3, 0, 9) gives 0. If min exceeds max,
        // the result is always min or max.
        return value < min ? min : value > max ? max : value;
    }

    public static long clampLong(long value, long min, long max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * A frame-time factor held between half and twice the normal step.
     */
    public static float clampFloat(float value) {
        // Example: 3.0 gives 2.0, 0.2 gives 0.5, and 1.3 passes through.
        return value < 0.5F ? 0.5F : value > 2.0F ? 2.0F : value;
    }

    public static int minInt(int a, int b) {
        return a < b ? a : b;
    }

    public static int maxInt(int a, int b) {
        return a > b ? a : b;
    }

    //================================================================================================
    // Settings and the current game's values

    /** The application's settings, kept across games. */
    public static final class SystemData {
        /** [0] data version (at least 100), [5] starts left until the next version check. */
        public int[] params = new int[8];
        /** [3] music volume 0..5, [4] sound volume 0..5, [13] display mode, [14] money display. */
        public int[] values = new int[16];
        /** Names beside the two rankings. */
        public String[] texts = { "", "" };
        /** Best points, and best funds up to year 16. */
        public long[] records = new long[2];
    }

    /** The current game's values. */
    public static final class SaveData {
        /** [1] year 0..15, [2] month 0..11. */
        public int[] date = new int[4];
        /** [3] the staff's answer to a guard call, [12] and [13] two saved toggles. */
        public int[] values = new int[16];
        /** [0] the pyramid's name. */
        public String[] names = { "金字塔", "" };
        /**
         * addMoney keeps it within plus or minus 999,999,999, and writeSettings stores it as two
         * ints.
         */
        public long money;
        /** Messages already shown, by message id. */
        public boolean[] shown = new boolean[512];
    }

    /** The map cursor's glide step and the person it follows. */
    public static final class MapCursor {
        public app.map.Point3f moveTarget = new app.map.Point3f();
        public int cooldown;
        public Building selected;
    }

    /**
     * initState and readSettings replace these objects rather than changing them, so code still
     * holding an old SystemData or SaveData reference keeps seeing the old values.
     */
    public SystemData systemData;
    public SaveData saveData;
    public MapCursor mapCursor;

    /** Money a new game starts with. */
    private static final long START_MONEY = 30000;

    /**
     * Adds to the money; kind 0 is income, kind 1 an expense (given negative). The money may go
     * into debt and stays within -999,999,999..999,999,999.
     */
    public void addMoney(int amount, int kind) {
        // The sum is taken as a long before clamping, so an int amount cannot overflow it:
        // 999,999,000 plus 5,000 gives 999,999,999. Only the sign of amount decides the direction;
        // kind takes no part in the sum.
        saveData.money = clampLong(saveData.money + amount, -999999999L, 999999999L);
    }

    /** The best points, shown on the first ranking page. */
    public long getBestPoints() {
        return systemData.records[0];
    }

    /** The best funds up to year 16, shown on the second ranking page. */
    public long getBestFunds() {
        return systemData.records[1];
    }

    /**
     * Takes the current game's points into the points ranking when they beat it.
     */
    public void updateBestPoints() {
        // GameState's pileStones is the score compared here.
        long points = GameState.getInstance().pileStones;
        // Strictly greater: an equal score leaves the earlier holder's name in place.
        if (points > systemData.records[0]) {
            systemData.records[0] = points;
            // The pyramid's name at the moment the record falls is stored beside it.
            systemData.texts[0] = saveData.names[0];
        }
    }

    /**
     * Takes the current funds into the funds ranking when they beat it, while the game is within
     * its first 16 years.
     */
    public void updateBestFunds() {
        // date[1] below 16 covers years 0..15, so from year 16 on nothing changes; a tie also
        // keeps the earlier name.
        if (saveData.date[1] < 16 && saveData.money > systemData.records[1]) {
            systemData.records[1] = saveData.money;
            systemData.texts[1] = saveData.names[0];
        }
    }

    //================================================================================================
    // Messages

    /** Avatar dialogs waiting to be shown, oldest first. */
    private final Vector<Avatar> avatars = new Vector<Avatar>();
    /** Notices waiting for the notice line, oldest first. */
    public final Vector<String> notices = new Vector<String>();
    /**
     * notice is the text showing now and noticeTimer the calls it has left; only drawNotice
     * changes them.
     */
    private String notice;
    private int noticeTimer;
    /** Frames a notice stays on screen. */
    private static final int NOTICE_TIME = 50;

    /**
     * Whether message id has been shown in this game.
     */
    public boolean isMessageShown(int id) {
        // Range checked, so a negative id or one of 512 or more reads as not shown instead of
        // throwing.
        return id >= 0 && id < saveData.shown.length && saveData.shown[id];
    }

    /**
     * The text of message id with the tab-separated values of arg in its &lt;0&gt;, &lt;1&gt;
     * places; "" for an id talk.txt does not have.
     */
    public static String messageText(int id, Object arg) {
        // Until talk.txt fills stringTable, every message text is empty.
        if (stringTable == null || id < 0 || id >= stringTable.length) {
            return "";
        }
        // arg is turned into a string with toString before formatting; a null arg is passed on as
        // null.
        return StringUtil.format(stringTable[id], arg == null ? null : arg.toString());
    }

    /**
     * Queues message id of talk.txt as a dialog and marks it shown. arg fills its places; extra is
     * not used. Returns the dialog, which the caller may still set up.
     */
    public Avatar queueDialog(int id, Object arg, Object extra) {
        // An id outside 0..511 is not marked, but the dialog is still queued, with empty text when
        // talk.txt has no such id.
        if (id >= 0 && id < saveData.shown.length) {
            saveData.shown[id] = true;
        }
        Avatar avatar = Avatar.create(messageText(id, arg));
        addAvatar(avatar);
        return avatar;
    }

    /**
     * Queues a dialog; the map screen shows the queue one by one (showQueuedAvatar).
     */
    public static void addAvatar(Avatar avatar) {
        // Static, so code without a controller reference can queue; getInstance builds the
        // controller if needed.
        GameController c = getInstance();
        // The explicit lock pairs with showQueuedAvatar's check, read and remove, so those three
        // steps act as one against an add.
        synchronized (c.avatars) {
            c.avatars.addElement(avatar);
        }
    }

    /**
     * Shows the oldest queued dialog over the current form. Returns false when none is queued.
     */
    public boolean showQueuedAvatar() {
        Avatar avatar;
        synchronized (avatars) {
            if (avatars.isEmpty()) {
                return false;
            }
            // Taken and removed inside the lock, so two callers never show the same dialog.
            avatar = avatars.elementAt(0);
            avatars.removeElementAt(0);
        }
        // showForm runs after the lock is released, so adding to the queue is not held up while
        // the form opens.
        FrameLoop.getInstance().showForm(null, avatar);
        return true;
    }

    /**
     * Shows message id of talk.txt on the notice line for a moment, after those already waiting.
     */
    public void addNotice(int id, String arg) {
        String text = messageText(id, arg);
        // Empty text, such as that of an unknown id, is dropped instead of showing an empty band.
        if (text.length() > 0) {
            synchronized (notices) {
                notices.addElement(text);
            }
        }
    }

    /**
     * Draws the current notice in a band below the top bar and counts its time down.
     */
    public void drawNotice(Graphics g) {
        synchronized (notices) {
            // A new notice is taken only once the current one's time is used up, so notices show
            // in queue order, one at a time, each for NOTICE_TIME calls.
            if (noticeTimer <= 0 && !notices.isEmpty()) {
                notice = notices.elementAt(0);
                notices.removeElementAt(0);
                noticeTimer = NOTICE_TIME;
            }
        }
        if (noticeTimer <= 0 || notice == null) {
            return;
        }
        // The time counts down once per call, so how long a notice stays depends on how often
        // drawNotice runs.
        noticeTimer--;
        // The band is 6 px wider than the text on each side and centred on x 120: a 100 px text
        // gives a 112 px band from x 64.
        int width = g.getFont().stringWidth(notice) + 12;
        int x = 120 - width / 2;
        g.setColor(Graphics.rgb(40, 40, 60));
        g.fillRect(x, 24, width, 17);
        g.setColor(Graphics.rgb(255, 255, 255));
        g.drawString(notice, x + 6, 26);
    }

    /**
     * Runs reward commands, from row start on. A row is {command, value}: 0 adds money, 1 opens
     * the room type (tenantData id), 2 adds an item (itemData id), 3 adds stones to the pile,
     * 4 makes a member of staff available (clerkData id). a and b are not used.
     */
    public void runRewards(int[][] commands, Object a, Object b, int start) {
        if (commands == null) {
            return;
        }
        // start lets a caller skip rows; a start at or past the length runs nothing, and a
        // negative start throws.
        for (int i = start; i < commands.length; i++) {
            int[] row = commands[i];
            // A row shorter than two entries is skipped instead of being read past its end.
            if (row.length < 2) {
                continue;
            }
            int value = row[1];
            // A command other than 0 to 4 matches no case and does nothing.
            switch (row[0]) {
                case 0:
                    addMoney(value, 0);
                    break;
                case 1:
                    // An out-of-range id is ignored, and a room type already in state 2 is not
                    // built again.
                    if (value >= 0 && value < tenantTypes.length && tenantTypes[value].state != 2) {
                        tenantTypes[value].finishBuild();
                    }
                    break;
                case 2:
                    // An out-of-range item id is ignored.
                    if (value >= 0 && value < itemList.length) {
                        itemList[value].addOne();
                    }
                    break;
                case 3:
                    GameState.getInstance().addPoints(value);
                    break;
                case 4:
                    // Only staff in state 0 move to state 1, so a repeated reward leaves them as
                    // they are.
                    if (value >= 0 && value < workerList.length && workerList[value].state == 0) {
                        workerList[value].setState(1);
                    }
                    break;
            }
        }
    }

    /**
     * Brings the form with the given id to the front; for the map screen (9) the forms above it
     * are closed. Nothing happens when it is already in front.
     */
    public void openScreenSafe(int id) {
        FrameLoop loop = FrameLoop.getInstance();
        Form form = loop.getCurrentForm();
        // Comparing ids keeps a repeated request for the front form from reopening it.
        if (form != null && form.getId() == id) {
            return;
        }
        // Only id 9 changes forms here, and only once mapManager exists; any other id not in front
        // leaves the forms as they are.
        if (id == 9 && mapManager != null) {
            loop.changeForm(mapManager);
        }
    }

    /**
     * Whether the form is the one in front and the application is active.
     */
    public static boolean isActiveForm(BaseForm form) {
        // Both must hold: a form behind another, or any form while the application is inactive,
        // answers false.
        return form == FrameLoop.getInstance().getCurrentForm() && IApplication.getInstance().isActive();
    }

    /**
     * Whether the soft key that shows labels[label] on the current form was pressed this frame.
     */
    public static boolean isSoftKeyPressed(int label) {
        // With no form in front, no soft key counts as pressed.
        Form form = FrameLoop.getInstance().getCurrentForm();
        if (form == null) {
            return false;
        }
        // The form's title decides which key is tested: when it equals labels[label], KEY_SOFT1,
        // otherwise KEY_SOFT2. label must be 0..3, or labels throws.
        int key = labels[label].equals(form.getTitle()) ? UiManager.KEY_SOFT1 : UiManager.KEY_SOFT2;
        return UiManager.getInstance().isPressed(key);
    }

    //================================================================================================
    // Sprites and effects of the map

    /** Sprites queued for this frame: kind, layer, depth, image, sprite, frame, x, y, alpha, order. */
    private final Vector<int[]> sprites = new Vector<int[]>();

    /**
     * Queues a sheet picture for this frame's map drawing, sorted by depth. Kinds: 0 and 2 the
     * whole roomSheet image, 1 a roomSheet sprite, 3 a backgroundSheet sprite, 5 and 10 a
     * spriteSheet sprite, 6 the whole spriteSheet image, 16 an itemSheet sprite; 7 draws person
     * number layer of the world, 8 a carpet rider (frame = carpet), 9 a ship rider, 11 the
     * progress bar and 12 the sign of room number layer, 14 that room's animation frame.
     */
    public void addSprite(int kind, int layer, int depth, int image, int sprite, int frame, int x, int y) {
        addSpriteWithAlpha(kind, layer, depth, image, sprite, frame, x, y, 255);
    }

    /**
     * Each entry is a nine-int row; alpha 255 is opaque and anything lower is blended by
     * drawSprites. The row's place in the vector is what keeps equal depths in queue order.
     */
    public void addSpriteWithAlpha(int kind, int layer, int depth, int image, int sprite, int frame, int x, int y, int alpha) {
        // Locked so an add cannot land between drawSprites' copy and its clear.
        synchronized (sprites) {
            sprites.addElement(new int[] { kind, layer, depth, image, sprite, frame, x, y, alpha });
        }
    }

    /**
     * Draws the queued sprites from the lowest depth up (queue order among equals) and empties
     * the queue.
     */
    public void drawSprites(Graphics g) {
        int[][] queue;
        synchronized (sprites) {
            // Copying and clearing under the lock means a sprite queued while drawing runs waits
            // for the next frame instead of being lost.
            queue = sprites.toArray(new int[sprites.size()][]);
            sprites.removeAllElements();
        }
        // The sort is stable, so equal depths keep their queue order.
        java.util.Arrays.sort(queue, (a, b) -> Integer.compare(a[2], b[2]));
        for (int i = 0; i < queue.length; i++) {
            int[] s = queue[i];
            // Below 255 the blend is set from alpha and its complement, e.g. alpha 128 gives 128
            // and 127; the finally resets it even if a sprite throws, so later sprites are not
            // drawn faded.
            boolean faded = s[8] < 255;
            if (faded) {
                g.setBlend(1, s[8], 255 - s[8]);
            }
            try {
                drawSprite(g, s);
            } finally {
                if (faded) {
                    g.setBlend(0, 255, 0);
                }
            }
        }
    }

    private void drawSprite(Graphics g, int[] s) {
        // For kinds 7, 8, 9, 11, 12 and 14, layer is an index into a world list (people, riders or
        // rooms), not a drawing layer.
        int layer = s[1];
        int x = s[6];
        int y = s[7];
        GameState world = GameState.getInstance();
        // A kind with no case here, such as 4 or 13, draws nothing.
        switch (s[0]) {
            case 0:
            case 2:
                drawImage(g, roomSheet, s[3], x, y);
                break;
            case 1:
                drawSheet(g, roomSheet, s[3], s[4], s[5], x, y);
                break;
            case 3:
                drawSheet(g, backgroundSheet, s[3], s[4], s[5], x, y);
                break;
            case 5:
            case 10:
                drawSheet(g, spriteSheet, s[3], s[4], s[5], x, y);
                break;
            case 6:
                drawImage(g, spriteSheet, s[3], x, y);
                break;
            case 16:
                drawSheet(g, itemSheet, s[3], s[4], s[5], x, y);
                break;
            case 7:
                // An index no longer inside humans draws nothing instead of throwing.
                if (layer >= 0 && layer < world.humans.size()) {
                    ((Building) world.humans.elementAt(layer)).draw(g, x, y);
                }
                break;
            case 8:
            case 9: {
                StageController stage = StageController.getInstance();
                // Kind 8 reads the carpet list numbered by the frame entry, which must be a valid
                // carpetRiders index; kind 9 always uses the first ship list.
                Vector riders = s[0] == 8 ? stage.carpetRiders[s[5]] : stage.shipRiders[0];
                if (riders != null && layer >= 0 && layer < riders.size()) {
                    ((Building) riders.elementAt(layer)).draw(g, x, y);
                }
                break;
            }
            case 11:
            case 12:
            case 14:
                // An index no longer inside tenants draws nothing.
                if (layer >= 0 && layer < world.tenants.size()) {
                    Tenant room = (Tenant) world.tenants.elementAt(layer);
                    if (s[0] == 11) {
                        room.drawProgressBar(g, x, y);
                    } else if (s[0] == 12) {
                        room.drawSign(g, x, y);
                    } else {
                        // Kind 14 ignores the queued image and sprite and always draws spriteSheet
                        // image 224, sprite 56, at the queued frame.
                        drawSheet(g, spriteSheet, 224, 56, s[5], x, y);
                    }
                }
                break;
        }
    }

    private static void drawImage(Graphics g, ResourceSet sheet, int image, int x, int y) {
        // A null sheet or an image index out of range draws nothing.
        if (sheet != null && image >= 0 && image < sheet.images.length) {
            g.drawImage(sheet.images[image], x, y);
        }
    }

    private static void drawSheet(Graphics g, ResourceSet sheet, int image, int sprite, int frame, int x, int y) {
        // Both the image and the sprite index are checked, so a bad index from a queued row or an
        // effectTable row draws nothing.
        if (sheet != null && image >= 0 && image < sheet.images.length && sprite >= 0 && sprite < sheet.sprites.length) {
            drawImageSprites(g, x, y, sheet.sprites[sprite], sheet.images[image], frame);
        }
    }

    /**
     * Draws frame number frame of a sheet sprite with every part cut from image.
     */
    public static void drawImageSprites(Graphics g, int x, int y, FrameSet sprite, Image image, int frame) {
        // No checks here; drawSheet validates the indices before it calls this.
        sprite.draw(g, x, y, image, frame);
    }

    /** World effects: type, age (negative while delayed), x, y (world pixels), value, rise. */
    private final Vector<int[]> effects = new Vector<int[]>();

    /**
     * Starts an effect of the given type at world pixel x, y (types 19 and 20: tile column and
     * row) after delay frames; value is what it shows (an amount, an item).
     */
    public void addEffect(int type, int x, int y, int delay, int value) {
        synchronized (effects) {
            // Age starts at -delay: with delay 5 the effect stays hidden and unmoving for 5 ticks,
            // reaches age 0 on the fifth, and its lifetime counts from there.
            effects.addElement(new int[] { type, -delay, x, y, value, 0 });
        }
    }

    /**
     * A hit number rising from x, y.
     */
    public void addIconEffect(int x, int y, int value) {
        // A value of 10000 or more is drawn by drawEffects as a critical hit of value - 10000.
        addEffect(2, x, y, 0, value);
    }

    /**
     * Ages the world effects by one frame and drops those past their lifetime.
     */
    public void tickEffects() {
        synchronized (effects) {
            // Walks backwards so removing an entry does not shift those still to be visited.
            for (int i = effects.size() - 1; i >= 0; i--) {
                int[] e = effects.elementAt(i);
                int[] row = effectTable[e[0]];
                e[1]++;
                // Kind 1 rises one pixel per tick for ages 1 up to column 2: type 1 rises 12 px
                // and then holds until age 24 removes it. Other kinds gain no rise here.
                if (row[0] == 1 && e[1] > 0 && e[1] <= row[2]) {
                    e[5]++;
                }
                // Removed once age reaches the lifetime, so an effect is drawn at ages 0 up to
                // lifetime - 1 at most.
                if (e[1] >= row[3]) {
                    effects.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Draws the world effects where the camera shows them.
     */
    public void drawEffects(Graphics g) {
        int[][] list;
        synchronized (effects) {
            // Drawing works on a copy taken under the lock, so tickEffects and addEffect are not
            // held up while effects draw.
            list = effects.toArray(new int[effects.size()][]);
        }
        // Scratch pairs reused for every effect's conversions.
        int[] world = new int[2];
        int[] screen = new int[2];
        for (int i = 0; i < list.length; i++) {
            int[] e = list[i];
            // A still-delayed effect is not drawn.
            if (e[1] < 0) {
                continue;
            }
            int[] row = effectTable[e[0]];
            world[0] = e[2];
            world[1] = e[3];
            if (e[0] == 19 || e[0] == 20) {
                // These two are placed by tile column and row.
                MapView.tileToPixel(world, world);
            }
            MapView.offsetToScreen(world, screen);
            int x = screen[0];
            // y is the screen y plus the row's offset minus the rise: type 1 with rise 5 draws 13
            // px above its point.
            int y = screen[1] + row[1] - e[5];
            // A -1 in column 5 means no sprite; types 1 and 2 still draw their number below.
            if (row[5] >= 0) {
                drawSheet(g, spriteSheet, row[6], row[5], getEffectFrame(e[0], e[1]), x, y);
            }
            if (e[0] == 1 || e[0] == 2) {
                // A hit of 10000 or more is a critical one (Building.updateAttack marks it so): the
                // hit itself, in red.
                int value = e[0] == 2 && e[4] >= 10000 ? e[4] - 10000 : e[4];
                g.setColor(e[0] == 1 ? Graphics.rgb(255, 230, 0) : value != e[4] ? Graphics.rgb(255, 70, 50) : Graphics.rgb(255, 255, 255));
                // x plus half the text's width, passed to a right-aligning drawer, centres the
                // number on x.
                drawNumberAt(g, x + g.getFont().stringWidth(String.valueOf(value)) / 2, y, value, 32);
            }
        }
    }

    //================================================================================================
    // Panels and numbers

    /**
     * A panel of width x height centred on the 240 x 240 screen (moved down by offsetY), with a
     * 16 px title bar.
     */
    public void drawTitledBox(Graphics g, int width, int height, int offsetY, String title) {
        // Example: width 200, height 100 and offsetY 10 give left 20 and top 80.
        int left = 120 - width / 2;
        int top = 120 - height / 2 + offsetY;
        g.setColor(Graphics.rgb(243, 231, 200));
        g.fillRect(left, top, width, height);
        g.setColor(Graphics.rgb(60, 100, 200));
        g.fillRect(left, top, width, 16);
        g.setColor(Graphics.rgb(90, 70, 40));
        g.drawRect(left, top, width, height);
        if (title != null) {
            g.setColor(Graphics.rgb(255, 255, 255));
            // The title is centred on x 120 whatever the panel's left, 2 px below its top.
            g.drawString(title, 120 - g.getFont().stringWidth(title) / 2, top + 2);
        }
    }

    /**
     * A sunken frame with the given inner corners.
     */
    public void drawFrame(Graphics g, int left, int top, int right, int bottom) {
        g.setColor(Graphics.rgb(255, 250, 235));
        // The fill spans right - left + 1 pixels so both corner columns are covered: left 10 and
        // right 19 fill 10 px.
        g.fillRect(left, top, right - left + 1, bottom - top + 1);
        g.setColor(Graphics.rgb(160, 140, 100));
        g.drawRect(left, top, right - left, bottom - top);
    }

    /**
     * value right-aligned in a field of digits places that ends at x (a column heading's right
     * end, the count's place on a sign). style is the digit style (29, 32, 37: small, normal, sign).
     */
    public void drawNumber(Graphics g, int style, long value, int x, int y, int digits) {
        drawNumberAt(g, x, y, value, style);
    }

    /**
     * value with its right edge at x, in the current colour.
     */
    public void drawNumberAt(Graphics g, int x, int y, long value, int style) {
        String text = String.valueOf(value);
        // The text's width is taken off x, so the last digit ends at x; a minus sign is part of
        // that width, so -25 still ends at x.
        g.drawString(text, x - g.getFont().stringWidth(text), y);
    }

    /**
     * A percentage with its right edge at x.
     */
    public void drawLargeNumber(Graphics g, int x, int y, int percent) {
        // percent is not limited, so 150 prints as 150%.
        String text = percent + "%";
        g.drawString(text, x - g.getFont().stringWidth(text), y);
    }

    /**
     * The outline of the w x h rectangle at x, y.
     */
    public static void strokeRect(Graphics g, int x, int y, int w, int h) {
        // Passes w - 1 and h - 1, the same inclusive-corner form drawFrame uses with right - left.
        g.drawRect(x, y, w - 1, h - 1);
    }

    //================================================================================================
    // Save

    private static final String SETTINGS_FILE = "settings.dat";
    private static final String WORLD_FILE = "world.dat";
    /**
     * readSettings refuses any other number in the first int, so a change to the field layout
     * below needs a new number or old files fail to load.
     */
    private static final int SETTINGS_VERSION = 1;

    /** The saved world's bytes, read by tryLoad, for GameState.startGame; null when none. */
    public byte[] worldData;

    /**
     * Reads the settings and keeps the saved world for GameState.startGame. false on a first
     * start, or when the settings cannot be read.
     */
    public synchronized boolean tryLoad() {
        // Settings and world live in the application's private files, opened by name.
        Context context = IApplication.getContext();
        try {
            InputStream in = context.openFileInput(SETTINGS_FILE);
            try {
                readSettings(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // No settings file: false tells the caller nothing was taken.
            return false;
        } catch (IOException e) {
            // A read error also returns false; readSettings assigns only after its last field, so
            // the settings in use are kept.
            e.printStackTrace();
            return false;
        }
        // Cleared first so a missing world file leaves null instead of the bytes of an earlier
        // load.
        worldData = null;
        try {
            InputStream in = context.openFileInput(WORLD_FILE);
            try {
                worldData = Streams.readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // No world yet: the game starts a new one.
        }
        // true even when the world file is missing, so true means the settings were read, not that
        // a world exists.
        return true;
    }

    /**
     * The settings of a first start, and no saved world.
     */
    public synchronized void initState() {
        systemData = new SystemData();
        // Defaults: data version 100, 30 starts before the next version check, music and sound at
        // 3 of 5.
        systemData.params[0] = 100;
        systemData.params[5] = 30;
        systemData.values[3] = 3;
        systemData.values[4] = 3;
        saveData = new SaveData();
        // The game begins with START_MONEY.
        saveData.money = START_MONEY;
        // The soft-key bar shows (setting 0x60000).
        saveData.values[12] = 1;
        // With worldData null, GameState.startGame finds no world to restore.
        worldData = null;
    }

    /**
     * Writes the settings, and the world once the game has started (BootForm saves before that
     * too, and then the saved world stays as it is).
     */
    public synchronized void saveCurrentState() throws IOException {
        Context context = IApplication.getContext();
        // Settings go first; if writing them throws, the world is not written and the exception
        // reaches the caller.
        OutputStream out = context.openFileOutput(SETTINGS_FILE, Context.MODE_PRIVATE);
        try {
            writeSettings(out);
        } finally {
            out.close();
        }
        if (tileGrid != null && tenantTypes != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The world is built in memory and also kept in worldData, so after a successful write
            // the bytes on disk and in memory match.
            GameState.getInstance().save(bytes);
            worldData = bytes.toByteArray();
            // MODE_PRIVATE replaces any earlier world file instead of appending to it.
            out = context.openFileOutput(WORLD_FILE, Context.MODE_PRIVATE);
            try {
                out.write(worldData);
            } finally {
                out.close();
            }
        }
    }

    /**
     * The settings in the order readSettings takes them.
     */
    public void writeSettings(OutputStream out) throws IOException {
        // Field order is the format: version, params, values, texts, records, then the game's
        // date, values, names, money and shown flags.
        StreamUtil.writeInt(out, SETTINGS_VERSION);
        StreamUtil.writeInts(out, systemData.params);
        StreamUtil.writeInts(out, systemData.values);
        writeStrings(out, systemData.texts);
        // The count stored before the records lets readSettings accept a file with more or fewer
        // records than now.
        StreamUtil.writeShort(out, (short) systemData.records.length);
        for (int i = 0; i < systemData.records.length; i++) {
            writeLong(out, systemData.records[i]);
        }
        StreamUtil.writeInts(out, saveData.date);
        StreamUtil.writeInts(out, saveData.values);
        writeStrings(out, saveData.names);
        writeLong(out, saveData.money);
        // The flags are counted and written one by one, 512 with the present array.
        StreamUtil.writeShort(out, (short) saveData.shown.length);
        for (int i = 0; i < saveData.shown.length; i++) {
            StreamUtil.writeBoolean(out, saveData.shown[i]);
        }
    }

    /**
     * Reads what writeSettings wrote into new settings; those in use stay when it throws.
     */
    public void readSettings(InputStream in) throws IOException {
        // The version is checked before anything is built, so another layout is refused at once.
        if (StreamUtil.readInt(in) != SETTINGS_VERSION) {
            throw new IOException("settings of another version");
        }
        SystemData system = new SystemData();
        SaveData game = new SaveData();
        StreamUtil.readInts(in, system.params);
        StreamUtil.readInts(in, system.values);
        readStrings(in, system.texts);
        int count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++) {
            long value = readLong(in);
            // Extra stored records are read and dropped, and missing ones stay 0: a file with 3
            // records fills 2 and discards the third.
            if (i < system.records.length) {
                system.records[i] = value;
            }
        }
        StreamUtil.readInts(in, game.date);
        StreamUtil.readInts(in, game.values);
        // A file with fewer names keeps the SaveData defaults for the rest, such as the pyramid's
        // default name.
        readStrings(in, game.names);
        game.money = readLong(in);
        count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++) {
            boolean value = StreamUtil.readBoolean(in);
            // As with records, extra flags are read past and missing ones stay false.
            if (i < game.shown.length) {
                game.shown[i] = value;
            }
        }
        systemData = system;
        saveData = game;
    }

    private static void writeStrings(OutputStream out, String[] values) throws IOException {
        StreamUtil.writeShort(out, (short) values.length);
        for (int i = 0; i < values.length; i++) {
            // A null entry is written as an empty string, so it reads back as "".
            StreamUtil.writeString(out, values[i] == null ? "" : values[i]);
        }
    }

    private static void readStrings(InputStream in, String[] values) throws IOException {
        int count = StreamUtil.readShort(in);
        for (int i = 0; i < count; i++) {
            String value = StreamUtil.readString(in);
            // Extra strings are read and dropped so the stream stays in step with the fields that
            // follow.
            if (i < values.length) {
                values[i] = value;
            }
        }
    }

    private static void writeLong(OutputStream out, long value) throws IOException {
        // High 32 bits first, then low 32 bits: -1 writes two ints of -1.
        StreamUtil.writeInt(out, (int) (value >>> 32));
        StreamUtil.writeInt(out, (int) value);
    }

    private static long readLong(InputStream in) throws IOException {
        long high = StreamUtil.readInt(in);
        // The low half is masked to unsigned so its sign bit does not spill into the high half:
        // 3,000,000,000 arrives as high 0 and a negative low int, and the mask turns it back into
        // 3,000,000,000.
        long low = StreamUtil.readInt(in) & 0xFFFFFFFFL;
        return high << 32 | low;
    }

    //================================================================================================
    // Server

    private static final int TIMEOUT = 10000;
    /**
     * Set by requestUrl on each failure and read by getNetworkMessage; the first text stands until
     * a request fails.
     */
    private static String networkMessage = "通信失败。";

    /**
     * Asks the game's server (the registration URL) with the user id and value, and returns the
     * answer's bytes. Throws IOException when the server cannot be reached or answers with an
     * error; getNetworkMessage then tells why.
     */
    public static byte[] requestUrl(String id, String value) throws IOException {
        // Both values are URL-encoded as UTF-8 and appended with &, as if registerUrl already
        // carries a query string.
        String url = ServerConfig.registerUrl + "&id=" + URLEncoder.encode(id, "UTF-8") + "&v=" + URLEncoder.encode(value, "UTF-8");
        int code;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // TIMEOUT is in milliseconds: 10 seconds each to connect and to read.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            code = connection.getResponseCode();
            // Only a 200 answer reads the body; any other code leaves the try with code set and
            // reaches the error below after the disconnect.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                try {
                    return Streams.readAll(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            // Any I/O failure, a timeout included, sets the connection text and rethrows the same
            // exception.
            networkMessage = "无法连接服务器。请确认通信状态。";
            throw e;
        } finally {
            // disconnect runs on every path, also after the body has been returned.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a non-200 answer; the message carries the code, e.g. 503.
        networkMessage = "服务器错误(" + code + ")。";
        throw new IOException("HTTP " + code + " from " + url);
    }

    /**
     * Why the last server request failed, for the error dialog.
     */
    public static String getNetworkMessage() {
        return networkMessage;
    }

    /**
     * Sends a report (for example an error text) to the server's save URL as UTF-8. A failure is
     * only logged.
     */
    public void sendSave(String text) {
        try {
            // setDoOutput makes this a POST whose body is the text as UTF-8.
            HttpURLConnection connection = (HttpURLConnection) new URL(ServerConfig.saveUrl).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // getResponseCode waits for the server's answer, so the request completes before
                // disconnect; any status counts as done.
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
