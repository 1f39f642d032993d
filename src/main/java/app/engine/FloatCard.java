/*
 * Implements a card for one installed app that never hosts the app itself: tapping it opens the
 * app through FreeformLauncher. createView builds one of two layouts, chosen by
 * MapLaunchHelper.isNotSystemUid(). One is an outlined tile with a corner badge and an extra
 * action line for navigation apps; the other is a plain centered tile. The remaining Card methods
 * are mostly no-ops: the card reports display id -1, has no snapshot, and requestSnapshot answers
 * its callback with null at once. Only start and release change state, setting it to 2 and 0.
 */
package app.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.action.AppRepository;
import app.action.MapLaunchHelper;
import app.launcher.AppUtils;
import app.ui.UiStyle;
import launcher.ui.ActionClickListener4;

public final class FloatCard implements Card {

    /**
     * appSource and packageName are fixed at construction; createView asks appSource for the icon
     * and label on every call, so a recreated view picks up current values.
     */
    public final AppRepository appSource;
    public final String packageName;

    /**
     * Read through getState; it starts at 0, start() sets it to 2 and release() sets it back to 0,
     * and nothing else in this class writes it.
     */
    public int state = 0;

    public FloatCard(AppRepository appSource, String packageName) {
        this.appSource = appSource;
        this.packageName = packageName;
    }

    @Override
    public View createView(Context context) {
        // The layout is chosen on each call, so the same card can produce either layout if the uid
        // check changes between calls.
        if (MapLaunchHelper.isNotSystemUid()) {
            FrameLayout layer = new FrameLayout(context);
            // The ripple and the outline share the same 14 radius, so the press feedback follows
            // the outlined corners.
            layer.setBackground(UiStyle.createRipple(context,
                    UiStyle.createOutlinedDrawable(context, UiStyle.hintColor, 14),
                    14
            ));

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            int padding = UiStyle.dpToPx(context, 12);
            content.setPadding(padding, padding, padding, padding);

            ImageView icon = new ImageView(context);
            icon.setImageDrawable(appSource.getIcon(packageName));
            // The icon is forced to a 56dp square whatever the drawable's own size.
            content.addView(icon, new LinearLayout.LayoutParams(
                    UiStyle.dpToPx(context, 56), UiStyle.dpToPx(context, 56)));

            TextView name = UiStyle.createBoldTextView(context, appSource.labelOf(packageName),
                    17, UiStyle.inactiveTextColor);
            // Keeps a long label on one line, cut with an ellipsis at the end, so the hint and
            // action lines below keep their place.
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nameParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = UiStyle.dpToPx(context, 10);
            content.addView(name, nameParams);

            TextView hint = UiStyle.createTextView(context, "点一下全屏打开", 13, UiStyle.disabledColor);
            LinearLayout.LayoutParams hintParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintParams.topMargin = UiStyle.dpToPx(context, 4);
            content.addView(hint, hintParams);

            // 是导航应用、又没有装任何可用的悬浮地图时，提示去下载；否则说明普通版的限制。
            TextView action = null;
            // For a navigation app, the loop looks for at least one candidate package that is
            // installed and also is the first AMAP_PACKAGES entry, passes isAllowedPackage, or is
            // in FloatMapScanner.otherApps.
            if (MapLaunchHelper.isNavApp(context, packageName)) {
                FloatMapManager loader = FloatMapManager.getInstance(context);
                boolean any = false;
                for (String str : (ArrayList<String>) FloatMapManager.getCandidatePackages()) {
                    if (loader.isInstalled(str)
                            && (str.equals(FloatMapManager.AMAP_PACKAGES[0])
                                    || FloatMapManager.isAllowedPackage(str)
                                    || FloatMapScanner.otherApps.contains(str))) any = true;
                    // any is never reset to false, so the loop stops at the first qualifying
                    // package.
                    if (any) break;
                }
                // No qualifying package: show a highlighted, tappable prompt. Vertical padding is
                // half the side padding, e.g. 8dp left and right, 4dp top and bottom.
                if (!any) {
                    action = UiStyle.createTextView(context,
                            "没有悬浮地图？去下载", 13, UiStyle.highlightColor);
                    int actionPadding = UiStyle.dpToPx(context, 8);
                    action.setPadding(actionPadding, actionPadding / 2, actionPadding, actionPadding / 2);

                    action.setOnClickListener(new ActionClickListener4(6, context));
                }
            }
            // This fallback covers non-navigation apps and navigation apps where a qualifying
            // package was found, so action is never null when it is added below.
            if (action == null) {
                action = UiStyle.createTextView(context,
                        "普通版只有地图能浮在桌面上", 12, UiStyle.hintColor);
            }
            LinearLayout.LayoutParams actionParams = AppUtils.gravityParams(action,
                    Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionParams.topMargin = UiStyle.dpToPx(context, 2);
            content.addView(action, actionParams);

            // content fills the whole frame. The badge is added afterwards, so FrameLayout draws
            // it on top of content.
            layer.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // 右上角的「全屏打开」角标
            TextView badge = UiStyle.createTextView(context, "↗ 全屏打开", 12, UiStyle.disabledColor);
            int badgePadding = UiStyle.dpToPx(context, 8);
            badge.setPadding(badgePadding, UiStyle.dpToPx(context, 2), badgePadding, UiStyle.dpToPx(context, 2));
            badge.setBackground(UiStyle.createStrokedDrawable(context, Color.TRANSPARENT, 10, UiStyle.trackColor, 1));
            // The badge is anchored to the top-end corner, inset 8dp from the top and the right.
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.TOP);
            badgeParams.topMargin = UiStyle.dpToPx(context, 8);
            badgeParams.rightMargin = UiStyle.dpToPx(context, 8);
            layer.addView(badge, badgeParams);

            // The hint is a separate TextView, so the frame's description repeats the label and
            // the tap hint for accessibility services.
            layer.setContentDescription(appSource.labelOf(packageName) + "，点一下全屏打开");
            // Mode 1 reaches FreeformLauncher's default branch, which calls launchOnAnyDisplay
            // directly and never tries a freeform window.
            layer.setOnClickListener(new FreeformLauncher(this, context, 1));
            return layer;
        } else {
            // Plain tile: larger 72dp icon, 18 text size, no badge and no action line.
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setBackground(UiStyle.createRippleBackground(context, UiStyle.surfaceColor, 0));

            ImageView icon = new ImageView(context);
            icon.setImageDrawable(appSource.getIcon(packageName));
            root.addView(icon, new LinearLayout.LayoutParams(
                    UiStyle.dpToPx(context, 72), UiStyle.dpToPx(context, 72)));

            TextView name = UiStyle.createBoldTextView(context, appSource.labelOf(packageName),
                    18, UiStyle.inactiveTextColor);
            LinearLayout.LayoutParams nameParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = UiStyle.dpToPx(context, 14);
            root.addView(name, nameParams);

            // The hint uses its own isSystemUid check: a window-permission notice when it holds,
            // otherwise a note to press home to come back.
            TextView hint = UiStyle.createTextView(context,
                    MapLaunchHelper.isSystemUid() ? "点按打开 · 本机没有窗口权限"
                            : "点按全屏打开，按主页键回来",
                    13, UiStyle.disabledColor);
            LinearLayout.LayoutParams hintParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintParams.topMargin = UiStyle.dpToPx(context, 6);
            root.addView(hint, hintParams);

            // Mode 0 makes FreeformLauncher try a freeform window sized to this view's on-screen
            // rectangle before falling back to a normal launch.
            root.setOnClickListener(new FreeformLauncher(this, context, 0));
            return root;
        }
    }

    /**
     * -1 keeps this card out of FloatWindowManager.getMapApps, which only collects cards with a
     * display id of 0 or more.
     */
    @Override public int getDisplayId() {return -1;}

    @Override public Bitmap getSnapshot() {return null;}
    @Override public void setSnapshot(Bitmap bmp) {}
    @Override public void setScale(float x) {}

    @Override public int getState() {return state;}
    @Override public void start() {state = 2;}
    @Override public void prepare() {}
    @Override public void setActive(boolean active) {}
    @Override public void release() {state = 0;}

    /**
     * No snapshots: canSnapshot is false, and requestSnapshot calls back with null synchronously.
     */
    @Override public boolean canSnapshot() {return false;}
    @Override public void setPriority(int idx) {}
    @Override public void onEvent(TaskStackSnapshot snapshot, long displayId, boolean flag) {}

    @Override public void requestSnapshot(SnapshotCallback callback) {callback.onBitmap(null);}
    @Override public void detach() {}

    /**
     * The title is the raw package name, not the label shown in the view.
     */
    @Override public String getTitle() {return this.packageName;}
    @Override public String getPackageName() {return null;}

}
