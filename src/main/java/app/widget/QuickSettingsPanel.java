/*
 * Builds a quick-settings panel from a parsed list of item keys and keeps each control in step
 * with system state. The constructor picks a layout by layoutMode: 0 makes a two-column grid of
 * ToggleTile and StepperTile cards, 1 splits compact icon buttons over two balanced rows, and any
 * other value puts them in one horizontal row; addTiles, addStepperButton and addToRow build the
 * compact forms. refreshStates reads Wi-Fi, Bluetooth, rotation, night mode, brightness and volume
 * and restyles whichever views were built; it runs at the end of construction, on attach, on
 * configuration change and through refresh. onTileClick and setOption change settings and then
 * post a delayed task on the main-thread handler, while the receiver and observer registered in
 * onAttachedToWindow are removed in onDetachedFromWindow.
 */
package app.widget;

import app.launcher.EventReceiver;
import app.launcher.AppUtils;
import app.launcher.ValueDispatcher;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.action.VolumeController;
import app.ui.ScaledContext;
import app.ui.UiStyle;
import app.voice.TaskRunner;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrerex.launcher.qcom.R;

import java.util.HashMap;
import java.util.List;

public final class QuickSettingsPanel extends LinearLayout implements Refreshable {
    /**
     * Item keys in display order, from WidgetUtils.parseItems; the layout branches, addToRow's
     * margin choice and the spacer logic all walk this list.
     */
    public final List keys;
    /**
     * Only set in layoutMode 1: the child count row 0 may reach before addToRow switches to row 1,
     * rounded up from half the total span so row 0 takes the extra one on an odd total.
     */
    public int halfWidth;
    /**
     * The two rows of layoutMode 1; stays null in the other modes, which is how addToRow tells the
     * single-row case apart.
     */
    public LinearLayout[] rows;
    public final EventReceiver receiver;
    /**
     * Registered on three Settings URIs in onAttachedToWindow and removed in onDetachedFromWindow;
     * it is built with the main-looper handler.
     */
    public final SettingsObserver observer;
    /**
     * Main-looper handler shared by the observer and the delayed tasks posted after a setting
     * change.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Key to icon for compact toggle buttons; refreshStates restyles each icon and its parent
     * button. Stays empty in grid mode.
     */
    public final HashMap iconViews = new HashMap();
    /**
     * Filled only in grid mode: key to card for each non-wide key, restyled by refreshStates.
     */
    public final HashMap toggleTiles = new HashMap();
    /**
     * Filled only in grid mode: key to stepper card for each wide key; refreshStates looks up only
     * "bright" and "vol" here to rewrite their labels.
     */
    public final HashMap stepperTiles = new HashMap();

    public QuickSettingsPanel(ScaledContext context, String itemsStr, int layoutMode) {
        super(context);
        this.receiver = new EventReceiver(this, 8);
        this.observer = new SettingsObserver(this, this.handler);
        // Only read after the mode-1 branch, so !fourGrid selects the grid for mode 0 and the
        // final else takes every other value.
        boolean fourGrid = layoutMode != 0;

        this.keys = WidgetUtils.parseItems(itemsStr);
        if (layoutMode == 1) {
            setOrientation(LinearLayout.VERTICAL);
            setGravity(17);
            int pad = UiStyle.dpToPx(context, 8.0f);
            setPadding(pad, pad, pad, pad);

            int totalSpan = 0;
            for (String k : (List<String>) this.keys) totalSpan += WidgetUtils.spanOf(k);
            // For example a total span of 5 gives halfWidth 3, so the first three buttons land in
            // row 0 and the rest in row 1; a total of 4 gives 2.
            this.halfWidth = (totalSpan + 1) / 2;

            this.rows = new LinearLayout[]{new LinearLayout(context), new LinearLayout(context)};
            for (int i = 0; i < 2; i++) {
                this.rows[i].setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                if (i > 0) rowParams.topMargin = UiStyle.dpToPx(context, 10.0f);
                addView(this.rows[i], rowParams);
            }
            // The rows must exist before this call because addToRow picks its target from them.
            addTiles(context);
            // Pad the shorter second row with an empty spacer so the tiles line up.
            if (this.rows[1].getChildCount() < this.rows[0].getChildCount()) {
                LinearLayout.LayoutParams cap = new LinearLayout.LayoutParams(0, UiStyle.dpToPx(context, 52.0f), 1.0f);
                boolean allWide = true;
                for (String k : (List<String>) this.keys) if (!WidgetUtils.isWide(k)) { allWide = false; break; }
                // Uses the same 52dp height and margin rule as addToRow, so the spacer takes
                // exactly one button's slot in row 1.
                cap.leftMargin = UiStyle.dpToPx(context, allWide ? 6.0f : 8.0f);
                this.rows[1].addView(new View(context), cap);
            }
        } else if (!fourGrid) {
            setOrientation(LinearLayout.VERTICAL);
            int pad = UiStyle.dpToPx(context, 14.0f);
            setPadding(pad, pad, pad, pad);
            LinearLayout currentRow = null;
            for (int i = 0; i < this.keys.size(); i++) {
                String key = (String) this.keys.get(i);
                // Each even index opens a new row; zero height with weight 1 gives every row an
                // equal share of the panel height.
                if (i % 2 == 0) {
                    currentRow = new LinearLayout(context);
                    currentRow.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
                    if (i > 0) rowParams.topMargin = UiStyle.dpToPx(context, 10.0f);
                    addView(currentRow, rowParams);
                }
                boolean isRight = i % 2 == 1;
                View tileView;
                // Wide keys get a stepper card whose dispatcher carries the key, the rest get a
                // toggle card; both are stored by key for refreshStates.
                if (WidgetUtils.isWide(key)) {
                    StepperTile adj = new StepperTile(context, WidgetUtils.iconResFor(key), key, new ValueDispatcher(6, this, key));
                    this.stepperTiles.put(key, adj);
                    tileView = adj.root;
                } else {
                    ToggleTile tile = new ToggleTile(this, context, key);
                    this.toggleTiles.put(key, tile);
                    tileView = tile.root;
                }
                // Weight 1 at zero width splits the row evenly; with an odd key count the last
                // tile sits alone and spans the full row.
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
                if (isRight) tileParams.leftMargin = UiStyle.dpToPx(context, 10.0f);
                currentRow.addView(tileView, tileParams);
            }
        } else {
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(17);
            int pad = UiStyle.dpToPx(context, 8.0f);
            setPadding(pad, pad, pad, pad);
            addTiles(context);
        }
        // Applies real states once all views exist; ToggleTile shows its off style until this
        // runs.
        refreshStates();
    }

    // Append one already-built child to the appropriate row (balanced) or the single row.
    public final void addToRow(ScaledContext context, ViewGroup child) {
        LinearLayout target;
        if (this.rows == null) {
            target = this;
        } else {
            // Compares the child count, not spans, against halfWidth, so each wide key's two
            // buttons count as two children.
            target = this.rows[0].getChildCount() < this.halfWidth ? this.rows[0] : this.rows[1];
        }
        float h = this.rows == null ? 48.0f : 52.0f;
        // Two-row buttons are 52dp tall and single-row ones 48dp, but never below UiStyle's
        // minimum touch height.
        int minH = Math.max(UiStyle.dpToPx(context, h), UiStyle.getMinTouchHeight(context));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, minH, 1.0f);
        // The first child in a row gets no left margin, so the row starts flush with the padding.
        if (target.getChildCount() > 0) {
            // Tighter spacing when every item is a stepper pair.
            boolean allWide = true;
            for (String k : (List<String>) this.keys) if (!WidgetUtils.isWide(k)) { allWide = false; break; }
            cp.leftMargin = UiStyle.dpToPx(context, allWide ? 6.0f : 8.0f);
        }
        target.addView(child, cp);
    }

    /**
     * Adds compact buttons in key order through addToRow, so in mode 1 the key order decides which
     * row each button lands in.
     */
    public final void addTiles(ScaledContext context) {
        for (String key : (List<String>) this.keys) {
            if (WidgetUtils.isWide(key)) {
                // Volume / brightness get a separate minus and plus button each.
                String label = WidgetUtils.labelFor(key);
                // The listener's third argument tells the buttons apart: 0 for minus, 1 for plus,
                // and 2 for the single toggle button built below.
                addStepperButton(context, WidgetUtils.iconResFor(key), R.drawable.ic_minus, label.concat("减"),
                        new AdjustClickListener(this, key, 0));
                addStepperButton(context, WidgetUtils.iconResFor(key), R.drawable.ic_plus, label.concat("加"),
                        new AdjustClickListener(this, key, 1));
            } else {
                int icon = WidgetUtils.iconResFor(key);
                String label = WidgetUtils.labelFor(key);
                AdjustClickListener toggleListener = new AdjustClickListener(this, key, 2);
                FrameLayout btn = new FrameLayout(context);
                btn.setBackground(UiStyle.createAccentRipple(context, 24.0f));
                btn.setContentDescription(label);
                ImageView img = UiStyle.createTintedImage(context, icon, UiStyle.disabledColor);
                btn.addView(img, new FrameLayout.LayoutParams(UiStyle.dpToPx(context, 22.0f), UiStyle.dpToPx(context, 22.0f), 17));
                btn.setOnClickListener(toggleListener);
                addToRow(context, btn);
                // The icon is stored rather than the button; refreshStates reaches the button
                // through the icon's parent, so the icon must stay a direct child of btn.
                this.iconViews.put(key, img);
            }
        }
    }

    /**
     * Builds one compact half of a stepper pair: the item's icon at 16dp followed by a 13dp minus
     * or plus badge, with a description naming the direction for accessibility.
     */
    public final void addStepperButton(ScaledContext context, int mainIcon, int badgeIcon, String description, View.OnClickListener listener) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setGravity(17);
        wrapper.setBackground(UiStyle.createAccentRipple(context, 24.0f));
        wrapper.setContentDescription(description);

        ImageView image = UiStyle.createTintedImage(context, mainIcon, UiStyle.disabledColor);
        wrapper.addView(image, new LinearLayout.LayoutParams(UiStyle.dpToPx(context, 16.0f), UiStyle.dpToPx(context, 16.0f)));

        ImageView badge = UiStyle.createTintedImage(context, badgeIcon, UiStyle.inactiveTextColor);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(UiStyle.dpToPx(context, 13.0f), UiStyle.dpToPx(context, 13.0f));
        badgeParams.leftMargin = UiStyle.dpToPx(context, 3.0f);
        wrapper.addView(badge, badgeParams);

        wrapper.setOnClickListener(listener);
        addToRow(context, wrapper);
    }

    /**
     * Refreshable entry point; does the same work as refreshStates.
     */
    @Override
    public final void refresh() {
        refreshStates();
    }

    public final void refreshStates() {
        Context ctx = getContext();

        // Icon buttons: highlighted background and light icon when on.
        for (java.util.Map.Entry e : (Iterable<java.util.Map.Entry>) this.iconViews.entrySet()) {
            ImageView img = (ImageView) e.getValue();
            Context statusCtx = getContext();
            boolean isOn;
            // Only these four keys have a readable state; any other key is drawn as off.
            switch ((String) e.getKey()) {
                case "wifi":
                    isOn = LauncherUtils.isWifiEnabled(statusCtx);
                    break;
                case "bt":
                    isOn = LauncherUtils.isBluetoothEnabled(statusCtx);
                    break;
                case "rotate":
                    isOn = LauncherUtils.isAutoRotateOn(statusCtx);
                    break;
                case "dark":
                    isOn = LauncherUtils.isNightMode(statusCtx);
                    break;
                default:
                    isOn = false;
                    break;
            }
            Context itemCtx = img.getContext();
            // On gets a stroked highlighted background and a light icon, off the plain accent
            // ripple and disabled-colour icon, both at the radius 24 used in addTiles.
            Drawable rippleBg = isOn
                    ? UiStyle.createRipple(itemCtx, UiStyle.createStrokedDrawable(itemCtx, UiStyle.strokeColor, 24.0f, UiStyle.highlightColor, 2.0f), 24.0f)
                    : UiStyle.createAccentRipple(itemCtx, 24.0f);
            ((View) img.getParent()).setBackground(rippleBg);

            int contentColor = isOn ? UiStyle.onAccentTextColor : UiStyle.disabledColor;
            img.setImageTintList(ColorStateList.valueOf(contentColor));
        }

        // Grid cards use the same key-to-state mapping as the icon buttons above.
        for (java.util.Map.Entry e : (Iterable<java.util.Map.Entry>) this.toggleTiles.entrySet()) {
            ToggleTile tile = (ToggleTile) e.getValue();
            Context stateCtx = getContext();
            boolean isOn;
            switch ((String) e.getKey()) {
                case "wifi":
                    isOn = LauncherUtils.isWifiEnabled(stateCtx);
                    break;
                case "bt":
                    isOn = LauncherUtils.isBluetoothEnabled(stateCtx);
                    break;
                case "rotate":
                    isOn = LauncherUtils.isAutoRotateOn(stateCtx);
                    break;
                case "dark":
                    isOn = LauncherUtils.isNightMode(stateCtx);
                    break;
                default:
                    isOn = false;
                    break;
            }
            tile.updateState(isOn);
        }

        HashMap map = this.stepperTiles;
        // Stepper cards exist only in grid mode, so both lookups return null in the compact modes
        // and the labels are skipped.
        StepperTile brightnessStepper = (StepperTile) map.get("bright");
        if (brightnessStepper != null) {
            TextView labelView = brightnessStepper.label;
            int pct = -1;
            try {
                // Scales the 0 to 255 system value to a percentage: 128 gives 128 * 100 / 255 =
                // 50.2, rounded to 50.
                pct = Math.round(Settings.System.getInt(ctx.getContentResolver(), "screen_brightness") * 100.0f / 255.0f);
            } catch (Throwable ignored) {
            }
            // pct stays -1 when the read throws, and then the label shows the name alone without a
            // number.
            String text = pct >= 0 ? AppUtils.concatIntBetween(pct, "亮度 ", "%") : "亮度";
            labelView.setText(text);
        }

        StepperTile volumeStepper = (StepperTile) map.get("vol");
        if (volumeStepper != null) {
            String text;
            // When VolumeController reports the volume as locked, a fixed label replaces the
            // percentage.
            if (VolumeController.isVolumeLocked(ctx)) {
                text = "车机音量";
            } else {
                StringBuilder sb = new StringBuilder("音量 ");
                AudioManager am = ctx.getSystemService(AudioManager.class);
                // Stream 3 is AudioManager.STREAM_MUSIC.
                int max = am.getStreamMaxVolume(3);
                // A max of 0 or less yields 0% instead of dividing by zero; for example volume 7
                // of max 15 gives 46.7, rounded to 47.
                int pct = max <= 0 ? 0 : Math.round(am.getStreamVolume(3) * 100.0f / max);
                text = AppUtils.appendIntAndText(pct, "%", sb);
            }
            volumeStepper.label.setText(text);
        }
    }

    /**
     * direction is 0 or 1 from the minus and plus buttons; only "vol" and "bright" change
     * anything, and a failed brightness write shows the no-permission toast.
     */
    public final void setOption(String key, int direction) {
        Context ctx = getContext();
        if ("vol".equals(key)) {
            VolumeController.adjustVolume(ctx, direction, 1);
        } else if ("bright".equals(key)) {
            if (!LauncherUtils.setBrightness(direction, ctx)) showNoPermissionToast("亮度");
        }
        // Each call, even for a key that changed nothing, schedules the follow-up task 300 ms
        // later on the main looper.
        this.handler.postDelayed(new TaskRunner(this, 5), 300L);
    }

    /**
     * Each case writes the opposite of the state read just now; changed stays false when the write
     * fails and no settings screen was opened instead.
     */
    public final void onTileClick(String key) {
        boolean changed = false;
        Context ctx = getContext();
        switch (key) {
            case "wifi":
                changed = LauncherUtils.setWifiOrOpenSettings(ctx, !LauncherUtils.isWifiEnabled(ctx));
                break;
            case "rotate":
                changed = LauncherUtils.setRotationOrOpenSettings(ctx, !LauncherUtils.isAutoRotateOn(ctx));
                break;
            case "dark":
                changed = LauncherUtils.setDarkTheme(ctx, !LauncherUtils.isNightMode(ctx));
                break;
            case "bt":
                if (LauncherUtils.setBluetooth(ctx, !LauncherUtils.isBluetoothEnabled(ctx))) {
                    changed = true;
                } else if (!MapLaunchHelper.isSystemUid()) {
                    changed = LauncherUtils.startActivitySafely(ctx, new Intent("android.settings.BLUETOOTH_SETTINGS"));
                }
                break;
            default:
                // Unknown keys return here, with no toast and no follow-up task.
                return;
        }
        if (!changed) showNoPermissionToast(WidgetUtils.labelFor(key));
        // The follow-up waits 800 ms here, longer than setOption's 300 ms.
        this.handler.postDelayed(new TaskRunner(this, 5), 800L);
    }

    public final void showNoPermissionToast(String feature) {
        // Message says there is no permission to toggle the named feature and that the
        // platform-signed build is needed.
        StringBuilder sb = new StringBuilder("没有权限切换");
        Toast.makeText(getContext(), sb.append(feature).append("（需要平台签名版）").toString(),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Wi-Fi, Bluetooth and volume changes arrive as broadcasts; brightness, rotation and night
        // mode are watched as settings below.
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        MapLaunchHelper.registerReceiverCompat(getContext(), this.receiver, filter, false);
        ContentResolver cr = getContext().getContentResolver();
        SettingsObserver obs = this.observer;
        // One observer serves all three URIs; notifyForDescendants is false, so only these exact
        // setting URIs trigger it.
        cr.registerContentObserver(Settings.System.getUriFor("screen_brightness"), false, obs);
        cr.registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), false, obs);
        cr.registerContentObserver(Settings.Secure.getUriFor("ui_night_mode"), false, obs);
        // State may have changed while detached, so it is reread as soon as the listeners are in
        // place.
        refreshStates();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Mirrors onAttachedToWindow: unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered, and one unregisterContentObserver call removes the
        // observer from all three URIs.
        getContext().unregisterReceiver(this.receiver);
        getContext().getContentResolver().unregisterContentObserver(this.observer);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can flip night mode, so states and colours are reread.
        refreshStates();
    }
}
