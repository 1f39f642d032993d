/*
 * Builds the settings screen in code: a header with a back button, a title and a search box, then
 * a page list (a side column on screens at least 720dp wide, otherwise a horizontal strip above),
 * a row of section tabs and a scrolling container for rows. Navigation ends in openSection, which
 * records the page and section and redraws the header, page list, tabs and rows. refreshList finds
 * the SettingsRowBuilder whose getOptions lists the section, calls onHide on one that leaves and
 * onShow on one newly shown, then onItemClick to build its rows. Detail text pages, search results
 * and the back button all work through shared fields (currentKey, currentTitle, detailTitle,
 * searchQuery). System picker and permission results resume a pick parked in ImagePicker's static
 * fields.
 */
package cn.elrerex.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.launcher.SearchTextWatcher;
import app.launcher.SettingsTask;
import app.settings.AboutSettingsPage;
import app.settings.AccountSection;
import app.settings.BackupPage;
import app.settings.ActivityContext;
import app.settings.DalroVoPage;
import app.settings.DockSettingsPage;
import app.settings.FontSettingsPage;
import app.settings.HelpPage;
import app.settings.ImagePicker;
import app.settings.KeymapTaskPage;
import app.settings.LyricStyleSection;
import app.settings.LyricsSettingsPage;
import app.settings.PetSettingsPanel;
import app.settings.SessionHelper;
import app.settings.SettingsHost;
import app.settings.SettingsRowBuilder;
import app.settings.SettingsUiBuilder;
import app.settings.SetupPage;
import app.settings.ToolsSettingsPage;
import app.settings.VoiceSettingsPage;
import app.settings.WallpaperPanel;
import app.ui.UiStyle;
import launcher.ui.AppPickerPanel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 野菜设置: pages down the side (KEYS), the sections of the open page as tabs (pageTable), and
 * the open section's rows, which the page object that lists it in getOptions() builds.
 */
public class SettingsActivity extends Activity implements SettingsHost, ActivityContext {
    /** Top-level pages, their labels, and the sections of each (the first opens with the page). */
    public static final String[] KEYS = {"account", "desktop", "look", "media", "pet", "keys", "tools", "about"};
    /**
     * PAGE_LABELS[i] and pageTable[i] belong to KEYS[i], so the three arrays must keep the same
     * length and order, because pageOf and pageIndex map between them by position.
     */
    public static final String[] PAGE_LABELS = {"账号", "桌面", "外观", "歌词与语音", "桌宠", "按键与任务", "车机工具", "关于"};
    public static final String[][] pageTable = {
            {"acct", "backup"},
            {"layout", "screen", "dock", "quickbar", "garden", "ball", "island", "widget", "weather", "window",
                    "touch", "floatmap"},
            {"theme", "wall", "font", "lyricstyle"},
            {"lyrics", "voice"},
            {"pet"},
            {"keymap", "tasks"},
            {"market", "perms", "system", "dalrovo"},
            {"about", "help"},
    };
    /**
     * sectionIds and SECTION_LABELS are parallel, and resolveLabel maps an id to its label by
     * position; a section with no entry here gets a null label, and refreshHeader then falls back
     * to the page object's getSubtitle.
     */
    public static final String[] sectionIds = {"acct", "backup", "layout", "screen", "dock", "quickbar", "garden",
            "ball", "island", "widget", "weather", "window", "touch", "floatmap", "theme", "wall", "font",
            "lyricstyle", "lyrics", "voice", "pet", "keymap", "tasks", "market", "perms", "system", "dalrovo",
            "about", "help"};
    public static final String[] SECTION_LABELS = {"账号", "存档", "布局", "屏幕方向", "Dock", "快捷图标", "菜园",
            "悬浮球", "灵动岛", "组件样式", "天气", "窗口", "触控", "悬浮地图", "外观", "壁纸", "字体",
            "歌词样式", "歌词", "语音", "桌宠", "按键映射", "自动任务", "车机工具", "权限", "系统", "开机动画",
            "关于", "使用帮助"};
    /** Pages laid out in two columns on a wide screen. */
    public static final String[] WIDE_PAGES = {"desktop", "look", "pet", "tools"};

    /**
     * Bound to the main looper, so every runTask, runLater and schedule post and every
     * accountWatcher redraw runs on the UI thread; onDestroy drops whatever is still queued.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Searched in list order by pageFor and getPage, so the first object whose getOptions holds a
     * section is the one that builds it.
     */
    public final ArrayList<SettingsRowBuilder> pages = new ArrayList<>();
    public SettingsUiBuilder uiBuilder;
    public SessionHelper sessionHelper;
    public AppPickerPanel pickerPanel;
    public AccountSection accountPanel;

    /**
     * container holds the rows or the detail text, and navList and tabRow hold buttons; each
     * refresh method empties its view and rebuilds it whole.
     */
    public LinearLayout rootView, navList, tabRow, container;
    public ScrollView scrollView;
    public TextView titleView, backButton;
    public EditText searchBox;
    /**
     * Empty means no search; onBackPressed and handleItem call isEmpty on it, so it must never be
     * null.
     */
    public String searchQuery = "";

    /** The open page (currentKey) and section (currentTitle). */
    public String currentKey, currentTitle;
    /**
     * Set once in onCreate; layoutMode changes only while wide, to 2 for WIDE_PAGES and 1 for
     * other pages.
     */
    public boolean wide;
    public int layoutMode = 1;
    /** Editing the other-orientation (portrait) layout of the desktop. */
    public boolean editingAlt;
    /** A page's on/off switch that the page reads back when it refreshes. */
    public boolean enabled;
    /** A detail text page over the section, and the section the back button returns to. */
    public String detailTitle, detailBody, detailBack;
    /**
     * The page object whose rows are in container: refreshList compares against it to choose
     * onHide and onShow, onResume refreshes it and onDestroy hides it.
     */
    public SettingsRowBuilder shownPage;
    /** Redraws the open account section whenever the account data changes (a payment, a refresh, a logout). */
    public final app.net.AccountListener accountWatcher = () -> handler.post(this::refreshAccountPage);

    /**
     * indexOf gives -1 for an unknown or null page and max clamps it, so pageIndex("foo") returns
     * 0, the account page's labels and sections.
     */
    public static int pageIndex(String page) {
        int i = Arrays.asList(KEYS).indexOf(page);
        return Math.max(0, i);
    }

    /**
     * Decides the two-column layoutMode in openSection, which only applies while wide.
     */
    public static boolean isWideLayout(String page) {
        return Arrays.asList(WIDE_PAGES).contains(page);
    }

    /** The page a section sits under, or null. */
    public static String pageOf(String section) {
        // Linear scan of the rows: "dock" sits in row 1, so it returns KEYS[1], "desktop". Page
        // keys themselves appear in no row and return null.
        for (int i = 0; i < pageTable.length; i++) if (Arrays.asList(pageTable[i]).contains(section)) return KEYS[i];
        return null;
    }

    /** The section a search row points at, or null when this build has no such section. */
    public static String resolveKey(String section) {
        // Only ids listed somewhere in pageTable pass; applySearch drops search rows that name any
        // other section.
        return pageOf(section) == null ? null : section;
    }

    public static String resolveLabel(String section) {
        // For example "wall" sits at index 15 and returns SECTION_LABELS[15]; an unknown id
        // returns null.
        int i = Arrays.asList(sectionIds).indexOf(section);
        return i < 0 ? null : SECTION_LABELS[i];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fade transitions are set through TransitionHelper only on API 34 and above.
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            app.launcher.TransitionHelper.overrideFadeInTransition(this);
            app.launcher.TransitionHelper.overrideFadeOutTransition(this);
        }
        // This one flag sets the body and nav orientations below, the nav width, the row builder's
        // size and whether layoutMode switches.
        wide = getResources().getConfiguration().screenWidthDp >= 720;
        int pad = UiStyle.dpToPx(this, 12);

        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(UiStyle.primaryColor);
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(pad, pad / 2, pad, pad / 2);
        backButton = UiStyle.createTabButton(this, "‹ 返回", false, v -> onBackPressed());
        header.addView(backButton);
        titleView = UiStyle.createBoldTextView(this, "", 20, UiStyle.disabledColor);
        // Width 0 with weight 1 lets the title take the space left between the back button and the
        // fixed 200dp search box; -2 is WRAP_CONTENT.
        header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1f));
        searchBox = new EditText(this);
        searchBox.setHint("搜设置");
        searchBox.setTextColor(UiStyle.inactiveTextColor);
        searchBox.setHintTextColor(UiStyle.disabledColor);
        searchBox.setSingleLine(true);
        // The watcher is attached here, so the "query" extra that openFromIntent later puts in the
        // box reaches it like typed text.
        searchBox.addTextChangedListener(new SearchTextWatcher(this, 0));
        header.addView(searchBox, new LinearLayout.LayoutParams(UiStyle.dpToPx(this, 200), -2));
        rootView.addView(header);

        LinearLayout body = new LinearLayout(this);
        // Wide puts the nav column to the left of the content; narrow stacks a sideways-scrolling
        // nav strip above it.
        body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        navList = new LinearLayout(this);
        navList.setOrientation(wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (wide) {
            ScrollView navScroll = new ScrollView(this);
            navScroll.addView(navList);
            // A fixed 160dp column with -1 (MATCH_PARENT) height.
            body.addView(navScroll, new LinearLayout.LayoutParams(UiStyle.dpToPx(this, 160), -1));
        } else {
            HorizontalScrollView navScroll = new HorizontalScrollView(this);
            navScroll.addView(navList);
            body.addView(navScroll);
        }
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabRow = new LinearLayout(this);
        tabScroll.addView(tabRow);
        column.addView(tabScroll);
        scrollView = new ScrollView(this);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(pad, pad, pad, pad);
        scrollView.addView(container);
        // Height 0 with weight 1 makes the row list fill what the tab strip leaves in the column.
        column.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));
        body.addView(column, wide ? new LinearLayout.LayoutParams(0, -1, 1f) : new LinearLayout.LayoutParams(-1, 0, 1f));
        rootView.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(rootView);

        // The builder writes its rows into container; it gets the small-screen flag, a size of
        // 200dp when wide or 140dp otherwise, and the wide flag.
        uiBuilder = new SettingsUiBuilder(this, container, UiStyle.isSmallScreen(this),
                UiStyle.dpToPx(this, wide ? 200 : 140), wide);
        sessionHelper = new SessionHelper(this, YecaiApp.instance.broadcastHub);
        pickerPanel = new AppPickerPanel(this);
        accountPanel = new AccountSection(this);
        // Kept in its own field as well, and added first, so pageFor reaches it before the other
        // pages.
        pages.add(accountPanel);
        pages.add(new BackupPage(this));
        pages.add(new DockSettingsPage(this));
        pages.add(new WallpaperPanel(this));
        pages.add(new FontSettingsPage(this));
        pages.add(new LyricStyleSection(this));
        pages.add(new LyricsSettingsPage(this));
        pages.add(new VoiceSettingsPage(this));
        pages.add(new PetSettingsPanel(this));
        // Two KeymapTaskPage objects differ only by the int argument;
        // getPage(KeymapTaskPage.class) returns the first, the one built with 0.
        pages.add(new KeymapTaskPage(this, 0));
        pages.add(new KeymapTaskPage(this, 1));
        pages.add(new ToolsSettingsPage(this));
        pages.add(new SetupPage(this));
        pages.add(new DalroVoPage(this));
        pages.add(new AboutSettingsPage(this));
        pages.add(new HelpPage(this));
        // addIfAbsent keeps a second add of the same listener out; onDestroy removes it.
        sessionHelper.session.listeners.addIfAbsent(accountWatcher);
        // Every page object must exist before this, because opening a section looks its builder up
        // in pages.
        openFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets later getIntent calls see this intent, not the one that started the
        // activity.
        setIntent(intent);
        openFromIntent(intent);
    }

    /** A system picker's result: the backup export's document, or the uri a pending pick asked for. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The uri is null on a cancel, on a non-OK result or when no data came back.
        android.net.Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        app.settings.PickRequest pending = ImagePicker.pendingRequest;
        // The backup export (request 1) is handled apart from the pending pick; a parked request
        // with the same code would also receive this uri below.
        if (requestCode == 1 && uri != null) getPage(BackupPage.class).exportToFile(uri);
        if (pending == null || pending.requestCode != requestCode) return;
        // Cleared before the callback runs, so a callback that starts another pick can park a new
        // request without it being wiped.
        ImagePicker.pendingRequest = null;
        if (uri != null) pending.onPicked.accept(uri);
    }

    /** The media permissions that a parked pick asked for (request 31): once given, the pick goes on. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nothing happens on an empty result (the request dialog was dismissed) or when no pick is
        // parked.
        if (requestCode != 31 || ImagePicker.pendingRequest == null || grantResults.length == 0) return;
        // Any denial returns at once and leaves the parked request in place.
        for (int result : grantResults) if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        app.settings.PickRequest request = ImagePicker.pendingRequest;
        ImagePicker.pendingRequest = null;
        // The picker reopens with ImagePicker.pendingHost as its host.
        ImagePicker.openFilePicker(ImagePicker.pendingHost, request);
    }

    /** Opens the section (or page) the "category" extra names, else the first page. */
    public void openFromIntent(Intent intent) {
        // With "dock", pageOf gives "desktop" and that section opens; with "look", pageOf gives
        // null but KEYS holds it, so its first section, pageTable[2][0] "theme", opens; a missing
        // or unknown value opens "account" at "acct".
        String section = intent == null ? null : intent.getStringExtra("category");
        String page = section == null ? null : pageOf(section);
        if (page == null && Arrays.asList(KEYS).contains(section)) {
            page = section;
            section = pageTable[pageIndex(page)][0];
        } else if (page == null) {
            page = KEYS[0];
            section = pageTable[0][0];
        }
        openSection(page, section);
        String query = intent == null ? null : intent.getStringExtra("query");
        // Set after openSection, so the section opened above is already in place when the search
        // is cleared.
        if (query != null) searchBox.setText(query);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shown page rereads its state on every return, for example from a system screen this
        // activity started.
        if (shownPage != null) shownPage.onRefresh();
        // Back from the all-files access page with the access given: the parked pick goes on.
        if (ImagePicker.permissionPending && ImagePicker.pendingRequest != null && android.os.Environment.isExternalStorageManager()) {
            // The flag is cleared before the picker reopens, so a later resume does not open it
            // again.
            ImagePicker.permissionPending = false;
            app.settings.PickRequest request = ImagePicker.pendingRequest;
            ImagePicker.pendingRequest = null;
            ImagePicker.openFilePicker(ImagePicker.pendingHost, request);
        }
    }

    @Override
    protected void onDestroy() {
        // The page is hidden, the account listener removed and every queued post dropped (a null
        // token matches all), so no redraw runs after destruction.
        if (shownPage != null) shownPage.onHide();
        sessionHelper.session.listeners.remove(accountWatcher);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes a detail page, then clears an active search, and only then leaves the
        // activity.
        if (detailTitle != null) {
            String back = detailBack;
            detailTitle = detailBody = detailBack = null;
            // The return section is reopened only if it still maps to a page; otherwise
            // refreshList redraws the current section now that detailTitle is null.
            if (back != null && pageOf(back) != null) openSection(pageOf(back), back);
            else refreshList();
        } else if (!searchQuery.isEmpty()) {
            // Clearing the box ends the search, and back stays in the activity.
            searchBox.setText("");
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getPage(Class<T> type) {
        // Returns the first instance of the class in list order, or null when none matches.
        for (SettingsRowBuilder p : pages) if (type.isInstance(p)) return (T) p;
        return null;
    }

    /** The page object that builds a section. */
    public SettingsRowBuilder pageFor(String section) {
        // Null when no page object lists the section; refreshList then shows a hint instead of
        // rows.
        for (SettingsRowBuilder p : pages) if (Arrays.asList(p.getOptions()).contains(section)) return p;
        return null;
    }

    public void openSection(String page, String section) {
        currentKey = page;
        currentTitle = section;
        // In the narrow layout layoutMode keeps whatever value it had.
        if (wide) layoutMode = isWideLayout(page) ? 2 : 1;
        // Cleared before the refreshes, since refreshHeader and refreshList both show the detail
        // page while detailTitle is set.
        detailTitle = null;
        refreshHeader();
        refreshContent();
        refreshTabs();
        refreshList();
        // A new section always starts at the top of the scroll.
        scrollView.scrollTo(0, 0);
        // The backup section draws session data, so opening it asks SessionHelper for it again;
        // accountWatcher redraws the section on a change.
        if (isBackupPage()) sessionHelper.refreshSession();
    }

    /** Opens a search hit: its section, with the row named text marked. */
    public void handleItem(String section, String key, String text) {
        // Both are set before openSection builds the rows, so the builder has them while it
        // builds.
        uiBuilder.pendingText = text;
        uiBuilder.selectedKey = key;
        // The search ends before the section opens, so the section's rows are what remain.
        if (!searchQuery.isEmpty()) searchBox.setText("");
        // handleItem gets its section from resolveKey in applySearch, so pageOf finds a page here.
        openSection(pageOf(section), section);
    }

    public void openDetail(String title, String body) {
        // The back target is the section that is open now.
        openDetailWithBack(title, body, currentTitle);
    }

    public void openDetailWithBack(String title, String body, String back) {
        detailTitle = title;
        detailBody = body;
        detailBack = back;
        // The page list and tabs stay as they are; only the title and container switch to the
        // detail text.
        refreshHeader();
        refreshList();
        scrollView.scrollTo(0, 0);
    }

    public boolean isBackupPage() {
        // Only the "backup" section, not the account page's other section.
        return "backup".equals(currentTitle);
    }

    public void refreshHeader() {
        String label = resolveLabel(currentTitle);
        SettingsRowBuilder page = pageFor(currentTitle);
        if (label == null && page != null) label = page.getSubtitle(currentTitle);
        // The detail title wins, then the section's label, then the page object's subtitle, and
        // last the page's own label.
        titleView.setText(detailTitle != null ? detailTitle : label != null ? label : PAGE_LABELS[pageIndex(currentKey)]);
    }

    /** The page list, with the open page marked. */
    public void refreshContent() {
        // Each button is rebuilt with the open page marked; a click posts a SettingsTask with the
        // page key and 1 to the handler, so it runs outside the click.
        navList.removeAllViews();
        for (int i = 0; i < KEYS.length; i++) {
            String page = KEYS[i];
            navList.addView(UiStyle.createTabButton(this, PAGE_LABELS[i], page.equals(currentKey),
                    v -> runTask(new SettingsTask(this, page, 1))));
        }
    }

    /** The sections of the open page. */
    public void refreshTabs() {
        tabRow.removeAllViews();
        String[] sections = pageTable[pageIndex(currentKey)];
        // Pages with a single section, such as "pet", hide the tab row.
        tabRow.setVisibility(sections.length > 1 ? View.VISIBLE : View.GONE);
        for (String section : sections) {
            // Section tabs post a SettingsTask with the section id and 0.
            tabRow.addView(UiStyle.createTabButton(this, resolveLabel(section), section.equals(currentTitle),
                    v -> runTask(new SettingsTask(this, section, 0))));
        }
    }

    /** Rebuilds the rows of the open section (or the detail text). */
    public void refreshList() {
        SettingsRowBuilder page = pageFor(currentTitle);
        // onHide runs only when the builder changes, not when moving between sections that the
        // same object builds.
        if (shownPage != null && shownPage != page) shownPage.onHide();
        container.removeAllViews();
        // The cached views belonged to the removed children, so the cache is emptied with them.
        uiBuilder.viewCache.clear();
        if (detailTitle != null) {
            // The detail text returns before shownPage is updated.
            container.addView(UiStyle.createTextView(this, detailBody, 15, UiStyle.disabledColor));
            return;
        }
        boolean shown = shownPage == page;
        shownPage = page;
        // A section that pageTable lists but no page object claims: a hint shows, and shownPage
        // becomes null.
        if (page == null) {
            uiBuilder.addHint("这一版没有这一项");
            return;
        }
        // Each page's onShow resets what an earlier visit left (listeners, QR, refresh), before it builds anew.
        if (!shown) page.onShow();
        // onItemClick builds the section's rows on every refresh, including a redraw of the same
        // section.
        page.onItemClick(currentTitle);
    }

    /** Lists the settings whose name or keywords hold the query; an empty query shows the section. */
    public void applySearch() {
        // An empty query puts the open section's rows back.
        if (searchQuery.isEmpty()) {
            refreshList();
            return;
        }
        container.removeAllViews();
        // Both sides are lowercased, so the match ignores case.
        String q = searchQuery.toLowerCase();
        // Each row holds a name at 0, a section id at 1 and, when present, keywords at 2.
        for (String[] row : (ArrayList<String[]>) ImagePicker.collectSettingPairs()) {
            String section = resolveKey(row[1]);
            // A row is skipped when its section does not resolve or when neither its name nor its
            // keywords hold the query.
            if (section == null || !(row[0].toLowerCase().contains(q) || (row.length > 2 && row[2].toLowerCase().contains(q)))) continue;
            // The click passes the row's section id as both section and key, with the row name as
            // text.
            container.addView(UiStyle.createButton(this, resolveLabel(section) + " · " + row[0], false,
                    v -> handleItem(section, row[1], row[0])), uiBuilder.topMarginParams(6));
        }
        // When nothing matched, a hint quotes the query.
        if (container.getChildCount() == 0) uiBuilder.addHint("没找到「" + searchQuery + "」");
    }

    /**
     * Called on the main thread by accountWatcher; other sections ignore account changes.
     */
    public void refreshAccountPage() {
        // The account data (SessionHelper) is drawn by the account and the backup sections.
        if ("acct".equals(currentTitle) || "backup".equals(currentTitle)) refreshList();
    }

    public void runTask(Runnable task) {
        // Posted, not run inline, so the task runs after the current call returns.
        handler.post(task);
    }

    public void runLater(Runnable task) {
        // Also posts to the main handler, so the task runs after the current call returns.
        handler.post(task);
    }

    public void schedule(Runnable task) {
        // Posts to the main handler as well, with no delay.
        handler.post(task);
    }

    public void showMessage(String text) {
        // Messages show as a toast through the row builder.
        uiBuilder.showToast(text);
    }
}
