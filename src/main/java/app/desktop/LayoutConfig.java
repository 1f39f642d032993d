/*
 * Holds every desktop setting as a public field with constructor defaults, along with value
 * tables, label lookups and edits that keep related fields consistent, and turns the whole state
 * into one versioned JSON object in toJson. Each orientation shows either a preset split tree
 * named by its layout id or a free CanvasLayout marked by the id "canvas". switchLayout carries
 * one orientation's layout to the other through applyCanvas or setLayoutFields, after
 * snapshotLayout has saved the tree being replaced so that reuseTree can bring it back. Dock
 * cells, quick-bar cells and folders are string lists, and setDockApp, setQuickApp and
 * moveAppToFolder clear an app from its other places before placing it.
 */
package app.desktop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.action.ActionCatalog;

import app.launcher.AppUtils;

import layout.Box;
import layout.CanvasLayout;
import layout.LayoutPresets;
import layout.SegmentInfo;
import layout.SplitNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Other code reads and writes the settings directly through public fields, so nothing here stops
 * two related fields from disagreeing unless the caller uses the helper methods below.
 */
public final class LayoutConfig {

    /**
     * The first entry, "auto", is also the constructor's default for the orientation field.
     */
    public static final String[] ORIENTATIONS = {"auto", "landscape", "portrait"};
    /**
     * The islandMode field starts as "tips", the second entry here.
     */
    public static final String[] ISLAND_MODES = {"off", "tips", "song", "lyrics"};
    /**
     * defaultAnchor gives "center" and "column" their own anchors and treats every other mode like
     * "classic", while isCustomLayout looks for "custom".
     */
    public static final String[] LAYOUT_MODES = {"classic", "center", "column", "custom"};
    /**
     * Matches the values of the color field, whose default is "auto"; widgetTint reacts only to
     * "custom".
     */
    public static final String[] TINT_MODES = {"auto", "white", "leaf", "custom"};
    public static final String[] SHADOW_MODES = {"auto", "soft", "frost", "off"};
    /**
     * The same three codes that toJson writes as clockSize, from the largest clock scale down to
     * the smallest.
     */
    public static final String[] SIZE_CODES = {"l", "m", "s"};
    /**
     * The widget kinds that defaultAnchor, isWidgetOn and widgetTint take as their kind or id
     * argument.
     */
    public static final String[] WIDGET_KINDS = {
            "clock", "date", "nav", "speed", "weather", "forecast",
            "lyric", "song", "media", "dest"};
    // Widgets that stay hidden until switched on explicitly.
    public static final HashSet<String> FULL_ONLY_WIDGETS = new HashSet<>(Arrays.asList(
            new String[]{"speed", "forecast", "media", "dest"}));

    public static final int[] SIZES_A = {60, 72, 84, 100};
    public static final int[] SIZES_B = {4, 8, 12};
    public static final int[] SIZES_C = {32, 42, 52};
    public static final int[] SIZES_D = {4, 5, 6, 7, 8, 10};
    // Each group: a title followed by its action keys.
    public static final String[][] ACTION_GROUPS = {
            {"野菜", "@apps", "@garden",
                    "@settings", "@syshome",
                    "@recipes", "@voice"},
            {"窗口", "@swap", "@single"},
            {"开关", "@wifi", "@bt", "@dark", "@rotate"},
            {"调节", "@bright-", "@bright+", "@vol-", "@vol+"},
            {"媒体", "@prev", "@play", "@next"},
            {"其他", "@clean"}
    };
    /**
     * Points at the very same array object as SIZES_D, so a write through either name shows up in
     * both.
     */
    public static final int[] ITEM_COUNTS = SIZES_D;
    /**
     * SIZE_LABELS, SIZE_PX and SIZE_SPANS have four entries each, so an index that is valid in one
     * is valid in the other two.
     */
    public static final String[] SIZE_LABELS = {"标准", "大", "特大", "铺满"};
    public static final int[] SIZE_PX = {44, 64, 88, 0};
    public static final int[] SIZE_SPANS = {0, 3, 5, 7};
    /**
     * Each row is a title and two Integer values stored as Object, so readers must cast them; the
     * first row's 120 and 100 equal the constructor defaults of rate and pitch.
     */
    public static final Object[][] PRESET_TABLE = {
            {"标准", 120, 100},
            {"温柔", 105, 108},
            {"活泼", 135, 118},
            {"沉稳", 105, 86},
            {"可爱", 125, 135}};
    public static final String[] AUTO_ON_OFF = {"auto", "on", "off"};
    public static final String[] SPACING_LABELS = {"轻", "适中", "重"};
    public static final String[] BLUR_MODES = {"blur", "sharp"};
    public static final String[] FRAME_LABELS = {"模糊氛围", "清晰封面"};
    /**
     * 1440 minutes is one full day; REFRESH_LABELS depends on this array keeping its current
     * length and order.
     */
    public static final int[] REFRESH_MINUTES = {5, 15, 30, 60, 1440};
    /**
     * This is parallel to REFRESH_MINUTES, so both must keep the same length and order.
     */
    public static final String[] REFRESH_LABELS = {"5 分钟", "15 分钟", "30 分钟", "1 小时", "每天"};
    public static final String[] CARD_PARTS = {"disc", "title", "controls", "lyric"};
    /**
     * IMMERSE_ALIGN_KEYS refers to this same array, and the immerseAlign field starts at its first
     * entry, "auto".
     */
    public static final String[] ALIGN_MODES = {"auto", "left", "center"};
    public static final int[] SHADOW_PX = {0, 1, 3, 5, 7};
    /**
     * GAUGE_STYLES and GAUGE_LABELS both hold five entries, and speedStyle starts at "bar", the
     * first style.
     */
    public static final String[] GAUGE_STYLES = {"bar", "ring", "needle", "big", "semi"};
    public static final String[] GAUGE_LABELS = {"灯条", "环形", "指针仪表", "大数字", "半圆"};
    public static final int[] PANEL_SIZES = {36, 44, 56, 72};
    public static final int[] PANEL_SCALES = {30, 50, 70, 100};

    /**
     * Null until set; toJson writes the city id and name only when they are not null.
     */
    public String weatherCityId;
    public String weatherCityName;
    public boolean carouselShuffleDay;
    public boolean carouselShuffleNight;
    /**
     * The canvas of each orientation; it counts as active only while that orientation's layout id
     * is also "canvas", as isCanvasLayout checks.
     */
    public CanvasLayout landscapeCanvas;
    public CanvasLayout portraitCanvas;
    /**
     * Copies taken by applyCanvas when a different canvas object is applied; toJson writes a base
     * only when its key differs from the current canvas's key.
     */
    public CanvasLayout landscapeCanvasBase;
    public CanvasLayout portraitCanvasBase;
    /**
     * Set by applyGeneratedCanvas when the landscape canvas was generated from the portrait one
     * (portraitCanvasAuto is the reverse); while set, switchLayout regenerates that canvas instead
     * of keeping it.
     */
    public boolean canvasAuto;
    public boolean portraitCanvasAuto;
    /**
     * Null unless assigned elsewhere; toJson serializes it only when activeMode is not empty.
     */
    public StandardModeSnapshot standardMode;
    public int quickIcon;
    /**
     * Keyed by quickBarKey, so each orientation and layout id can have its own bar; quickBarOf
     * adds missing entries.
     */
    public final LinkedHashMap<String, ItemQueue> quickBars;
    /**
     * The id "canvas" switches this orientation to landscapeCanvas; any other id names a preset
     * from LayoutPresets.
     */
    public String layoutId;
    public SplitNode landscapeLayout;
    public String portraitLayoutId;
    public SplitNode portraitLayout;
    /**
     * When false, switchLayout returns at once and the two orientations keep separate layouts.
     */
    public boolean portraitFollow;
    /**
     * Copies of replaced preset trees saved by snapshotLayout and keyed by preset id, which
     * reuseTree looks up when that preset comes back.
     */
    public final LinkedHashMap<String, SplitNode> presetTrees;
    public final LinkedHashMap<String, SplitNode> portraitPresetTrees;
    /**
     * Always 64 entries, each filled by the constructor, so callers can use any slot without a
     * null check; removeFromOtherSlots may replace entries but never stores null directly.
     */
    public final WidgetSpec[] slots;
    /**
     * Runs in parallel with slots; a locked slot past index 5 makes toJson write every slot up to
     * it even when it is empty.
     */
    public final boolean[] locked;
    /**
     * The empty string means no standard mode is active, and then toJson writes no stdModes
     * section.
     */
    public String activeMode;
    public final ArrayList<String> dockApps;
    public int dockCount;
    public String dockMode;
    /**
     * setHomeSlot keeps a package in at most one of homeApps and fullApps, and homeSlotOf checks
     * fullApps first.
     */
    public final LinkedHashMap<String, Integer> homeApps;
    public final LinkedHashSet<String> fullApps;
    public int keepAlive;
    /**
     * buildTree passes this count to LayoutPresets.buildLayoutTree for enabled presets.
     */
    public int thumbs;
    /**
     * bottomDock and flip apply to portrait and landBottom and landFlip to landscape, as
     * bottomFlag and buildTree read them.
     */
    public boolean bottomDock;
    public boolean landBottom;
    public boolean flip;
    public boolean landFlip;
    public int live;
    public final ArrayList<ItemGroup> folders;
    /**
     * A raw map whose keys usedApps treats as app package strings.
     */
    public final LinkedHashMap appDpi;
    public int windowDpi;
    public boolean windowSequential;
    public boolean bootFixed;
    /**
     * A raw map; toJson turns each key into a string with String.valueOf, so keys of other types
     * still serialize.
     */
    public final LinkedHashMap bootApps;
    public float slopScale;
    public String theme;
    public boolean amapDayNight;
    public boolean wakeWord;
    public boolean speakOn;
    public String word;
    public String navMap;
    /**
     * A five-step value; toJson also derives the older three-step value from it.
     */
    public int sensitivity;
    public int volume;
    public boolean anywhere;
    public boolean replyOn;
    public boolean followOn;
    public int rate;
    public String engine;
    public String tone;
    public int pitch;
    public int cloud;
    public boolean fatigue;
    public String petBg;
    public boolean petClock;
    public boolean aiMark;
    public boolean petFloat;
    public String floatId;
    public int floatSize;
    public boolean petOutfit;
    public String birthday;
    public String petCar;
    public boolean petLyrics;
    public int accent;
    public int islandTop;
    public int islandMaxWidth;
    public int islandFont;
    public String islandInk;
    public String islandBg;
    public int islandAlpha;
    public String islandEdge;
    public int islandFixedWidth;
    public boolean islandTwoLines;
    /**
     * Start at -1, and any negative coordinate makes isIslandUnplaced report the island as not yet
     * placed for that orientation.
     */
    public float islandX;
    public float islandY;
    public float portraitIslandX;
    public float portraitIslandY;
    public String orientation;
    /**
     * The value "none" makes isNoneDock true for that orientation; dockAction picks which one
     * applies.
     */
    public String dockPosition;
    public String portraitDockPosition;
    public int dockSize;
    public int gap;
    public boolean statusBar;
    public int statusBarHeight;
    public boolean statusSignal;
    public boolean statusNet;
    public boolean statusGps;
    public boolean statusWifi;
    public boolean statusBattery;
    public boolean statusLunar;
    public boolean statusWeather;
    public String statusClock;
    public boolean fullscreen;
    public boolean hideNav;
    public String islandMode;
    public String wallpaperDay;
    public String wallpaperNight;
    public int wallpaperNightDim;
    public int wallpaperDim;
    public String wallMusicFit;
    public String wallMusicFallback;
    /**
     * Raw lists of wallpaper ids that toJson writes, together with each period's minutes and
     * shuffle flag, under appearance.carousel.
     */
    public final ArrayList carouselDayIds;
    public final ArrayList carouselNightIds;
    public int carouselDayMin;
    public int carouselNightMin;
    public int dockTransparency;
    public boolean dockFrost;
    public boolean dockClock;
    public int dockIcon;
    public boolean dockNames;
    public int barTransparency;
    /**
     * Starts with two strings, each ending in a tab character.
     */
    public final ArrayList<String> dests;
    public int destShow;
    public boolean destFill;
    public boolean destCenter;
    /**
     * Chooses the branch in defaultAnchor, and only "custom" together with stored positions makes
     * isCustomLayout true.
     */
    public String layoutMode;
    public final LinkedHashMap anchors;
    /**
     * Each value needs at least two floats, because pointsToJson reads index 0 and 1 without
     * checking the length.
     */
    public final LinkedHashMap<String, float[]> positions;
    public final LinkedHashMap<String, float[]> positionsPortrait;
    /**
     * A kind with no entry falls back to the default of isWidgetOn, so removing an entry is not
     * the same as storing false.
     */
    public final LinkedHashMap<String, Boolean> shows;
    /**
     * Percent values; toJson clamps the clock entry to the range 50 to 200 before deriving
     * clockSize from it.
     */
    public final LinkedHashMap<String, Integer> scales;
    public String color;
    public int customColor;
    /**
     * A zero tint counts as unset in widgetTint, which then falls back to customColor or 0.
     */
    public final LinkedHashMap<String, Integer> tints;
    public int leafCorner;
    public String backing;
    public int dim;
    public boolean onStart;
    /**
     * Zero means no stored size; hasLyricSizeFor needs both the width and the height of an
     * orientation to be positive.
     */
    public float lyricW;
    public float lyricH;
    public float lyricWPort;
    public float lyricHPort;
    public LyricStyle lyricLook;
    public LyricStyle immerseLook;
    public LyricStyle widgetLyricLook;
    public int immersePct;
    public String immerseAlign;
    public String gardenBg;
    public String immerseBg;
    /**
     * Rectangles whose first three floats at most are written by rectsToJson; toJson omits the map
     * when it is empty.
     */
    public final LinkedHashMap<String, float[]> immersePos;
    public final LinkedHashMap<String, float[]> immersePosPort;
    public final LinkedHashSet<String> immerseHidden;
    public String weatherMode;
    public int lyricOffsetMs;
    public final LinkedHashMap lyricModes;
    public boolean lyricOnline;
    public int widgetLyricLines;
    public int gardenLyricLines;
    public boolean coverSpin;
    public int mediaCoverPct;
    public int widgetInk;
    public boolean lyricCenter;
    public String musicApp;
    public boolean clockLunar;
    public boolean autoTime;
    public boolean keepScreenOn;
    public boolean releaseOnLock;
    public boolean slotEdge;
    public boolean dividers;
    public String floatMapPkg;
    public int floatMapDx;
    public int floatMapDy;
    public boolean floatMapFocusHide;
    /**
     * Percent factors that toJson multiplies in pairs; fontBase 100 and fontUi 100 give a product
     * of 1.0 before the UI scale's extra factor of 1.1.
     */
    public int fontBase;
    public int fontUi;
    public int fontWidget;
    public int fontLyric;
    public String digitFont;
    public String uiFace;
    public int speedWarn;
    public String speedStyle;
    public boolean bootAutoStart;
    public boolean ballOn;
    public boolean ballAlways;
    public int ballSize;
    public int ballAlpha;
    public boolean ballSnap;
    public boolean ballLock;
    public LaunchAction ballTap;
    public LaunchAction ballLong;
    public boolean leafLock;
    public LaunchAction leafLong;
    public LaunchAction homeKey;
    /**
     * Tasks and key bindings add their pkg to usedApps only when their hasApp reports one.
     */
    public final ArrayList<Rule> tasks;
    public final ArrayList<KeyBinding> keyMaps;
    public int perfTier;
    public int uiDpi;
    /**
     * Final and assigned only in the constructor, so it is always true.
     */
    public final boolean swipePages;
    /** Settings that their own pages write: the menu's extra option, a switched-off feature, the quick bar's
     *  background image, the picked panel style and the apps beside the dock. */
    public boolean menuOptionEnabled, featureOff;
    /**
     * The constructor leaves these alone, so they start as false and null, and toJson writes none
     * of these six fields.
     */
    public String quickBg, selectedStyle, dockLeft, dockRight;

    /**
     * Every default is set here; the initial layout ids are the "main_side" presets of both
     * orientations, and the slots are filled last, after their arrays exist.
     */
    public LayoutConfig() {
        quickIcon = 0;
        quickBars = new LinkedHashMap<>();
        layoutId = "main_side";
        // Builds the default trees straight from each preset's stored range rather than through
        // buildTree, so thumbs and the bottom and flip flags do not shape the first trees.
        landscapeLayout = LayoutPresets.findPresetForOrientation("main_side", false).range.buildLayout();
        portraitLayoutId = "p_main_side";
        portraitLayout = LayoutPresets.findPresetForOrientation("p_main_side", true).range.buildLayout();
        portraitFollow = true;
        presetTrees = new LinkedHashMap<>();
        portraitPresetTrees = new LinkedHashMap<>();
        // Sixty-four slots; toJson always writes the first six and writes the rest only up to the
        // last used or locked one.
        slots = new WidgetSpec[64];
        locked = new boolean[64];
        activeMode = "";
        dockApps = new ArrayList<>();
        dockCount = 6;
        dockMode = "window";
        homeApps = new LinkedHashMap<>();
        fullApps = new LinkedHashSet<>();
        keepAlive = 1;
        thumbs = 3;
        bottomDock = true;
        landBottom = false;
        flip = false;
        landFlip = false;
        live = 0;
        folders = new ArrayList<>();
        appDpi = new LinkedHashMap<>();
        windowDpi = 0;
        windowSequential = false;
        bootFixed = false;
        bootApps = new LinkedHashMap<>();
        slopScale = 1.0F;
        theme = "auto";
        amapDayNight = false;
        wakeWord = false;
        speakOn = true;
        word = "你好野菜";
        navMap = "";
        sensitivity = 2;
        volume = 150;
        anywhere = false;
        replyOn = true;
        followOn = false;
        rate = 120;
        engine = "";
        tone = "";
        pitch = 100;
        cloud = 0;
        fatigue = true;
        petBg = "soft";
        petClock = true;
        aiMark = true;
        petFloat = false;
        floatId = "leaf";
        floatSize = 140;
        petOutfit = true;
        birthday = "";
        petCar = "";
        petLyrics = false;
        accent = 0;
        islandTop = 44;
        islandMaxWidth = 460;
        islandFont = 14;
        islandInk = "ink";
        islandBg = "black";
        islandAlpha = 100;
        islandEdge = "line";
        islandFixedWidth = 0;
        islandTwoLines = false;
        islandX = -1.0F;
        islandY = -1.0F;
        portraitIslandX = -1.0F;
        portraitIslandY = -1.0F;
        orientation = "auto";
        dockPosition = "left";
        portraitDockPosition = "bottom";
        dockSize = 72;
        gap = 8;
        statusBar = true;
        statusBarHeight = 42;
        statusSignal = true;
        statusNet = true;
        statusGps = true;
        statusWifi = true;
        statusBattery = true;
        statusLunar = false;
        statusWeather = false;
        statusClock = "auto";
        fullscreen = true;
        hideNav = true;
        islandMode = "tips";
        wallpaperDay = "builtin:6";
        wallpaperNight = "follow";
        wallpaperNightDim = 1;
        wallpaperDim = 20;
        wallMusicFit = "blur";
        wallMusicFallback = "builtin:6";
        carouselDayIds = new ArrayList<>();
        carouselNightIds = new ArrayList<>();
        carouselDayMin = 15;
        carouselNightMin = 15;
        dockTransparency = 60;
        dockFrost = false;
        dockClock = true;
        dockIcon = 60;
        dockNames = false;
        barTransparency = 60;
        dests = new ArrayList<>(Arrays.asList(new String[]{"家\t", "公司\t"}));
        destShow = 0;
        destFill = false;
        destCenter = false;
        layoutMode = "classic";
        anchors = new LinkedHashMap<>();
        positions = new LinkedHashMap<>();
        positionsPortrait = new LinkedHashMap<>();
        shows = new LinkedHashMap<>();
        scales = new LinkedHashMap<>();
        color = "auto";
        // A fully opaque ARGB color; widgetTint ORs in the alpha byte again in any case.
        customColor = 0xFFE9C46A;
        tints = new LinkedHashMap<>();
        leafCorner = -1;
        backing = "auto";
        dim = 0;
        onStart = false;
        lyricW = 0.0F;
        lyricH = 0.0F;
        lyricWPort = 0.0F;
        lyricHPort = 0.0F;
        lyricLook = new LyricStyle();
        immerseLook = new LyricStyle();
        widgetLyricLook = new LyricStyle();
        immersePct = 100;
        immerseAlign = "auto";
        gardenBg = "";
        immerseBg = "cover";
        immersePos = new LinkedHashMap<>();
        immersePosPort = new LinkedHashMap<>();
        immerseHidden = new LinkedHashSet<>();
        weatherMode = "auto";
        lyricOffsetMs = 0;
        lyricModes = new LinkedHashMap<>();
        lyricOnline = true;
        widgetLyricLines = 0;
        gardenLyricLines = 0;
        coverSpin = true;
        mediaCoverPct = 100;
        widgetInk = 0;
        lyricCenter = false;
        musicApp = "";
        clockLunar = false;
        autoTime = true;
        keepScreenOn = false;
        releaseOnLock = true;
        slotEdge = true;
        dividers = true;
        floatMapPkg = "";
        floatMapDx = 0;
        floatMapDy = 0;
        floatMapFocusHide = true;
        fontBase = 100;
        fontUi = 100;
        fontWidget = 100;
        fontLyric = 100;
        digitFont = "round";
        uiFace = "";
        speedWarn = 0;
        speedStyle = "bar";
        bootAutoStart = false;
        ballOn = false;
        ballAlways = false;
        ballSize = 44;
        ballAlpha = 50;
        ballSnap = false;
        ballLock = false;
        ballTap = new LaunchAction("home");
        ballLong = new LaunchAction("none");
        leafLock = false;
        leafLong = new LaunchAction(ActionCatalog.LEAF_LONG_DEFAULT.key);
        homeKey = new LaunchAction(ActionCatalog.HOME_KEY_DEFAULT.key);
        tasks = new ArrayList<>();
        keyMaps = new ArrayList<>();
        perfTier = 0;
        uiDpi = 0;
        swipePages = true;
        // A fresh WidgetSpec per slot means usedApps, toJson and removeFromOtherSlots can call
        // methods on every slot without checking for null.
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new WidgetSpec();
        }
    }

    /**
     * Rounds each value to four decimals through an int: 0.123456 becomes round(1234.56) = 1235,
     * written as 0.1235. Arrays with fewer than three values write fewer numbers.
     */
    public static JSONObject rectsToJson(LinkedHashMap<String, float[]> m) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, float[]> e : m.entrySet()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < 3 && i < e.getValue().length; i++)
                a.put(Math.round(e.getValue()[i] * 10000f) / 10000.0);
            o.put(e.getKey(), a);
        }
        return o;
    }

    /**
     * Exactly the seven keys that builtinFolderLabel gives their own labels; null returns false
     * because equals is called on the literals.
     */
    public static boolean isBuiltinAction(String key) {
        return "@swap".equals(key)
                || "@single".equals(key)
                || "@settings".equals(key)
                || "@apps".equals(key)
                || "@syshome".equals(key)
                || "@recipes".equals(key)
                || "@voice".equals(key);
    }

    public static boolean isAction(String app) {
        return app != null && app.startsWith("@");
    }

    public static boolean isKnownAction(String app) {
        if (app == null || !app.startsWith("@")) return false;
        for (String[] group : ACTION_GROUPS)
            for (int i = 1; i < group.length; i++)
                if (group[i].equals(app)) return true;
        return false;
    }

    /**
     * True only for exactly four chars that are all in the Han script; a character outside the BMP
     * takes two chars, and its surrogates are not Han, so such names fail.
     */
    public static boolean isHanName(String n) {
        if (n == null || n.length() != 4) return false;
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN)
                return false;
        }
        return true;
    }

    /**
     * Returns v unchanged only when it is in allowed; pickInt(7, 8, SIZES_D) gives 7, while
     * pickInt(9, 8, SIZES_D) gives the fallback 8.
     */
    public static int pickInt(int v, int fallback, int[] allowed) {
        for (int a : allowed) if (a == v) return v;
        return fallback;
    }

    /**
     * A null v never matches because a.equals(null) is false, so it gets the fallback; the entries
     * of allowed must not be null.
     */
    public static String pickString(String v, String fallback, String[] allowed) {
        for (String a : allowed) if (a.equals(v)) return v;
        return fallback;
    }

    /**
     * Writes only the first two floats of each value, rounded to four decimals in the same way as
     * rectsToJson.
     */
    public static JSONObject pointsToJson(LinkedHashMap<String, float[]> m) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, float[]> e : m.entrySet()) {
            JSONArray a = new JSONArray();
            a.put(Math.round(e.getValue()[0] * 10000f) / 10000.0);
            a.put(Math.round(e.getValue()[1] * 10000f) / 10000.0);
            o.put(e.getKey(), a);
        }
        return o;
    }

    // Default anchor of a widget kind for the given garden layout mode.
    public static int defaultAnchor(String mode, String kind) {
        // mode must not be null because it is dereferenced, and any mode other than "center" and
        // "column" takes the last branch. For example "center" with "lyric" gives 7, "column" with
        // "date" gives 2 and "classic" with "clock" gives 0.
        boolean timeKind = "clock".equals(kind) || "date".equals(kind);
        boolean mediaKind = "lyric".equals(kind) || "song".equals(kind) || "media".equals(kind);
        if (mode.equals("center")) {
            if ("nav".equals(kind)) return 1;
            if ("speed".equals(kind)) return 3;
            if ("dest".equals(kind)) return 8;
            return mediaKind ? 7 : 4;
        }
        if (mode.equals("column")) {
            if ("dest".equals(kind)) return 8;
            return timeKind ? 2 : mediaKind ? 8 : 5;
        }
        if ("speed".equals(kind)) return 3;
        if ("dest".equals(kind)) return 8;
        return timeKind ? 0 : mediaKind ? 7 : 2;
    }

    /**
     * Builtin keys are answered by builtinFolderLabel first; a null key becomes "" so the string
     * switch does not throw and falls to the generic label.
     */
    public static String actionLabel(String key) {
        if (isBuiltinAction(key)) return builtinFolderLabel(key);
        if (key == null) key = "";
        switch (key) {
            case "@syshome":
                return "返回系统桌面";
            case "@garden":
                return "菜园";
            case "@bt":
                return "蓝牙";
            case "@bright+":
                return "亮度 +";
            case "@bright-":
                // Uses the Unicode minus sign rather than a hyphen, as does the volume-down label.
                return "亮度 \u2212";
            case "@rotate":
                return "自动旋转";
            case "@dark":
                return "深色模式";
            case "@next":
                return "下一首";
            case "@play":
                return "播放 / 暂停";
            case "@prev":
                return "上一首";
            case "@vol+":
                return "音量 +";
            case "@vol-":
                return "音量 \u2212";
            case "@wifi":
                return "Wi-Fi";
            case "@clean":
                return "一键清理";
            default:
                return "功能";
        }
    }

    /**
     * Skips null, empty and already present keys, so the order of first appearance is kept; the
     * contains check makes it linear per call.
     */
    public static void addUnique(ArrayList out, String key) {
        if (key != null && !key.isEmpty() && !out.contains(key)) out.add(key);
    }

    /**
     * A missing version counts as 1, so versions 1 and 2 pass and 3 or above throws; toJson itself
     * writes version 2.
     */
    public static void checkVersion(JSONObject o) throws JSONException {
        if (o.optInt("version", 1) > 2)
            throw new JSONException("这份存档来自更新的野菜桌面，先到「关于桌面 → 检查更新」升级再用");
    }

    /**
     * Examples: clampTo(150, 0, 100) gives 100 and clampTo(-5, 0, 100) gives 0.
     */
    public static int clampTo(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    /**
     * Null becomes "", the ends are trimmed, each whitespace run becomes one space and the result
     * is cut to 12 chars, so "  my   apps " becomes "my apps".
     */
    public static String normalizeTitle(String title) {
        String v = title == null ? "" : title.trim().replaceAll("\\s+", " ");
        return v.length() > 12 ? v.substring(0, 12) : v;
    }

    /**
     * Every value must be non-null, since toJson is called on it without a check.
     */
    public static JSONObject treeMapToJson(LinkedHashMap<String, SplitNode> m) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, SplitNode> e : m.entrySet()) {
            o.put(e.getKey(), e.getValue().toJson());
        }
        return o;
    }

    /**
     * Any key outside the seven builtins, null included, gets the generic folder label.
     */
    public static String builtinFolderLabel(String key) {
        if ("@swap".equals(key)) return "双画互换";
        if ("@single".equals(key)) return "单画";
        if ("@settings".equals(key)) return "野菜设置";
        if ("@apps".equals(key)) return "全部应用";
        if ("@syshome".equals(key)) return "返回系统桌面";
        if ("@recipes".equals(key)) return "切换布局";
        if ("@voice".equals(key)) return "语音";
        return "文件夹";
    }

    /**
     * Names a canvas by its slot count in the simple tree: 0 or 1 slots give "focus", 2 "halves",
     * 3 "thirds" and 4 or more "quad".
     */
    public static String layoutIdOf(CanvasLayout c) {
        int n = c.buildSimpleTree().slotList().size();
        return n <= 1 ? "focus" : n == 2 ? "halves" : n == 3 ? "thirds" : "quad";
    }

    public static String folderIdOf(String app) {
        return app != null && app.startsWith("@folder:") ? app.substring(8) : null;
    }

    // Whether the portrait layout is the one paired with the landscape layout.
    public static boolean isPortraitPaired(LayoutConfig config) {
        // With a landscape canvas, the portrait side counts as paired if it is a canvas too or
        // still the default "p_main_side". With a landscape preset and a portrait canvas it is
        // never paired; with two presets, the portrait id must be the default or the portrait name
        // of the landscape id.
        String portraitId = config.portraitLayoutId;
        if (config.isCanvasLayout(false)) {
            return config.isCanvasLayout(true) || "p_main_side".equals(portraitId);
        }
        if (config.isCanvasLayout(true)) return false;
        return "p_main_side".equals(portraitId)
                || portraitId != null && portraitId.equals(LayoutPresets.toPortraitName(config.layoutId));
    }

    /**
     * Accepts only "file:" followed by a bare name with no slash or backslash and a total length
     * of 6 to 119 chars, so "file:bg.jpg" passes and "file:/a/b.jpg" does not.
     */
    public static boolean isFileUri(String v) {
        return v != null && v.startsWith("file:") && v.length() > 5
                && v.length() < 120
                && !v.contains("/") && !v.contains("\\");
    }

    /**
     * The lyric kind always gets 0. A non-zero per-kind tint is made opaque by ORing in
     * 0xFF000000, so 0x336699 becomes 0xFF336699; otherwise customColor is used only when color is
     * "custom", and 0 is returned in every other case.
     */
    public final int widgetTint(String kind) {
        if ("lyric".equals(kind)) return 0;
        Integer tint = tints.get(kind);
        if (tint != null && tint.intValue() != 0) return tint.intValue() | 0xFF000000;
        return "custom".equals(color) ? customColor | 0xFF000000 : 0;
    }

    /**
     * Both conditions are needed: the id must be "canvas" and that orientation's canvas must
     * exist, so a stale id without a canvas object is treated as a preset.
     */
    public final boolean isCanvasLayout(boolean portrait) {
        return "canvas".equals(layoutKey(portrait)) && canvasOf(portrait) != null;
    }

    // A negative coordinate means the island has not been placed yet.
    public final boolean isIslandUnplaced(boolean portrait) {
        return (portrait ? portraitIslandX : islandX) < 0f || (portrait ? portraitIslandY : islandY) < 0f;
    }

    /**
     * For a canvas this builds a new tree on each call, so changes to the returned tree are not
     * stored back.
     */
    public final SplitNode currentTree(boolean portrait) {
        if (isCanvasLayout(portrait)) return canvasOf(portrait).buildSimpleTree();
        return portrait ? portraitLayout : landscapeLayout;
    }

    public final String layoutKey(boolean portrait) {
        return portrait ? portraitLayoutId : layoutId;
    }

    /**
     * Falls back from the canvas label to the preset's description, then to the preset's own
     * label, and finally to the custom-layout label when the id names no preset.
     */
    public final String layoutLabel(boolean portrait) {
        if (isCanvasLayout(portrait)) return "创造";
        SegmentInfo preset = LayoutPresets.findPreset(layoutKey(portrait));
        if (preset == null) return "自定义布局";
        String[] info = LayoutPresets.findPresetDescription(preset);
        if (info != null && info[1] != null) return info[1];
        return preset.label;
    }

    /**
     * Folder ids are "f" plus a number one above the highest numeric suffix found, so folders f1
     * and f4 lead to f5; keys whose suffix does not parse, an empty key included, are skipped
     * through the caught RuntimeException. The loop keeps bumping the number until no folder uses
     * that id, and the name is normalized and made unique before the folder is added.
     */
    public final ItemGroup createFolder(String name) {
        int max = 0;
        for (ItemGroup group : folders) {
            try {
                max = Math.max(max, Integer.parseInt(group.key.substring(1)));
            } catch (RuntimeException e) {
                // ids that are not numeric are skipped
            }
        }
        String id = "f" + (max + 1);
        while (findFolder(id) != null) {
            max++;
            id = "f" + (max + 1);
        }
        ItemGroup group = new ItemGroup(id, uniqueFolderName(normalizeTitle(name), null));
        folders.add(group);
        return group;
    }

    public final void pruneEmptyFolders() {
        for (Iterator<ItemGroup> it = folders.iterator(); it.hasNext(); ) {
            ItemGroup group = it.next();
            if (group.items.isEmpty()) {
                it.remove();
                removeFromDock(group.key);
            }
        }
    }

    /**
     * Always returns exactly n cells, padding with "". Without a stored bar it shows up to five
     * default apps in five cells and does not create the bar, unlike quickBarOf; a bar with
     * maxItems 4 holding ["a"] gives ["a", "", "", ""].
     */
    public final ArrayList quickCells(boolean portrait) {
        ItemQueue bar = quickBars.get(quickBarKey(portrait));
        List stored = bar != null ? bar.items : defaultQuickApps();
        int n = bar != null ? bar.maxItems : 5;
        ArrayList<String> cells = new ArrayList<>();
        for (int i = 0; i < n; i++) cells.add(i < stored.size() && stored.get(i) != null ? (String) stored.get(i) : "");
        return cells;
    }

    /**
     * The key is built by AppUtils.concat from a "p:" or "l:" prefix and the orientation's current
     * layout id, so the same id in the two orientations yields two different keys.
     */
    public final String quickBarKey(boolean portrait) {
        String key = layoutKey(portrait);
        return AppUtils.concat(new StringBuilder(), portrait ? "p:" : "l:", key);
    }

    /**
     * Only stage presets are rebuilt; the new tree comes from the current thumbs and flags, and
     * the old tree is passed with it to LayoutPresets.copyRowWeights before it is stored under the
     * same id.
     */
    public final void refreshLayout(boolean portrait) {
        String lid = layoutKey(portrait);
        if (!LayoutPresets.isStagePreset(lid)) return;
        SplitNode old = currentTree(portrait);
        SplitNode next = buildTree(LayoutPresets.findPreset(lid));
        LayoutPresets.copyRowWeights(old, next);
        setLayoutFields(portrait, lid, next);
    }

    // Every app referenced anywhere in the configuration, without duplicates.
    public final ArrayList usedApps() {
        // Collects apps in this order: main slots, standard-mode slots, dock cells, folder
        // contents, home and full-screen apps, per-app DPI keys, then tasks and key bindings. Dock
        // entries starting with "@", folder references included, are skipped as actions.
        ArrayList<String> out = new ArrayList<>();
        for (WidgetSpec slot : slots) {
            for (String app : (ArrayList<String>) slot.resolvedNames()) addUnique(out, app);
        }
        if (standardMode != null) {
            ArrayList<String> other = new ArrayList<>();
            for (WidgetSpec slot : standardMode.slots) {
                if (slot != null) {
                    for (String app : (ArrayList<String>) slot.resolvedNames()) addUnique(other, app);
                }
            }
            for (String app : other) addUnique(out, app);
        }
        for (String app : dockApps) {
            if (app != null && !app.isEmpty() && !isAction(app)) addUnique(out, app);
        }
        for (ItemGroup group : folders) {
            for (String app : (ArrayList<String>) group.items) addUnique(out, app);
        }
        for (String app : homeApps.keySet()) addUnique(out, app);
        for (String app : fullApps) addUnique(out, app);
        for (String app : (Set<String>) appDpi.keySet()) addUnique(out, app);
        for (Rule task : tasks) {
            if (task.hasApp()) addUnique(out, task.pkg);
        }
        for (KeyBinding mapping : keyMaps) {
            if (mapping.hasApp()) addUnique(out, mapping.pkg);
        }
        return out;
    }

    /**
     * Nothing is saved for a canvas or a null id; a preset's current tree is stored as its copy()
     * under its id, replacing any earlier snapshot for that id.
     */
    public final void snapshotLayout(boolean portrait) {
        String key = layoutKey(portrait);
        if (key == null || isCanvasLayout(portrait) || "canvas".equals(key)) return;
        SplitNode t = portrait ? portraitLayout : landscapeLayout;
        if (t != null) (portrait ? portraitPresetTrees : presetTrees).put(key, t.copy());
    }

    // Reuses the saved tree of a preset when it still has the same shape and slots.
    public final SplitNode reuseTree(boolean portrait, String key, SplitNode fallback) {
        // The saved tree is used only when it has the same shape as fallback and, after sorting,
        // the same slot list; otherwise fallback is returned. Slot entries must be Comparable for
        // the sort. A match returns a copy that takes its base weights from fallback.
        SplitNode saved = (portrait ? portraitPresetTrees : presetTrees).get(key);
        if (saved == null) return fallback;
        boolean same;
        if (fallback != null && SplitNode.sameShape(saved, fallback)) {
            ArrayList savedSlots = saved.slotList();
            ArrayList fallbackSlots = fallback.slotList();
            Collections.sort(savedSlots);
            Collections.sort(fallbackSlots);
            same = savedSlots.equals(fallbackSlots);
        } else {
            same = false;
        }
        if (!same) return fallback;
        SplitNode t = saved.copy();
        t.copyBaseWeights(fallback);
        return t;
    }

    /**
     * Blanks matching cells instead of removing them, so the other apps keep their dock positions;
     * app must not be null.
     */
    public final void clearTaskApp(String app) {
        for (int i = 0; i < dockApps.size(); i++)
            if (app.equals(dockApps.get(i)))
                dockApps.set(i, "");
    }

    /**
     * A folder left empty by the removal is dropped, and so are its dock references.
     */
    public final void removeAppFromFolders(String app) {
        for (ItemGroup group : folders) group.items.remove(app);
        pruneEmptyFolders();
    }

    /**
     * Takes visible dock cells in order, skipping empty cells, folder references and unknown
     * actions, and stops at five entries.
     */
    public final ArrayList defaultQuickApps() {
        ArrayList<String> out = new ArrayList<>();
        for (String v : (ArrayList<String>) visibleDockApps()) {
            if (v == null || v.isEmpty() || folderIdOf(v) != null) continue;
            if (isAction(v) && !isKnownAction(v)) continue;
            out.add(v);
            if (out.size() >= 5) break;
        }
        return out;
    }

    /**
     * Only the first dockCount cells are searched; nothing happens when the app is already visible
     * there or when no visible cell is empty.
     */
    public final void addToFirstEmpty(String app) {
        ArrayList dock = visibleDockApps();
        if (dock.contains(app)) return;
        for (int i = 0; i < dock.size(); i++)
            if (((String) dock.get(i)).isEmpty()) {
                setDockApp(app, i);
                return;
            }
    }

    // where: -2 opens full screen, a value of zero or more is a home slot, anything else clears.
    public final void setHomeSlot(String pkg, int where) {
        // Removing from both collections first keeps a package in at most one of them, and a new
        // slot replaces the old one.
        homeApps.remove(pkg);
        fullApps.remove(pkg);
        if (where == -2) fullApps.add(pkg);
        else if (where >= 0) homeApps.put(pkg, where);
    }

    /**
     * Does nothing for an unknown folder or for a null, empty or action entry; the app is taken
     * out of every other folder first, so it ends up in exactly one folder, and folders left empty
     * are pruned.
     */
    public final void moveAppToFolder(String folderId, String app) {
        ItemGroup target = findFolder(folderId);
        if (target == null || app == null || app.isEmpty() || isAction(app)) return;
        for (ItemGroup group : folders) {
            if (group != target) group.items.remove(app);
        }
        if (!target.items.contains(app)) target.items.add(app);
        pruneEmptyFolders();
    }

    /**
     * The base copy is taken only when a different canvas object is applied, and it must happen
     * before the fields are overwritten because canvasOf still returns the previous canvas at that
     * point.
     */
    public final void applyCanvas(CanvasLayout canvas, boolean portrait) {
        if (canvas != canvasOf(portrait))
            if (portrait) portraitCanvasBase = canvas.copy();
            else landscapeCanvasBase = canvas.copy();
        if (portrait) {
            portraitCanvas = canvas;
            portraitLayoutId = "canvas";
            portraitLayout = canvas.buildSimpleTree();
        } else {
            landscapeCanvas = canvas;
            layoutId = "canvas";
            landscapeLayout = canvas.buildSimpleTree();
        }
    }

    // -2: full screen, -1: not placed, otherwise the home slot.
    public final int homeSlotOf(String pkg) {
        // Full screen wins over a home slot, because fullApps is checked first.
        if (fullApps.contains(pkg)) return -2;
        Integer slot = homeApps.get(pkg);
        return slot == null ? -1 : slot.intValue();
    }

    /**
     * Grows the list with "" up to index i and blanks the app's other cells: with ["a", "b"],
     * setDockApp("a", 3) gives ["", "b", "", "a"]. A null app becomes "", which simply empties
     * cell i.
     */
    public final void setDockApp(String app, int i) {
        if (app == null) app = "";
        while (dockApps.size() <= i) dockApps.add("");
        if (!app.isEmpty()) for (int j = 0; j < dockApps.size(); j++)
            if (j != i && app.equals(dockApps.get(j))) dockApps.set(j, "");
        dockApps.set(i, app);
    }

    /**
     * The orientation comes from a "p_" prefix on the preset name. Enabled presets are generated
     * from thumbs, the orientation's flags and whether count is at least zero; the others are
     * built from the preset's stored range.
     */
    public final SplitNode buildTree(SegmentInfo layout) {
        boolean portrait = layout.name.startsWith("p_");
        int thumbs = this.thumbs;
        boolean bottom = bottomFlag(portrait);
        boolean flipped = portrait ? flip : landFlip;
        return layout.enabled
                ? LayoutPresets.buildLayoutTree(thumbs, layout.count >= 0, layout.name.startsWith("p_"), bottom, flipped)
                : layout.range.buildLayout();
    }

    public final void setLayoutFields(boolean portrait, String key, SplitNode tree) {
        if (portrait) {
            portraitLayoutId = key;
            portraitLayout = tree;
        } else {
            layoutId = key;
            landscapeLayout = tree;
        }
    }

    public final CanvasLayout canvasOf(boolean portrait) {
        return portrait ? portraitCanvas : landscapeCanvas;
    }

    /**
     * Same steps as setDockApp, applied to the orientation's quick bar, which quickBarOf creates
     * if it is missing; the bar's maxItems does not limit i.
     */
    public final void setQuickApp(boolean portrait, int i, String app) {
        ItemQueue bar = quickBarOf(portrait);
        if (app == null) app = "";
        while (bar.items.size() <= i) bar.items.add("");
        if (!app.isEmpty()) for (int j = 0; j < bar.items.size(); j++)
            if (j != i && app.equals(bar.items.get(j))) bar.items.set(j, "");
        bar.items.set(i, app);
    }

    /**
     * The parameter flip hides the field, hence this.flip; refreshLayout then rebuilds the tree
     * when the current id is a stage preset.
     */
    public final void setCanvasFlags(boolean portrait, boolean bottom, boolean flip) {
        if (portrait) {
            bottomDock = bottom;
            this.flip = flip;
        } else {
            landBottom = bottom;
            landFlip = flip;
        }
        refreshLayout(portrait);
    }

    public final boolean bottomFlag(boolean portrait) {
        return portrait ? bottomDock : landBottom;
    }

    // Carries the layout of one orientation over to the other one.
    public final boolean switchLayout(boolean portrait) {
        // Returns true only when the other orientation's layout actually changed.
        if (!portraitFollow) return false;
        boolean targetPortrait = !portrait;
        if (isCanvasLayout(portrait)) {
            CanvasLayout linked = canvasOf(targetPortrait);
            boolean auto = portrait ? canvasAuto : portraitCanvasAuto;
            // A non-empty canvas on the other side that was not generated automatically is kept as
            // the user made it: the call applies it if that side is not on a canvas yet, and
            // otherwise changes nothing.
            if (linked != null && !linked.boxes.isEmpty() && !auto) return
                    isCanvasLayout(targetPortrait) ? false : applyExistingCanvas(linked, targetPortrait);
            // Otherwise the boxes are copied one by one into a new canvas on the same grid, so the
            // two orientations do not share Box objects.
            CanvasLayout source = canvasOf(portrait);
            CanvasLayout copy = new CanvasLayout(source.cols, source.rows);
            for (Box box : (ArrayList<Box>) source.boxes)
                copy.boxes.add(new Box(box.id, box.x, box.y, box.width, box.height));
            copy.mainSlot = source.mainSlot;
            // An identical canvas already in place needs no change and returns false, which also
            // leaves the auto flag alone.
            if (isCanvasLayout(targetPortrait) && linked != null && linked.getKey()
                    .equals(copy.getKey())) return false;
            return applyGeneratedCanvas(copy, targetPortrait, portrait);
        }
        // Preset ids map through the alias table going to landscape or through toPortraitName
        // going to portrait; a null target or the id already in use gives false.
        String source = layoutKey(portrait);
        String target = portrait ? landscapeLayoutIdOf(source) : LayoutPresets.toPortraitName(source);
        return target != null && !target.equals(layoutKey(targetPortrait)) && applyPresetLayout(target, targetPortrait);
    }

    /**
     * The target's current tree is saved first, so it can be brought back when that preset is
     * chosen again.
     */
    private boolean applyExistingCanvas(CanvasLayout canvas, boolean targetPortrait) {
        snapshotLayout(targetPortrait);
        applyCanvas(canvas, targetPortrait);
        return true;
    }

    private boolean applyGeneratedCanvas(CanvasLayout canvas, boolean targetPortrait, boolean portrait) {
        // A canvas being replaced is not snapshotted, since snapshotLayout ignores canvases
        // anyway.
        if (!isCanvasLayout(targetPortrait)) snapshotLayout(targetPortrait);
        applyCanvas(canvas, targetPortrait);
        if (portrait) canvasAuto = true;
        else portraitCanvasAuto = true;
        return true;
    }

    /**
     * The snapshot must run before setLayoutFields, while layoutKey still returns the old id, so
     * the old tree is saved under its own id; reuseTree then restores a saved tree of the new
     * target if it still fits.
     */
    private boolean applyPresetLayout(String target, boolean targetPortrait) {
        SegmentInfo preset = LayoutPresets.findPreset(target);
        if (preset == null) return false;
        SplitNode nextTree = buildTree(preset);
        snapshotLayout(targetPortrait);
        setLayoutFields(targetPortrait, target, reuseTree(targetPortrait, target, nextTree));
        return true;
    }

    /**
     * Each pair holds a landscape id at index 0 and a portrait id at index 1; null when no pair
     * matches.
     */
    private static String landscapeLayoutIdOf(String portraitId) {
        for (String[] pair : LayoutPresets.portraitAliases)
            if (pair[1].equals(portraitId)) return pair[0];
        return null;
    }

    /**
     * Blanks the cells rather than removing them, so the other dock entries keep their positions.
     */
    public final void removeFromDock(String folderId) {
        String ref = AppUtils.concat("@folder:", folderId);
        for (int i = 0; i < dockApps.size(); i++) if (ref.equals(dockApps.get(i))) dockApps.set(i, "");
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // Version 2 is the highest that checkVersion accepts.
        o.put("app", "cn.elrerex.launcher");
        o.put("version", 2);

        // For a canvas the written id and tree are derived from the canvas, so a reader that
        // ignores canvases still gets a usable split tree; the canvasOn flags mark which side
        // really uses one.
        boolean landCanvas = isCanvasLayout(false);
        boolean portCanvas = isCanvasLayout(true);
        o.put("layoutId", landCanvas ? layoutIdOf(landscapeCanvas) : layoutId);
        o.put("layoutName", layoutLabel(false));
        o.put("layout", (landCanvas ? landscapeCanvas.buildSimpleTree() : landscapeLayout).toJson());
        o.put("portraitLayoutId", portCanvas ? layoutIdOf(portraitCanvas) : portraitLayoutId);
        o.put("portraitLayout", (portCanvas ? portraitCanvas.buildSimpleTree() : portraitLayout).toJson());
        if (landscapeCanvas != null) o.put("canvas", landscapeCanvas.toJson());
        if (portraitCanvas != null) o.put("portraitCanvas", portraitCanvas.toJson());
        // A base equal to its canvas carries nothing new, so it is left out.
        if (landscapeCanvas != null && landscapeCanvasBase != null && !landscapeCanvasBase.getKey()
                .equals(landscapeCanvas.getKey())) o.put("canvasBase", landscapeCanvasBase.toJson());
        if (portraitCanvas != null && portraitCanvasBase != null && !portraitCanvasBase.getKey()
                .equals(portraitCanvas.getKey())) o.put("portraitCanvasBase", portraitCanvasBase.toJson());
        if (landCanvas) o.put("canvasOn", true);
        if (portCanvas) o.put("portraitCanvasOn", true);
        o.put("portraitFollow", portraitFollow);
        if (canvasAuto) o.put("canvasAuto", true);
        if (portraitCanvasAuto) o.put("portraitCanvasAuto", true);
        if (!presetTrees.isEmpty()) o.put("presetTrees", treeMapToJson(presetTrees));
        if (!portraitPresetTrees.isEmpty()) o.put("portraitPresetTrees", treeMapToJson(portraitPresetTrees));

        // The first six slots are always written; later ones up to the last used or locked one.
        int count = 6;
        // Scans down from slot 63 and stops at the first used or locked slot: a locked slot 9
        // gives count 10, and nothing used past slot 5 keeps count at 6.
        for (int last = slots.length - 1; last >= 6; last--) {
            if (!slots[last].isEmptySpec() || locked[last]) {
                count = last + 1;
                break;
            }
        }
        JSONArray slotArray = new JSONArray();
        for (int i = 0; i < count; i++) {
            WidgetSpec spec = slots[i];
            JSONObject so = new JSONObject();
            // A spec is written as the first matching type, tested in the order package, widget,
            // bar; anything else becomes "empty".
            so.put("type", spec.isPackage() ? "app" : spec.isWidget() ? "widget" : spec.isBar() ? "bar" : "empty");
            if (spec.isPackage()) so.put("pkg", spec.pkg);
            if (spec.isWidget()) {
                so.put("widget", spec.widget);
                if (spec.fontSize > 0) so.put("fontRel", spec.fontSize);
            }
            if (spec.isBar()) {
                so.put("widgets", new JSONArray(spec.widgets));
                so.put("weights", new JSONArray(spec.weights));
                // The TreeMap keeps keys sorted, so fontsRel is written in key order.
                TreeMap fonts = spec.fonts;
                if (!fonts.isEmpty()) {
                    JSONObject fontsJson = new JSONObject();
                    for (Map.Entry entry : (Set<Map.Entry>) fonts.entrySet())
                        fontsJson.put((String) entry.getKey(), entry.getValue());
                    so.put("fontsRel", fontsJson);
                }
            }
            slotArray.put(so);
        }
        o.put("slots", slotArray);
        JSONArray lockedArray = new JSONArray();
        // All 64 indices are scanned, so a locked index is written even though count always
        // reaches it.
        for (int i = 0; i < locked.length; i++) if (locked[i]) lockedArray.put(i);
        o.put("locked", lockedArray);

        // The standard-mode snapshot is serialized by applying it to a fresh LayoutConfig with
        // default values, running toJson on that, and copying only the first 18 SHARED_KEYS that
        // the result contains; SHARED_KEYS needs at least 18 entries.
        if (!activeMode.isEmpty()) {
            JSONObject sm = new JSONObject();
            sm.put("active", activeMode);
            if (standardMode != null) {
                int thumbs = this.thumbs;
                LayoutConfig sub = new LayoutConfig();
                standardMode.applyTo(sub);
                // thumbs is carried over, so the stage trees built for the sub-config use
                // the same thumbnail count as this one.
                sub.thumbs = thumbs;
                JSONObject subJson = sub.toJson();
                JSONObject other = new JSONObject();
                String[] keys = StandardModeSnapshot.SHARED_KEYS;
                for (int i = 0; i < 18; i++) {
                    String key = keys[i];
                    if (subJson.has(key)) other.put(key, subJson.get(key));
                }
                sm.put("other", other);
            }
            o.put("stdModes", sm);
        }

        JSONObject dock = new JSONObject();
        dock.put("apps", new JSONArray(dockApps));
        dock.put("count", dockCount);
        dock.put("mode", dockMode);
        dock.put("home", new JSONObject(homeApps));
        dock.put("full", new JSONArray(fullApps));
        dock.put("keepAlive", keepAlive);
        o.put("dock", dock);

        JSONObject bars = new JSONObject();
        for (Map.Entry<String, ItemQueue> entry : quickBars.entrySet()) {
            JSONObject line = new JSONObject();
            line.put("count", entry.getValue().maxItems);
            line.put("cells", new JSONArray(entry.getValue().items));
            bars.put(entry.getKey(), line);
        }
        o.put("quickBars", bars);

        JSONObject sp = new JSONObject();
        sp.put("thumbs", thumbs);
        sp.put("bottom", bottomDock);
        sp.put("landBottom", landBottom);
        sp.put("flip", flip);
        sp.put("landFlip", landFlip);
        sp.put("live", live);
        o.put("stage", sp);

        JSONArray grps = new JSONArray();
        for (ItemGroup group : folders) {
            JSONObject go = new JSONObject();
            go.put("id", group.key);
            go.put("name", group.title);
            go.put("apps", new JSONArray(group.items));
            grps.put(go);
        }
        JSONObject grp = new JSONObject();
        grp.put("folders", grps);
        o.put("drawer", grp);

        o.put("appDpi", new JSONObject(appDpi));
        o.put("windowDpi", windowDpi);
        o.put("windowSequential", windowSequential);
        o.put("bootFixed", bootFixed);
        JSONObject bootObj = new JSONObject();
        for (Map.Entry e : (Set<Map.Entry>) bootApps.entrySet())
            bootObj.put(String.valueOf(e.getKey()), e.getValue());
        o.put("bootApps", bootObj);

        JSONObject tune = new JSONObject();
        tune.put("slopScale", slopScale);
        o.put("touch", tune);

        JSONObject ap = new JSONObject();
        ap.put("theme", theme);
        ap.put("amapDayNight", amapDayNight);
        ap.put("accent", accent);
        ap.put("islandTop", islandTop);
        ap.put("islandMaxWidth", islandMaxWidth);
        ap.put("islandFont", islandFont);
        ap.put("islandInk", islandInk);
        ap.put("islandBg", islandBg);
        ap.put("islandAlpha", islandAlpha);
        ap.put("islandEdge", islandEdge);
        ap.put("islandFixedWidth", islandFixedWidth);
        ap.put("islandTwoLines", islandTwoLines);
        ap.put("islandX", islandX);
        ap.put("islandY", islandY);
        ap.put("portraitIslandX", portraitIslandX);
        ap.put("portraitIslandY", portraitIslandY);
        ap.put("orientation", orientation);
        ap.put("dockPosition", dockPosition);
        ap.put("portraitDockPosition", portraitDockPosition);
        ap.put("dockSize", dockSize);
        ap.put("gap", gap);
        ap.put("statusBar", statusBar);
        ap.put("statusBarHeight", statusBarHeight);
        ap.put("statusSignal", statusSignal);
        ap.put("statusNet", statusNet);
        ap.put("statusGps", statusGps);
        ap.put("statusWifi", statusWifi);
        ap.put("statusBattery", statusBattery);
        ap.put("statusLunar", statusLunar);
        ap.put("statusWeather", statusWeather);
        ap.put("statusClock", statusClock);
        ap.put("fullscreen", fullscreen);
        ap.put("hideNav", hideNav);
        ap.put("islandMode", islandMode);
        ap.put("wallpaperDay", wallpaperDay);
        ap.put("wallpaperNight", wallpaperNight);
        // Always written as 1, whatever the night wallpaper is.
        ap.put("wallNightV", 1);
        ap.put("wallpaperNightDim", wallpaperNightDim);
        ap.put("wallpaperDim", wallpaperDim);
        ap.put("wallMusicFit", wallMusicFit);
        ap.put("wallMusicFallback", wallMusicFallback);
        JSONObject car = new JSONObject();
        JSONObject day = new JSONObject();
        day.put("ids", new JSONArray(carouselDayIds));
        day.put("min", carouselDayMin);
        day.put("shuffle", carouselShuffleDay);
        car.put("day", day);
        JSONObject night = new JSONObject();
        night.put("ids", new JSONArray(carouselNightIds));
        night.put("min", carouselNightMin);
        night.put("shuffle", carouselShuffleNight);
        car.put("night", night);
        ap.put("carousel", car);
        ap.put("dockTransparency", dockTransparency);
        ap.put("dockFrost", dockFrost);
        ap.put("dockClock", dockClock);
        ap.put("dockIcon", dockIcon);
        ap.put("dockNames", dockNames);
        ap.put("barTransparency", barTransparency);
        ap.put("dests", new JSONArray(dests));
        ap.put("destShow", destShow);
        ap.put("destFill", destFill);
        ap.put("destCenter", destCenter);
        ap.put("quickIcon", quickIcon);
        ap.put("widgetInk", widgetInk);
        o.put("appearance", ap);

        JSONObject gboy = new JSONObject();
        gboy.put("layout", layoutMode);
        gboy.put("anchors", new JSONObject(anchors));
        gboy.put("pos", pointsToJson(positions));
        gboy.put("posPort", pointsToJson(positionsPortrait));
        gboy.put("show", new JSONObject(shows));
        gboy.put("scale", new JSONObject(scales));
        // A missing clock scale counts as 100, and the scale is clamped to 50 to 200 before the
        // size code is chosen: 100 gives "l", 70 gives "m" and 40 gives "s".
        Integer clockScale = scales.get("clock");
        int cw = clockScale == null ? 100 : Math.max(50, Math.min(200, clockScale.intValue()));
        gboy.put("clockSize", cw >= 88 ? "l" : cw >= 66 ? "m" : "s");
        gboy.put("color", color);
        gboy.put("customColor", customColor);
        gboy.put("tint", new JSONObject(tints));
        gboy.put("leafCorner", leafCorner);
        gboy.put("backing", backing);
        gboy.put("dim", dim);
        gboy.put("onStart", onStart);
        // Each orientation's lyric size is written only when both of its values are positive,
        // rounded to four decimals.
        if (hasLyricSizeFor(false)) {
            gboy.put("lyricW", Math.round(lyricW * 10000f) / 10000.0);
            gboy.put("lyricH", Math.round(lyricH * 10000f) / 10000.0);
        }
        if (hasLyricSizeFor(true)) {
            gboy.put("lyricWPort", Math.round(lyricWPort * 10000f) / 10000.0);
            gboy.put("lyricHPort", Math.round(lyricHPort * 10000f) / 10000.0);
        }
        gboy.put("look", lyricLook.toJson());
        gboy.put("immerseLook", immerseLook.toJson());
        gboy.put("lyricStyle", lyricLook.toPreset());
        gboy.put("immerseStyle", immerseLook.toPreset());
        gboy.put("immersePct", immersePct);
        gboy.put("immerseAlign", immerseAlign);
        // These fields are written only when they differ from the constructor defaults, so
        // defaults never reach the JSON.
        if (!gardenBg.isEmpty()) gboy.put("bg", gardenBg);
        if (!"cover".equals(immerseBg)) gboy.put("immerseBg", immerseBg);
        if (!immersePos.isEmpty()) gboy.put("immersePos", rectsToJson(immersePos));
        if (!immersePosPort.isEmpty()) gboy.put("immersePosPort", rectsToJson(immersePosPort));
        if (!immerseHidden.isEmpty()) gboy.put("immerseHidden", new JSONArray(immerseHidden));
        gboy.put("lyricLines", gardenLyricLines);
        o.put("garden", gboy);

        JSONObject vc = new JSONObject();
        vc.put("wake", wakeWord);
        vc.put("speak", speakOn);
        vc.put("word", word);
        // Null strings are written as "" so the section always carries these keys.
        vc.put("map", navMap == null ? "" : navMap);
        vc.put("sens5", sensitivity);
        // Older three-step sensitivity derived from the five-step one.
        vc.put("sens", sensitivity <= 1 ? 0 : sensitivity == 2 ? 1 : 2);
        // Examples of the older value: a sensitivity of 0 or 1 gives 0, 2 gives 1, and 4 gives 2.
        vc.put("vol", volume);
        vc.put("anywhere", anywhere);
        vc.put("reply", replyOn);
        vc.put("follow", followOn);
        vc.put("rate", rate);
        vc.put("engine", engine == null ? "" : engine);
        vc.put("tone", tone == null ? "" : tone);
        vc.put("pitch", pitch);
        vc.put("cloud", cloud);
        o.put("voice", vc);

        JSONObject pet = new JSONObject();
        pet.put("fatigue", fatigue);
        pet.put("bg", petBg == null ? "soft" : petBg);
        pet.put("clock", petClock);
        pet.put("aiMark", aiMark);
        pet.put("float", petFloat);
        pet.put("floatId", floatId == null ? "leaf" : floatId);
        pet.put("floatSize", floatSize);
        pet.put("outfit", petOutfit);
        pet.put("birthday", birthday == null ? "" : birthday);
        pet.put("car", petCar == null ? "" : petCar);
        pet.put("lyrics", petLyrics);
        o.put("pet", pet);

        JSONObject widgetsJson = new JSONObject();
        widgetsJson.put("weatherMode", weatherMode);
        if (weatherCityId != null) widgetsJson.put("weatherCityId", weatherCityId);
        if (weatherCityName != null) widgetsJson.put("weatherCityName", weatherCityName);
        widgetsJson.put("lyricOffsetMs", lyricOffsetMs);
        widgetsJson.put("lyricModes", new JSONObject(lyricModes));
        widgetsJson.put("lyricOnline", lyricOnline);
        widgetsJson.put("lyricLines", widgetLyricLines);
        widgetsJson.put("lyricCenter", lyricCenter);
        widgetsJson.put("coverSpin", coverSpin);
        widgetsJson.put("mediaCoverPct", mediaCoverPct);
        widgetsJson.put("lyricLook", widgetLyricLook.toJson());
        widgetsJson.put("musicApp", musicApp == null ? "" : musicApp);
        widgetsJson.put("clockLunar", clockLunar);
        // fontBase times fontLyric over 10000, clamped to 0.8 to 3 and written as a percent: 100
        // and 100 give 100, 150 and 150 give 225, and 60 and 100 give 80.
        widgetsJson.put("lyricScale", Math.round(Math.max(0.8f, Math.min(3f, fontBase * fontLyric / 10000f)) * 100f));
        o.put("widgets", widgetsJson);

        JSONObject sys = new JSONObject();
        sys.put("autoTime", autoTime);
        sys.put("keepScreenOn", keepScreenOn);
        sys.put("releaseOnLock", releaseOnLock);
        sys.put("slotEdge", slotEdge);
        sys.put("dividers", dividers);
        sys.put("floatMapPkg", floatMapPkg);
        sys.put("floatMapDx", floatMapDx);
        sys.put("floatMapFocusHide", floatMapFocusHide);
        sys.put("floatMapDy", floatMapDy);
        sys.put("perfTier", perfTier);
        sys.put("uiDpi", uiDpi);
        sys.put("swipePages", swipePages);
        JSONObject font = new JSONObject();
        font.put("base", fontBase);
        font.put("ui", fontUi);
        font.put("widget", fontWidget);
        font.put("lyric", fontLyric);
        sys.put("font", font);
        // The UI scale gets an extra factor of 1.1 before its 0.85 to 2.2 clamp, so 100 and 100
        // give 110; the widget scale uses 0.65 to 2.6 without that factor.
        sys.put("fontScale", Math.round(Math.max(0.85f, Math.min(2.2f, fontBase * fontUi / 10000f * 1.1f)) * 100f));
        sys.put("widgetFontScale", Math.round(Math.max(0.65f, Math.min(2.6f, fontBase * fontWidget / 10000f)) * 100f));
        sys.put("digitFont", digitFont);
        sys.put("uiFace", uiFace != null ? uiFace : "");
        sys.put("speedWarn", speedWarn);
        sys.put("speedStyle", speedStyle);
        sys.put("bootAutoStart", bootAutoStart);
        o.put("system", sys);

        JSONObject ball = new JSONObject();
        ball.put("on", ballOn);
        ball.put("always", ballAlways);
        ball.put("size", ballSize);
        ball.put("alpha", ballAlpha);
        ball.put("snap", ballSnap);
        ball.put("lock", ballLock);
        ball.put("tap", ballTap.toJson());
        ball.put("long", ballLong.toJson());
        JSONObject leaf = new JSONObject();
        leaf.put("lock", leafLock);
        leaf.put("long", leafLong.toJson());
        // The leaf and homeKey objects sit at the top level of the JSON, next to ball, and not
        // inside it.
        o.put("leaf", leaf);
        o.put("homeKey", homeKey.toJson());
        o.put("ball", ball);

        JSONArray tk = new JSONArray();
        for (Rule task : tasks) tk.put(task.toJson());
        o.put("tasks", tk);

        JSONArray km = new JSONArray();
        for (KeyBinding mapping : keyMaps) km.put(mapping.toJson());
        o.put("keyMaps", km);
        return o;
    }

    // Removes the app from every slot except the given one.
    public final void removeFromOtherSlots(String app, int keep) {
        // A slot holding the app as a package becomes a fresh empty spec, while other slots keep
        // their remaining content through removeWidget; the kept slot is never touched.
        for (int i = 0; i < slots.length; i++) {
            if (i != keep && slots[i].resolvedNames().contains(app)) {
                slots[i] = slots[i].isPackage() ? new WidgetSpec() : slots[i].removeWidget(app);
            }
        }
    }

    /**
     * Always exactly dockCount entries, with missing or null cells given as "": dockCount 6 with
     * four stored cells adds two empty strings.
     */
    public final ArrayList visibleDockApps() {
        ArrayList<String> all = new ArrayList<>();
        for (int i = 0; i < dockCount; i++) {
            String v = i < dockApps.size() ? dockApps.get(i) : null;
            all.add(v != null ? v : "");
        }
        return all;
    }

    /**
     * Adds " 2", " 3" and so on until no other folder has the title, so "Music" next to an
     * existing "Music" becomes "Music 2". An empty name gets the default folder title, current is
     * left out of the check so renaming a folder to its own name keeps it, and desired must not be
     * null.
     */
    public final String uniqueFolderName(String desired, ItemGroup current) {
        String base = desired;
        if (base.isEmpty()) base = "文件夹";
        String out = base;
        int n = 2;
        boolean dup;
        do {
            dup = false;
            for (ItemGroup group : folders)
                if (group != current && group.title.equals(out)) {
                    dup = true;
                    break;
                }
            if (dup) out = base + " " + n++;
        } while (dup);
        return out;
    }

    public final boolean isNoneDock(boolean portrait) {
        return "none".equals(dockAction(portrait));
    }

    public final String dockAction(boolean portrait) {
        return portrait ? portraitDockPosition : dockPosition;
    }

    /**
     * Unlike quickCells, this stores the missing bar, seeded with the default quick apps, so later
     * edits go to that stored bar.
     */
    public final ItemQueue quickBarOf(boolean portrait) {
        String key = quickBarKey(portrait);
        ItemQueue bar = quickBars.get(key);
        if (bar == null) {
            bar = new ItemQueue();
            bar.items.addAll(defaultQuickApps());
            quickBars.put(key, bar);
        }
        return bar;
    }

    public final ItemGroup findFolder(String id) {
        if (id == null) return null;
        for (ItemGroup group : folders)
            if (group.key.equals(id)) return group;
        return null;
    }

    /**
     * Returns the first folder holding the package; moveAppToFolder keeps an app in one folder
     * only.
     */
    public final ItemGroup folderContaining(String pkg) {
        for (ItemGroup group : folders)
            if (group.items.contains(pkg)) return group;
        return null;
    }

    /**
     * The mode alone is not enough; at least one orientation must also have stored positions.
     */
    public final boolean isCustomLayout() {
        return "custom".equals(layoutMode)
                && (!positions.isEmpty() || !positionsPortrait.isEmpty());
    }

    public final boolean hasLyricSize() {
        return hasLyricSizeFor(false) || hasLyricSizeFor(true);
    }

    public final boolean hasLyricSizeFor(boolean portrait) {
        return portrait ? (lyricWPort > 0f && lyricHPort > 0f) : (lyricW > 0f && lyricH > 0f);
    }

    /**
     * An explicit entry in shows wins; otherwise the kinds in FULL_ONLY_WIDGETS are off and every
     * other kind is on, so "speed" starts off and "clock" starts on.
     */
    public final boolean isWidgetOn(String id) {
        Boolean v = shows.get(id);
        return v != null ? v.booleanValue() : !FULL_ONLY_WIDGETS.contains(id);
    }

    // The same operations under the names that other classes call.
    public final CanvasLayout forOrientation(boolean landscape) { return canvasOf(!landscape); }
    /**
     * The same array object as ALIGN_MODES, so writing through either name changes both.
     */
    public static final String[] IMMERSE_ALIGN_KEYS = ALIGN_MODES;
}
