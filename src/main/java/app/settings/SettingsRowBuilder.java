/*
 * Abstract base for settings pages that builds each page's rows into the settings list shared with
 * the activity's SettingsUiBuilder. The constructor copies layout state from that builder and
 * service objects from the YecaiApp singleton, so a page can only be made once the
 * SettingsActivity has its uiBuilder, handler, pickerPanel and sessionHelper and the app instance
 * is set. Subclasses supply the options and click handling, then call the row helpers, which
 * append views to the shared root layout in call order. Some helpers read state that other calls
 * leave behind: addNote rewrites the last child of the root, addSettingRow finishes the builder's
 * pending row, and addExpandableRow reads the builder's pending text and the shared expandedKeys
 * set. Dialog helpers build AlertDialogs through the builder and hand the user's input or
 * background results to listener objects.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.action.AppRepository;
import app.action.LyricController;
import app.action.MediaSessionHub;
import app.action.SystemControl;
import app.action.WeatherRepo;
import app.action.WirelessHelper;
import app.desktop.LayoutConfig;
import app.desktop.LyricStyle;
import app.desktop.RecipeStore;
import app.launcher.ActionTask;
import app.launcher.AppUtils;
import app.launcher.SettingsTask2;
import app.launcher.SeekBarListener;
import app.launcher.CloudResultHandler;
import app.launcher.SettingsTask;
import app.launcher.TaggedClickListener;
import app.net.AccountStore;
import app.net.AppExecutors;
import app.net.PayListener;
import app.net.PaySession;
import app.dalrovo.DalrovoWorker;
import app.ui.FlowLayout;
import app.ui.ThemeColors;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.VolumeConfirmService;
import launcher.ui.AppPickerPanel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.function.IntConsumer;

/**
 * Base for settings pages: helpers that add rows, tiles and dialogs to the
 * settings list built by the activity's {@link SettingsUiBuilder}.
 */
public abstract class SettingsRowBuilder {

    /**
     * Must be a SettingsActivity: the constructor and several helpers cast it, so any other host
     * fails with ClassCastException when the page is built.
     */
    public final SettingsHost host;
    public final SettingsUiBuilder viewBuilder;
    public final SettingsActivity activity;
    /**
     * The same layout object as viewBuilder.rootLayout; helpers append to either one, and both
     * reach the same list.
     */
    public final LinearLayout container;
    /**
     * Copied once at construction, so a later change to the builder's compact flag is not seen by
     * this page.
     */
    public final boolean compact;
    public final int itemWidth;
    public final boolean highlighted;

    /**
     * The builder's own set, not a copy, so keys that addExpandableRow adds here stay open on
     * later rebuilds that use the same builder.
     */
    public final HashSet expandedKeys;
    public final Handler uiHandler;
    /**
     * The builder's viewCache map; addSettingRow stores title views in it under their key.
     */
    public final HashMap viewsByKey;
    public final AppRepository targetKey;
    public final RecipeStore pendingGroup;
    public final AccountStore eventBus;
    public final WeatherRepo settingsStore;
    public final LyricController colorScheme;
    public final AppPickerPanel dialogHost;
    public final MediaSessionHub themeHolder;
    public final SessionHelper activityState;

    public SettingsRowBuilder(SettingsHost host) {
        this.host = host;
        SettingsActivity settingsActivity = (SettingsActivity) host;
        this.viewBuilder = settingsActivity.uiBuilder;
        this.activity = viewBuilder.activity;
        this.container = viewBuilder.rootLayout;
        this.compact = viewBuilder.compact;
        this.itemWidth = viewBuilder.labelWidth;
        this.highlighted = viewBuilder.twoColumn;
        this.expandedKeys = viewBuilder.expandedKeys;
        this.viewsByKey = viewBuilder.viewCache;
        // Every service field below is read from this singleton once, so the app instance must
        // exist before any page is built.
        YecaiApp app = YecaiApp.instance;
        this.pendingGroup = app.ruleEngine;
        this.targetKey = app.hub;
        this.eventBus = app.broadcastHub;
        this.settingsStore = app.screenMonitor;
        this.colorScheme = app.manager;
        this.themeHolder = app.bridge;
        this.uiHandler = settingsActivity.handler;
        this.dialogHost = settingsActivity.pickerPanel;
        this.activityState = settingsActivity.sessionHelper;
    }

    public abstract String[] getOptions();

    public String getSubtitle(String selectedKey) {
        return null; // subclasses override
    }

    public abstract void onItemClick(String selectedKey);

    public boolean handleAction(String selectedKey, Runnable refresh) {
        return false; // subclasses override
    }

    public boolean isHandled(String selectedKey) {
        return false; // subclasses override
    }

    // ---- Row widgets ----

    /** Index of {@code value} in {@code values}, or {@code fallback} when it is not there. */
    public static int indexOfValue(int value, int fallback, int[] values) {
        // Only touches the builder class so it is initialised.
        HashMap cache = SettingsUiBuilder.bitmapCache;
        // The first match wins because of the break, so with duplicates the lowest index is
        // returned; for example values {10, 20, 20} and value 20 give 1, and value 25 gives the
        // fallback.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                fallback = i;
                break;
            }
        }
        return fallback;
    }

    public final void openPage(String selectedKey) {
        SettingsActivity settingsActivity = (SettingsActivity) host;
        // The key goes to the activity's task runner inside a SettingsTask, so the page opens when
        // that task runs.
        settingsActivity.runTask(new SettingsTask(settingsActivity, selectedKey, 0));
    }

    /** Opens a section of any page; a section this build lacks opens as its notice. */
    public final void openSettingsLink(String section) {
        SettingsActivity settingsActivity = (SettingsActivity) host;
        // pageOf returns null when the section has no known page; the current page key is then
        // used, so the section opens on the page that is showing.
        String page = SettingsActivity.pageOf(section);
        settingsActivity.openSection(page != null ? page : settingsActivity.currentKey, section);
    }

    public final void addIntInput(String key, int value, int min, int max, String unit, IntConsumer onChange) {
        // Passes null as the finish callback, so only onChange receives values.
        viewBuilder.addSlider(key, value, min, max, unit, onChange, null);
    }

    public final void addPercentSlider(String key, int value, int min, int max,
        IntConsumer onChange, IntConsumer onDone) {
        // Same slider as addIntInput, but with a fixed "%" unit and a callback for when the user
        // finishes.
        viewBuilder.addSlider(key, value, min, max, "%", onChange, onDone);
    }

    public final TextView createTextButton(String key, View.OnClickListener listener) {
        SettingsUiBuilder b = viewBuilder;
        TextView btn = b.addButton(key, listener);
        btn.setTextColor(UiStyle.dangerColor);
        int stroke = UiStyle.accentColor;
        int danger = UiStyle.dangerColor;
        SettingsActivity ctx = b.activity;
        // Following the argument order used at 318, accentColor is the fill and dangerColor the
        // 1.2 outline, with a 10 radius on both the drawable and the ripple; the local names
        // stroke and danger do not match those roles.
        btn.setBackground(UiStyle.createRipple(ctx, UiStyle.createStrokedDrawable(ctx, stroke, 10.0f, danger, 1.2f), 10.0f));
        return btn;
    }

    public final void loadImage(ImageView view, String key, ThemeColors colors, int width, int height) {
        // The last argument is the night-dim value, and -1 is what addWallpaperPreview passes when
        // no dim applies.
        viewBuilder.loadImage(view, key, colors, width, height, -1);
    }

    public final void showMessage(String text) {
        viewBuilder.showToast(text);
    }

    /** Asks for the volume-confirm accessibility service when it is needed and not enabled yet. */
    public final void maybeShowVolumeWarning(String key) {
        // Only the volume-setting key on a device without the system privilege needs the prompt;
        // otherwise nothing is added.
        if ("vol_set".equals(key) && !SystemControl.hasPrivilege()) {
            // Only touches the service class so it is initialised.
            Handler serviceHandler = VolumeConfirmService.handler;
            Context ctx = activity;
            // The secure setting is a colon-separated list of flattened component names; when it
            // is null or empty, no entry can be ours, so the prompt is shown.
            String enabled = Settings.Secure.getString(ctx.getContentResolver(), "enabled_accessibility_services");
            if (enabled != null && !enabled.isEmpty()) {
                ComponentName self = new ComponentName(ctx, VolumeConfirmService.class);
                String[] entries = enabled.split(":");
                // Entries that fail to parse give null and are skipped; finding our own service
                // returns early, so the prompt appears only while the service is not enabled.
                for (String entry : entries) {
                    ComponentName name = ComponentName.unflattenFromString(entry);
                    if (name != null && name.equals(self)) {
                        return;
                    }
                }
            }
            SettingsUiBuilder b = viewBuilder;
            LinearLayout row = b.newRow();
            row.addView(UiStyle.createTextView(ctx,
                    "调高时系统会弹「可能损害听力」：在系统的无障碍设置里开「野菜音量确认」就替你点确定，不开要自己点一下",
                    13.0f, UiStyle.hintColor), new LinearLayout.LayoutParams(0, -2, 1.0f));
            LinearLayout.LayoutParams rowLp = AppUtils.addViewWithParams(b, 6, row,
                b.addButton("去开", new LauncherClickListener(this, 0)), 4);
            container.addView(row, rowLp);
        }
    }

    /** Moves the row's children into a wrapping flow layout with the same padding. */
    public final View wrapInCard(LinearLayout row) {
        SettingsActivity ctx = viewBuilder.activity;
        FlowLayout card = new FlowLayout(ctx, UiStyle.dpToPx(ctx, 10.0f), UiStyle.dpToPx(ctx, 8.0f));
        card.setPadding(row.getPaddingLeft(), row.getPaddingTop(), row.getPaddingRight(),
            row.getPaddingBottom());
        // Always takes index 0 and removes it before adding it to the card, because a View with a
        // parent cannot be added again, and removing shifts the rest down; the row is left empty,
        // so callers add the returned card in its place.
        while (row.getChildCount() > 0) {
            View child = row.getChildAt(0);
            row.removeViewAt(0);
            card.addView(child);
        }
        return card;
    }

    public final LinearLayout.LayoutParams wrapContentParams(int topMargin) {
        LinearLayout.LayoutParams lp = viewBuilder.topMarginParams(topMargin);
        // -2 is WRAP_CONTENT, so the view keeps its natural width while keeping the builder's top
        // margin.
        lp.width = -2;
        return lp;
    }

    public final void addToggleRow(String key, String[] options, int value, IntConsumer positive) {
        // Switch only when the two options are an on/off pair; other
        // choices keep the tab row.
        HashSet onWords = ToggleWords.ON_WORDS;
        int switchIdx;
        // A switch is used only for two options that form an on/off pair: with options[0] in
        // ON_WORDS and options[1] in OFF_WORDS, switchIdx is 0, meaning value 0 is on; with the
        // reverse order it is 1; any other case gives -1 and falls through to the tab row.
        if (options != null && options.length == 2) {
            if (ToggleWords.ON_WORDS.contains(options[0]) && ToggleWords.OFF_WORDS.contains(options[1])) {
                switchIdx = 0;
            } else if (ToggleWords.ON_WORDS.contains(options[1]) && ToggleWords.OFF_WORDS.contains(options[0])) {
                switchIdx = 1;
            } else {
                switchIdx = -1;
            }
        } else {
            switchIdx = -1;
        }
        SettingsUiBuilder b = viewBuilder;
        LinearLayout target = b.rootLayout;
        int w = b.labelWidth;
        boolean compact = b.compact;
        SettingsActivity ctx = b.activity;
        if (switchIdx >= 0) {
            final int on = switchIdx;
            // value is an option index, so the switch starts checked exactly when the current
            // index is the on index.
            boolean checked = value == on;
            LinearLayout row = b.newRow();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(UiStyle.getTouchTargetHeight(ctx));
            row.setBackground(UiStyle.createRippleBackground(ctx, 0, 12.0f));
            View title = b.buildTitle(key);
            // Compact pages give the title the remaining width; otherwise it gets a fixed
            // labelWidth in dp so the titles line up.
            row.addView(title, compact
                ? new LinearLayout.LayoutParams(0, -2, 1.0f)
                : new LinearLayout.LayoutParams(UiStyle.dpToPx(ctx, w), -2));
            // Non-interactive Switch: the whole row is the touch target.
            final Switch sw = new Switch(ctx);
            sw.setChecked(checked);
            sw.setClickable(false);
            sw.setFocusable(false);
            sw.setContentDescription(key.replace('\n', ' '));
            // ColorStateList takes the first state set that matches; the empty set matches
            // everything, so it must come after the checked entry to act only as the unchecked
            // case.
            int[][] states = {{android.R.attr.state_checked}, {}};
            sw.setThumbTintList(new ColorStateList(states, new int[]{
                UiStyle.highlightColor, UiStyle.themeConfig.isDark ? 0xFFB9C0B6 : 0xFFFFFFFF}));
            sw.setTrackTintList(new ColorStateList(states, new int[]{
                (UiStyle.highlightColor & 0xFFFFFF) | 0x80000000,
                (UiStyle.hintColor & 0xFFFFFF) | 0x8C000000}));
            row.addView(sw, new LinearLayout.LayoutParams(-2, -2));
            // The text beside the switch shows the current option's label, coloured as highlight
            // when on and as disabled when off.
            TextView state = UiStyle.createTextView(ctx, options[value], 14.0f,
                checked ? UiStyle.highlightColor : UiStyle.disabledColor);
            LinearLayout.LayoutParams stateLp = new LinearLayout.LayoutParams(-2, -2);
            stateLp.leftMargin = UiStyle.dpToPx(ctx, 10.0f);
            row.addView(state, stateLp);
            // Whole-row tap flips the switch (the Switch itself isn't
            // focusable, so clicks always go to the row).
            row.setOnClickListener(new ToggleClickListener(sw, on, state, options, value, positive));
            target.addView(row, b.topMarginParams(compact ? 10 : 6));
            return;
        }
        LinearLayout row = AppUtils.createLayout(compact ? 1 : 0, ctx);
        row.setGravity(compact ? Gravity.START : Gravity.CENTER_VERTICAL);
        View title = b.buildTitle(key);
        row.addView(title, compact
            ? new LinearLayout.LayoutParams(-2, -2)
            : new LinearLayout.LayoutParams(UiStyle.dpToPx(ctx, w), -2));
        int gap = UiStyle.dpToPx(ctx, 8.0f);
        int gapV = UiStyle.dpToPx(ctx, 8.0f);
        FlowLayout buttons = new FlowLayout(ctx, gap, gapV);
        // Each tab carries its own index and the current value; the tab whose index equals value
        // is drawn active, so a value outside 0..length-1 leaves none active.
        for (int i = 0; i < options.length; i++) {
            boolean active = i == value;
            TextView tab = UiStyle.createTabButton(ctx, options[i], active,
                    new IndexClickListener(i, value, positive));
            buttons.addView(tab);
        }
        // In compact mode the flow of buttons takes the full width with an 8dp top gap; otherwise
        // it takes the weight-1 space beside the fixed-width title.
        if (compact) {
            LinearLayout.LayoutParams flowLp = new LinearLayout.LayoutParams(-1, -2);
            flowLp.topMargin = UiStyle.dpToPx(ctx, 8.0f);
            row.addView(buttons, flowLp);
        } else {
            row.addView(buttons, new LinearLayout.LayoutParams(0, -2, 1.0f));
        }
        target.addView(row, b.topMarginParams(compact ? 14 : 10));
    }

    public final LinearLayout createActionTile(int color, Runnable action, String label, boolean selected) {
        SettingsActivity ctx = activity;
        LinearLayout tile = new LinearLayout(ctx);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        int size = UiStyle.dpToPx(ctx, 32.0f);
        FrameLayout swatchWrap = new FrameLayout(ctx);
        View swatch = new View(ctx);
        // Colour 0 marks the custom placeholder: it is filled with accentColor, keeps the track
        // ring and gets a "＋" overlay, while a real colour gets a thicker inactiveTextColor ring
        // when selected.
        int fillColor = color == 0 ? UiStyle.accentColor : color;
        int ring = color == 0 ? UiStyle.trackColor :
            (selected ? UiStyle.inactiveTextColor : UiStyle.trackColor);
        // Selection shows as the ring width, 3 instead of 1, so a selected placeholder differs
        // from an unselected one only by that width.
        swatch.setBackground(UiStyle.createStrokedDrawable(ctx, fillColor, 16.0f, ring, selected ? 3.0f : 1.0f));
        swatchWrap.addView(swatch, new FrameLayout.LayoutParams(size, size));
        if (color == 0) {
            TextView plus = UiStyle.createBoldTextView(ctx, "＋", 15.0f, UiStyle.disabledColor);
            plus.setGravity(Gravity.CENTER);
            swatchWrap.addView(plus, new FrameLayout.LayoutParams(size, size));
        }
        tile.addView(swatchWrap, new LinearLayout.LayoutParams(size, size));
        TextView labelView = UiStyle.createTextView(ctx, label, 11.0f,
            selected ? UiStyle.highlightColor : UiStyle.disabledColor);
        LinearLayout.LayoutParams labelLp = AppUtils.gravityParams(labelView, Gravity.CENTER, -2, -2);
        labelLp.topMargin = UiStyle.dpToPx(ctx, 4.0f);
        tile.addView(labelView, labelLp);
        tile.setBackground(UiStyle.createRippleBackground(ctx, 0, 10.0f));
        int pad = UiStyle.dpToPx(ctx, 5.0f);
        tile.setPadding(pad, pad, pad, pad);
        // The click runs the given action through RunnableClickListener, and the label doubles as
        // the accessibility description.
        tile.setOnClickListener(new RunnableClickListener(action, 2));
        tile.setContentDescription(label);
        return tile;
    }

    public final void addColorPicker(int color, IntConsumer onPick, String label) {
        SettingsUiBuilder b = viewBuilder;
        LinearLayout row = b.newRow();
        boolean matched = false;
        // Lays out the first 12 palette entries in a row, with a 4dp left margin on every tile
        // except the first.
        for (int i = 0; i < 12; i++) {
            int c = LyricStyle.PALETTE[i];
            // Forcing both alpha bytes to 0xFF compares only RGB, so 0x80FF0000 matches the
            // palette colour 0xFFFF0000.
            boolean active = (c | 0xFF000000) == (color | 0xFF000000);
            matched |= active;
            String description = LyricStyle.PALETTE_NAMES[i];
            LinearLayout tile = createActionTile(c, new ActionTask(onPick, c, 4), description, active);
            row.addView(tile, i == 0
                ? new LinearLayout.LayoutParams(-2, -2)
                : b.leftMarginParams(4));
        }
        // Custom tile: shows the current color when it is not in the palette.
        LinearLayout customSwatch = createActionTile(
            !matched ? color : 0,
            new DalrovoWorker(this, color, onPick, label),
            "更多", !matched);
        row.addView(customSwatch, b.leftMarginParams(4));
        // The tiles move into a wrapping flow so all 13 fit on narrow screens; the emptied row
        // itself is not added.
        View card = wrapInCard(row);
        LinearLayout.LayoutParams cardLp = b.topMarginParams(6);
        container.addView(card, cardLp);
    }

    public final void copyToClipboard(String label, String text) {
        SettingsUiBuilder b = viewBuilder;
        // Replaces whatever primary clip was there, then confirms with a toast.
        b.activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(label, text));
        b.showToast("已复制");
    }

    public final void addLabeledButtonRow(String label, String value, String promptMessage,
        View.OnClickListener listener) {
        SettingsUiBuilder b = viewBuilder;
        LinearLayout row = b.newRow();
        row.addView(UiStyle.createTextView(activity, label, 15.0f, UiStyle.disabledColor),
            b.labelParams());
        TextView valueView = UiStyle.createBoldTextView(activity, value, 15.0f,
            UiStyle.inactiveTextColor);
        row.addView(valueView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams rowLp = AppUtils.addViewWithParams(b, 6, row,
            b.addButton(promptMessage, listener), 10);
        container.addView(row, rowLp);
    }

    public final TextView createRemoveButton(CharSequence mode, String fromKey, Runnable onConfirm) {
        SettingsUiBuilder b = viewBuilder;
        TaggedClickListener listener = new TaggedClickListener(b, mode, fromKey, onConfirm);
        TextView v = UiStyle.createTextView(b.activity, "移除",
            14.0f, UiStyle.disabledColor);
        v.setGravity(Gravity.CENTER);
        v.setPadding(UiStyle.dpToPx(b.activity, 10.0f), 0, UiStyle.dpToPx(b.activity, 10.0f), 0);
        v.setMinHeight(UiStyle.getTouchTargetHeight(b.activity));
        // Min width equals min height, so even a short label keeps a square touch target.
        v.setMinWidth(UiStyle.getTouchTargetHeight(b.activity));
        v.setBackground(UiStyle.createRippleBackground(b.activity, 0, 10.0f));
        v.setOnClickListener(listener);
        return v;
    }

    public final void addKeyValueRow(String key, String value) {
        SettingsUiBuilder b = viewBuilder;
        LinearLayout row = b.newRow();
        row.setGravity(Gravity.TOP);
        SettingsActivity ctx = b.activity;
        TextView label = UiStyle.createTextView(ctx, key, 15.0f, UiStyle.disabledColor);
        row.addView(label, b.labelParams());
        // A null value is shown as "-" so the row never has an empty value column.
        String v = value != null ? value : "-";
        TextView valueView = UiStyle.createTextView(ctx, v, 15.0f, UiStyle.inactiveTextColor);
        row.addView(valueView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        b.rootLayout.addView(row, b.topMarginParams(10));
    }

    /**
     * Adds a section title. When a title row for the same key is pending, the
     * row is finished with its info icon instead of starting a new title.
     */
    public final void addSettingRow(String key, String subtitle) {
        SettingsUiBuilder b = viewBuilder;
        LinearLayout pendingRow = b.pendingRow;
        HashMap cache = b.viewCache;
        ViewGroup target = b.rootLayout;
        SettingsActivity ctx = b.activity;
        // A title row set up earlier for this same key is pending; this call finishes that row
        // instead of making a new title, and clears pendingRow so a later call starts fresh.
        if (pendingRow != null && key.equals(b.pendingKey)) {
            ViewGroup row = b.pendingRow;
            b.pendingRow = null;
            cache.put(key, row);
            if (subtitle != null) {
                TextView body = UiStyle.createTextView(ctx, subtitle, 14.0f, UiStyle.disabledColor);
                body.setLineSpacing(0.0f, 1.35f);
                LinearLayout.LayoutParams bodyLp = b.topMarginParams(8);
                bodyLp.bottomMargin = UiStyle.dpToPx(ctx, 6.0f);
                // Subtitles starting with the warning sign are always shown inline with no info
                // icon; other subtitles get an icon beside the title as well as the body below it.
                if (subtitle.startsWith("⚠️")) {
                    target.addView(body, bodyLp);
                } else {
                    FrameLayout info = b.buildInfoIcon(body, key);
                    LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
                        UiStyle.getTouchTargetHeight(ctx), UiStyle.getTouchTargetHeight(ctx));
                    infoLp.leftMargin = UiStyle.dpToPx(ctx, 4.0f);
                    row.addView(info, infoLp);
                    target.addView(body, bodyLp);
                }
            }
            // An 8dp spacer ends the section header in the pending-row case.
            target.addView(new View(ctx), new LinearLayout.LayoutParams(-1, UiStyle.dpToPx(ctx, 8.0f)));
        } else {
            // Any pending row for another key is dropped without being finished before the new
            // title is made.
            b.pendingRow = null;
            boolean compact = b.compact;
            // With no subtitle the header is a bare title plus a 12dp spacer; with a subtitle the
            // body's bottom margin of 14dp does that spacing instead.
            if (subtitle == null) {
                TextView title = UiStyle.createBoldTextView(ctx, key, 19.0f, UiStyle.inactiveTextColor);
                cache.put(key, title);
                target.addView(title, b.topMarginParams(compact ? 24 : 32));
                target.addView(new View(ctx), new LinearLayout.LayoutParams(-1, UiStyle.dpToPx(ctx, 12.0f)));
            } else {
                TextView body = UiStyle.createTextView(ctx, subtitle, 14.0f, UiStyle.disabledColor);
                body.setLineSpacing(0.0f, 1.35f);
                LinearLayout.LayoutParams bodyLp = b.topMarginParams(8);
                bodyLp.bottomMargin = UiStyle.dpToPx(ctx, 14.0f);
                if (subtitle.startsWith("⚠️")) {
                    TextView title = UiStyle.createBoldTextView(ctx, key, 19.0f, UiStyle.inactiveTextColor);
                    cache.put(key, title);
                    target.addView(title, b.topMarginParams(compact ? 24 : 32));
                    target.addView(body, bodyLp);
                } else {
                    ViewGroup titleRow = b.newRow();
                    cache.put(key, titleRow);
                    titleRow.addView(UiStyle.createBoldTextView(ctx, key, 19.0f, UiStyle.inactiveTextColor));
                    FrameLayout info = b.buildInfoIcon(body, key);
                    LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
                        UiStyle.getTouchTargetHeight(ctx), UiStyle.getTouchTargetHeight(ctx));
                    infoLp.leftMargin = UiStyle.dpToPx(ctx, 4.0f);
                    titleRow.addView(info, infoLp);
                    target.addView(titleRow, b.topMarginParams(compact ? 24 : 32));
                    target.addView(body, bodyLp);
                }
            }
        }
    }

    // ---- Dialogs ----

    public final void showCityPicker() {
        SettingsUiBuilder b = viewBuilder;
        EditText input = b.buildInput("城市名，例如 杭州", false);
        b.createDialog()
            .setTitle("选择城市")
            .setView(wrapWithPadding(input))
            .setPositiveButton("搜索", new DialogClickListener3(10, this, input))
            .setNegativeButton("取消", null)
            .show();
    }

    public final LinearLayout createCardLayout() {
        SettingsUiBuilder b = viewBuilder;
        LinearLayout card = b.newRow();
        SettingsActivity ctx = b.activity;
        card.setMinimumHeight(UiStyle.dpToPx(ctx, 64.0f));
        card.setPadding(UiStyle.dpToPx(ctx, 16.0f), UiStyle.dpToPx(ctx, 8.0f),
            UiStyle.dpToPx(ctx, 8.0f), UiStyle.dpToPx(ctx, 8.0f));
        // The outline width is 0 in the dark theme, so only the fill shows there; the light theme
        // gets a 1-width trackColor outline.
        card.setBackground(UiStyle.createStrokedDrawable(ctx, UiStyle.strokeColor, 14.0f,
            UiStyle.trackColor, UiStyle.themeConfig.isDark ? 0.0f : 1.0f));
        return card;
    }

    /**
     * Attaches a note to the last row: as an info icon beside its title when
     * possible, otherwise as a plain hint.
     */
    public final void addNote(String key, String note) {
        SettingsUiBuilder b = viewBuilder;
        if (note == null || note.isEmpty()) return;
        LinearLayout target = b.rootLayout;
        // Only the most recently added child of the root is looked at, so the note attaches to
        // whatever row the caller added just before.
        View last = target.getChildCount() > 0 ? target.getChildAt(target.getChildCount() - 1) : null;
        // Warnings, and rows that are not LinearLayouts with a TextView first, fall through to the
        // plain hint at the end.
        if (!note.startsWith("⚠️") && last instanceof LinearLayout) {
            LinearLayout row = (LinearLayout) last;
            if (row.getChildCount() != 0 && row.getChildAt(0) instanceof TextView) {
                TextView titleView = (TextView) row.getChildAt(0);
                ViewGroup.LayoutParams titleLp = titleView.getLayoutParams();
                row.removeViewAt(0);
                SettingsActivity ctx = b.activity;
                LinearLayout titleRow = new LinearLayout(ctx);
                titleRow.setOrientation(LinearLayout.HORIZONTAL);
                titleRow.setGravity(Gravity.CENTER_VERTICAL);
                // Only a fixed pixel width is positive, since MATCH_PARENT and WRAP_CONTENT are
                // negative; for a title 120dp wide the text is capped at 80dp to leave room for
                // the 32dp icon, and never below 60dp.
                if (titleLp != null && titleLp.width > 0) {
                    titleView.setMaxWidth(Math.max(UiStyle.dpToPx(ctx, 60.0f), titleLp.width - UiStyle.dpToPx(ctx, 40.0f)));
                }
                titleRow.addView(titleView, new LinearLayout.LayoutParams(-2, -2));
                TextView noteBody = UiStyle.createTextView(ctx, note, 13.0f, UiStyle.hintColor);
                noteBody.setLineSpacing(0.0f, 1.35f);
                LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(UiStyle.dpToPx(ctx, 32.0f),
                    UiStyle.dpToPx(ctx, 32.0f));
                infoLp.leftMargin = UiStyle.dpToPx(ctx, 2.0f);
                // The icon key has a "note:" prefix so it stays apart from the title key that
                // addSettingRow uses for its own info icon.
                titleRow.addView(b.buildInfoIcon(noteBody, "note:".concat(key)), infoLp);
                // The new title row goes back at index 0 with the old title's layout params, so
                // the row keeps its column layout.
                row.addView(titleRow, 0, titleLp);
                // The note body is added below the row, after it in the root layout.
                target.addView(noteBody, b.topMarginParams(6));
                return;
            }
        }
        b.addHint(note);
    }

    public final LinearLayout.LayoutParams createSpacingParams() {
        return viewBuilder.leftMarginParams(12);
    }

    /**
     * Wallpaper preview with mock bars drawn over it, followed by the
     * opacity slider that drives them.
     */
    public final void addWallpaperPreview(LayoutConfig config, int initial, boolean width,
            IntConsumer onChange) {
        SettingsUiBuilder b = viewBuilder;
        // twoColumn is passed both to the colour seed and to the wallpaper mode, so the preview
        // follows that layout flag.
        ThemeColors colors = ThemeColors.fromSeed(config.accent, b.twoColumn);
        String layer = WallpaperRenderer.getEffectiveMode(config, b.twoColumn);
        SettingsActivity ctx = b.activity;
        // The "music" mode is resolved to a concrete wallpaper key, and "system" is shown as no
        // image, leaving only the rounded primary-colour background.
        if ("music".equals(layer)) layer = WallpaperRenderer.resolveWallpaperKey(ctx, config);
        if ("system".equals(layer)) layer = "none";

        FrameLayout preview = new FrameLayout(ctx);
        preview.setBackground(UiStyle.createRoundedDrawable(ctx, colors.primaryColor, 12.0f));
        preview.setClipToOutline(true);
        if (!"none".equals(layer)) {
            ImageView img = new ImageView(ctx);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.addView(img, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            b.loadImage(img, layer, colors, UiStyle.dpToPx(ctx, 320.0f), UiStyle.dpToPx(ctx, 96.0f),
                    WallpaperRenderer.isFollowingAvailable(ctx, config, b.twoColumn)
                            ? config.wallpaperNightDim : -1);
        }
        // A bottom bar, or a start-side bar when width is false.
        View bottomMock = new View(ctx);
        // With width true a 30dp bar runs along the bottom and an 84dp panel sits at the end; with
        // width false there is only a 36dp bar at the start edge.
        ViewGroup.MarginLayoutParams bottomLp = width
            ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UiStyle.dpToPx(ctx, 30.0f), Gravity.BOTTOM)
            : new FrameLayout.LayoutParams(UiStyle.dpToPx(ctx, 36.0f),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
        if (width) {
            bottomLp.setMargins(UiStyle.dpToPx(ctx, 10.0f), 0,
                UiStyle.dpToPx(ctx, 10.0f), UiStyle.dpToPx(ctx, 10.0f));
        } else {
            bottomLp.setMargins(UiStyle.dpToPx(ctx, 10.0f), UiStyle.dpToPx(ctx, 10.0f),
                0, UiStyle.dpToPx(ctx, 10.0f));
        }
        preview.addView(bottomMock, bottomLp);
        View sideMock = width ? new View(ctx) : null;
        if (sideMock != null) {
            ViewGroup.MarginLayoutParams sideLp = new FrameLayout.LayoutParams(
                UiStyle.dpToPx(ctx, 84.0f), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
            // The side panel stops 48dp above the bottom: the bottom bar takes 30dp plus its 10dp
            // margin, which is 40dp, so there is an 8dp gap between them.
            sideLp.setMargins(0, UiStyle.dpToPx(ctx, 10.0f), UiStyle.dpToPx(ctx, 10.0f), UiStyle.dpToPx(ctx, 48.0f));
            preview.addView(sideMock, sideLp);
        }

        // Compact pages let the preview fill the width.
        boolean compact = b.compact;
        // The fixed size of 320 by 96 dp matches the size passed to loadImage, so the cropped
        // image is loaded at its display size except when compact pages stretch the width.
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(
                compact ? ViewGroup.LayoutParams.MATCH_PARENT : UiStyle.dpToPx(ctx, 320.0f),
                UiStyle.dpToPx(ctx, 96.0f));
        previewLp.topMargin = UiStyle.dpToPx(ctx, 4.0f);
        LinearLayout target = b.rootLayout;
        target.addView(preview, previewLp);

        LinearLayout sliderRow = b.newRow();
        sliderRow.addView(UiStyle.createTextView(ctx, "透明度",
                        15.0f, UiStyle.inactiveTextColor),
                compact
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(
                                UiStyle.dpToPx(ctx, b.labelWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        SeekBar seek = new SeekBar(ctx);
        // A maximum of 100 makes the progress a percentage, and the value column is sized from the
        // text "100%", so the widest value fits without the row shifting.
        seek.setMax(100);
        seek.setProgress(initial);
        UiStyle.styleSeekBar(seek);
        sliderRow.addView(seek, new LinearLayout.LayoutParams(
                0, UiStyle.dpToPx(ctx, 48.0f), 1.0f));
        TextView valueView = UiStyle.createBoldTextView(ctx, "", 15.0f,
                UiStyle.inactiveTextColor);
        b.fillStepper(sliderRow, seek, valueView,
                b.measureButtonWidth(valueView, "100%"), "透明度", onChange);
        final View finalSideMock = sideMock;
        final View finalBottomMock = bottomMock;
        // The binder applies a value to the mock bars and the value text; calling it once with
        // initial makes the preview match before the first drag.
        AlphaBinder update = new AlphaBinder(b, width, finalBottomMock, finalSideMock, valueView);
        update.accept(initial);
        seek.setOnSeekBarChangeListener(new SeekBarListener(4, update, onChange));
        target.addView(sliderRow, b.topMarginParams(10));
    }

    public final void runKeyAction(String key) {
        SettingsActivity settingsActivity = (SettingsActivity) host;
        // A key that resolveKey cannot map gives null, and nothing runs.
        String resolved = SettingsActivity.resolveKey(key);
        if (resolved != null) {
            settingsActivity.runTask(new SettingsTask2(settingsActivity, resolved, key, null, 4));
        }
    }

    /**
     * Returns whether the row is open, so the caller knows whether to add the sub-options below
     * it.
     */
    public final boolean addExpandableRow(String key, String summary, String... collapseTexts) {
        // A pending match on one of the sub-options forces the row open.
        boolean open = expandedKeys.contains(key);
        SettingsUiBuilder b = viewBuilder;
        String pending = b.pendingText;
        // When the builder's pending text equals one of the sub-option texts, the key is added to
        // the shared set and stays open, so the searched option is visible.
        if (!open && pending != null) {
            for (String t : collapseTexts) {
                if (t.equals(pending)) {
                    expandedKeys.add(key);
                    open = true;
                    break;
                }
            }
        }
        LinearLayout row = b.newRow();
        // An open row hides its summary and shows the collapse label; a closed row shows the
        // summary and the expand label.
        String summaryText = open ? "" : summary;
        TextView hint = UiStyle.createTextView(activity, summaryText, 13.0f,
            UiStyle.hintColor);
        hint.setLineSpacing(0.0f, 1.35f);
        row.addView(hint, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView toggle = b.addButton(open ? "收起" : "更多设置", new ExpandToggleListener(this, open, key, 0));
        row.addView(toggle, b.leftMarginParams(10));
        container.addView(row, b.topMarginParams(open ? 28 : 20));
        return open;
    }

    public final void addWifiHelperRow(String key) {
        // Only the Wi-Fi connect and disconnect keys on Android 10 or later need this row.
        if (!(WirelessHelper.isAndroid10OrLater()
            && ("wifi_connect".equals(key) || "wifi_disconnect".equals(key)))) return;
        // Level 0 gets the install message and button; any level other than 0 or 2 gets the
        // message and button for the location permission.
        int level = WirelessHelper.getPermissionLevel(activity);
        if (level == 2) return; // 一切正常：不占这一行
        SettingsUiBuilder b = viewBuilder;
        LinearLayout row = b.newRow();
        String msg = level == 0
            ? "普通版做这个要先装「野菜连接助手」（系统不让普通应用直接连 WIFI）"
            : "野菜连接助手的定位要开成「始终允许」，打开它照说明改";
        row.addView(UiStyle.createTextView(activity, msg, 13.0f, UiStyle.hintColor),
            new LinearLayout.LayoutParams(0, -2, 1.0f));
        if (level == 0) {
            row.addView(b.addButton("去装", new LauncherClickListener(this, 1)), b.leftMarginParams(6));
        } else {
            row.addView(b.addButton("去开", new LauncherClickListener(this, 2)), b.leftMarginParams(6));
        }
        container.addView(row, b.topMarginParams(4));
    }

    public final void showHint(String text) {
        viewBuilder.addHint(text);
    }

    public void onShow() {}

    public void onHide() {}

    public void onRefresh() {}

    /**
     * 20dp on both sides and 8dp on top with no bottom padding; the view fills the frame's width.
     */
    public final FrameLayout wrapWithPadding(View view) {
        SettingsActivity ctx = viewBuilder.activity;
        FrameLayout frame = new FrameLayout(ctx);
        int side = UiStyle.dpToPx(ctx, 20.0f);
        frame.setPadding(side, UiStyle.dpToPx(ctx, 8.0f), side, 0);
        frame.addView(view, new FrameLayout.LayoutParams(-1, -2));
        return frame;
    }

    /** The same padded frame inside a scroll view, for dialog forms that may outgrow the screen. */
    public final ScrollView wrapScrollable(View view) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(wrapWithPadding(view));
        return scroll;
    }

    /**
     * Shows a dialog with a loading text, an image and a message, and starts a
     * session whose listener fills them in; dismissing the dialog ends it.
     */
    public final void showLoadingDialog(String key, String title, String param, int flags,
            String resultText, String resultExtra, Runnable onDone) {
        SettingsActivity ctx = activity;
        // The content stacks status text, image and message; the image stays GONE until the
        // session listener has something to show.
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView status = UiStyle.createBoldTextView(ctx, "正在读取…", 18.0f, UiStyle.inactiveTextColor);
        content.addView(status, AppUtils.gravityParams(status, Gravity.CENTER, -1, -2));
        ImageView image = new ImageView(ctx);
        image.setBackground(UiStyle.createStrokedDrawable(ctx, UiStyle.strokeColor, 12.0f, UiStyle.trackColor, 1.0f));
        image.setVisibility(View.GONE);
        SettingsUiBuilder b = viewBuilder;
        // calcDialogHeight(40, 220) gives the side length of the square image.
        int size = b.calcDialogHeight(40, 220);
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(size, size);
        imageLp.topMargin = UiStyle.dpToPx(ctx, 12.0f);
        imageLp.bottomMargin = UiStyle.dpToPx(ctx, 14.0f);
        content.addView(image, imageLp);
        TextView message = UiStyle.createTextView(ctx, "", 14.0f, UiStyle.disabledColor);
        content.addView(message, AppUtils.gravityParams(message, Gravity.CENTER, -1, -2));
        // One session is shared by the dismiss listener, the callbacks and the listener, so they
        // all act on the same session.
        PaySession session = new PaySession(eventBus);
        AlertDialog dialog = b.createDialog().setTitle(title).setView(wrapWithPadding(content))
            .setNegativeButton("取消", null).create();
        dialog.setOnDismissListener(new PaySessionDismissListener(session, 0));
        dialog.show();
        // A one-slot array lets OrderCallback, PayStatusCallback and CloudResultHandler be built
        // before the SessionListener exists and still reach it once slot 0 is filled.
        PayListener[] listeners = {null};
        OrderCallback retry = new OrderCallback(image, status, message, session, key, listeners);
        PaymentChannelPanel retryBar = new PaymentChannelPanel(ctx, retry);
        // The retry bar is inserted at index 1, between the status text and the image, and is
        // built after the dialog is shown.
        content.addView((LinearLayout) retryBar.container, 1, new LinearLayout.LayoutParams(-1, -2));
        // The listener is put in the slot before the background work starts, so no callback can
        // find the slot still empty.
        listeners[0] = new SessionListener(this, image, session, status, retryBar, message, resultText,
            dialog, resultExtra, onDone);
        // Starts the session off the UI thread. PayStatusCallback runs on success and
        // CloudResultHandler on failure.
        AppExecutors.runOnDownloadThread(new CityQueryTask(this, 3),
            new PayStatusCallback(dialog, status, param, flags, retryBar, image, session, key, listeners),
            new CloudResultHandler(dialog, image, status, session, key, listeners));
    }

    public final void refreshActivity() {
        ((SettingsActivity) host).refreshList();
    }
}
