/*
 * Bundles unrelated UI callbacks into one Runnable: kind picks a branch in run(), and five untyped
 * slots carry what that branch needs, cast back to concrete types inside it. Branches cover a
 * prompt when the installer screen did not appear, opening help detail pages, a colour picker
 * dialog and its preview refresh, slider and key-capture labels, the grid layout picker, a map
 * navigation hand-off and the result of a cloud speech request. Every slot is an Object, so a task
 * built with the wrong argument order fails with a ClassCastException only when run() reaches that
 * cast.
 */
package app.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.action.ChoiceState;
import app.action.ConfigParser;
import app.action.IntentState;
import app.action.KeyLogHelper;
import app.action.MapLaunchHelper;
import app.action.RateLimitedLog;
import app.action.TriggerSpec;
import app.net.ApiException;
import app.settings.DialogClickListener3;
import app.settings.DockSettingsPage;
import app.settings.HelpPage;
import app.ui.ColorPickerView;
import app.ui.ThemeColors;
import app.ui.UiStyle;
import app.voice.SpeechPlayback;
import app.voice.TtsSpeaker;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.qcom.R;
import cn.elrerex.launcher.system.InstallResultReceiver;
import cn.elrerex.launcher.system.KeyMapService;
import app.sysinfo.SystemReport;
import launcher.ui.BoardApplyListener;
import launcher.ui.GridLayoutConfig;
import layout.Box;
import layout.CanvasLayout;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;

/** 几处界面刷新与回调共用的 Runnable，按 kind 分派。 */
public final class UiUpdateTask implements Runnable {
    public final int kind;

    public final Object target;

    public final Object data;

    public final Object extra;

    public final Object label;

    public final Object callback;

    /**
     * Parameter names do not match the slots: title goes to target, anchor to data, label to
     * extra, details to label and capLog to callback. Each branch reads the slots in this order.
     */
    public UiUpdateTask(Object title, Object anchor, Object label, Object details, Object capLog, int kind) {
        this.kind = kind;
        this.target = title;
        this.data = anchor;
        this.extra = label;
        this.label = details;
        this.callback = capLog;
    }

    /**
     * Fixes kind to 6. It stores the page in data, the colour holder in extra, the view that gets
     * the ripple background in label, the view that gets the stroked background in target and the
     * hex text view in callback.
     */
    public UiUpdateTask(DockSettingsPage demoTitle, int[] demoDot, TextView swatch, View swatchGlyph, TextView swatchDot) {
        this.kind = 6;
        this.data = demoTitle;
        this.extra = demoDot;
        this.label = swatch;
        this.target = swatchGlyph;
        this.callback = swatchDot;
    }

    @Override
    public final void run() {
        LinearLayout boardRow = null;
        String str = "";
        // _n stays 0 throughout, so every buf[_n] or span[_n] read below is element 0.
        int _n = 0;
        switch (kind) {
            case 0: {
                View view = (View)target;
                WindowFocusWatcher watcher = (WindowFocusWatcher)data;
                Activity activity = (Activity)extra;
                boolean[] leftFocus = (boolean[])label;
                ChoiceState installDeadline = (ChoiceState)callback;
                // Removes the focus listener first so it stops recording once this check runs; a
                // failure to remove it is ignored.
                try {view.getViewTreeObserver().removeOnWindowFocusChangeListener(watcher);} catch (Throwable ignored) {}
                if (!activity.isFinishing() && !activity.isDestroyed()) {String pkg = activity.getPackageName();
                    IntentState in = pkg != null ? (IntentState)InstallResultReceiver.pendingInstalls.get(pkg) : null;
                    // The dialog appears only when all of these hold: a pending install for this
                    // package exists and is not stopped, leftFocus[0] is still false, and the
                    // activity has window focus right now.
                    if (in != null && !in.stopped && !leftFocus[0] && activity.hasWindowFocus()) {
                            Intent pending = in.pendingIntent;
                            String tip = MapLaunchHelper.isXiaomi() ? "系统可能拦住了青禾弹出安装界面。点「打开安装界面」再试一次。\n\n小米 / 红米还是不行的话：到系统设置 → 应用设置 → 青禾 → 其他权限，打开「后台弹出界面」。" : "系统可能拦住了青禾弹出安装界面。点「打开安装界面」再试一次。";
                            var theme = UiStyle.themeConfig.isDark ? R.style.Theme_Yecai_Dialog : android.R.style.Theme_Material_Light_Dialog_Alert;
                            try {AlertDialog dialog = new AlertDialog.Builder(activity, theme).setTitle("安装界面没有弹出来").setMessage(tip).setPositiveButton("打开安装界面", new DialogClickListener(activity, installDeadline, pending, 0)).setNegativeButton("取消", null).create();
                                dialog.setOnShowListener(new DialogShowListener(dialog, 0));
                                // Any failure while building or showing the dialog is logged
                                // instead of thrown.
                                dialog.show();}catch (Throwable err) {RateLimitedLog.logError("SelfInstallWatch", err);}}}
                    return;}
            case 1: {
                String[] ss = SettingsActivity.KEYS;
                SettingsActivity activity = (SettingsActivity)target;
                String page = (String)data;
                // A non-null page is stored on the help page before the detail opens. A non-null
                // back value selects the variant that opens with a back target.
                if (page != null) {((HelpPage)activity.getPage(HelpPage.class)).selectedId = page;}
                String back = (String)extra;String title = (String)label;String body = (String)callback;
                if (back != null) {activity.openDetailWithBack(title, body, back);}
                else {activity.openDetail(title, body);}
                return;}
            case 2: {
                DockSettingsPage demoTitle = (DockSettingsPage)target;
                int hex;
                AlertDialog dialog;
                SettingsActivity activity;
                int[] demoDot;
                demoDot = new int[1];
                // demoDot is a one-element holder shared with the refresh task, the picker
                // callback and the confirm button. Its start value comes from applying the
                // Function in extra to the string in label.
                demoDot[0] = hex = (Integer) ((Function)extra).apply((String)label);
                var body = new LinearLayout(activity = demoTitle.activity);
                body.setOrientation(1);
                var demoTile = demoTitle.viewBuilder.newRow();
                demoTile.setGravity(16);
                var swatch = new View(activity);
                demoTile.addView(swatch, new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 34.0F), UiStyle.dpToPx(activity, 34.0F)));
                var swatchGlyph1 = UiStyle.createTextView(activity, str, 13.0F, UiStyle.disabledColor);
                demoTile.addView(swatchGlyph1, demoTitle.viewBuilder.leftMarginParams(12));
                body.addView(demoTitle.wrapInCard(demoTile), demoTitle.viewBuilder.topMarginParams(0));
                var picker = new ColorPickerView(activity);
                picker.setColor(hex);
                body.addView(picker, demoTitle.viewBuilder.topMarginParams(14));
                var refresh = new CardHost(demoTitle, swatch, demoDot, swatchGlyph1, 3);
                // Runs once right away so the swatch shows the starting colour before any pick.
                refresh.run();
                picker.setOnPick(new TaskCallback(15, demoDot, refresh));
                // Confirming hands demoDot to the Consumer in callback through
                // DialogClickListener3; cancelling never reaches that consumer.
                dialog = demoTitle.viewBuilder.createDialog().setTitle("自定义".concat((String) data)).setView(demoTitle.wrapWithPadding(body)).setPositiveButton("用这个", new DialogClickListener3(3, (Consumer)this.callback, demoDot)).setNegativeButton("取消", null).create();
                dialog.show();
                return;}
            case 3: {
                int[] demoDot = (int[])data;
                int l = demoDot[0];
                String str1 = l + (String)extra;
                ((TextView)target).setText(str1);
                // setProgress is called only when the bar differs from demoDot[0]. The IntConsumer
                // then receives that same value; for example, value 5 gives the text "5" followed
                // by the suffix string from extra.
                if (((SeekBar)label).getProgress() != demoDot[0]) {((SeekBar)label).setProgress(demoDot[0]);}
                int demoDotLast = demoDot[0];
                ((IntConsumer)callback).accept(demoDotLast);
                return;}
            case 4: {
                int[] demoDot = (int[])data;
                int[] buf = demoDot;
                String str1 = KeyMapService.keyCodeLabel(buf[_n]);
                ((TextView)target).setText(str1);
                String[] names = (String[])label;
                // An empty names[0] makes the detail show only the key code; otherwise the name is
                // joined to the code. The positive button, looked up with -1, is enabled only if
                // the dialog already has it.
                String swatchDot = names[0].isEmpty() ? "键码 " + buf[_n] : names[0] + " · 键码 " + buf[_n];
                ((TextView)extra).setText(swatchDot);
                var dialog = ((AlertDialog)callback).getButton(-1);
                if (dialog != null) {dialog.setEnabled(true);}
                return;
            }
            case 5: {
                TriggerSpec trigger = ((TriggerSpec[])target)[_n];
                String swatchDot = trigger.detail;
                ((TextView)data).setText(swatchDot);
                String type = trigger.type;
                StringBuilder sb = new StringBuilder();
                sb.append("从「" + KeyLogHelper.tagLabel(type) + "」认到");
                String summary = trigger.summary;
                // The summary is appended only when it is non-empty.
                if (!summary.isEmpty()) {sb.append("：").append(summary);}
                AbstractCollection allTags = (LinkedHashSet)extra;
                // With more than one tag, the other tags are listed after removing this trigger's
                // own label; a single tag adds no such line. Example: tags A, B and C, with this
                // trigger labelled B, list A and C.
                if (allTags.size() > 1) {ArrayList<String> others = new ArrayList<String>(allTags);
                    others.remove(KeyLogHelper.tagLabel(type));
                    sb.append("\n（").append(String.join("、", others)).append("里也看到了）");}
                // Types "bc" and "log" get an extra line saying such a trigger is only heard: it
                // cannot block the original reaction or tell a long press apart.
                if ("bc".equals(type) || "log".equals(type)) {sb.append("\n这一路只能「听到」：拦不住车机原来的反应，也分不出长按。");}
                ((TextView)label).setText(sb);
                var dialog = ((AlertDialog)callback).getButton(-1);
                if (dialog != null) {dialog.setEnabled(true);}
                return;}
            case 6: {
                DockSettingsPage demoTitle = (DockSettingsPage)data;
                int chromeTheme;
                GradientDrawable diamond;
                RippleDrawable btnBg;
                TextView chDetail;
                int[] demoDot = (int[])extra;
                int[] buf = demoDot;
                // Colours are derived from the chosen seed demoDot[0] and the page's highlighted
                // flag. Both the ripple and the stroked outline use the derived highlight colour.
                var c = ThemeColors.fromSeed(buf[_n], demoTitle.highlighted);
                int via = c.highlightColor;
                SettingsActivity swatchDot = demoTitle.activity;
                btnBg = UiStyle.createRippleBackground(swatchDot, via, 12.0F);
                ((TextView)label).setBackground(btnBg);
                int swatchDot1 = via;
                int neutral = swatchDot1;
                chromeTheme = c.onHighlightColor;
                diamond = UiStyle.createStrokedDrawable(swatchDot, via, 17.0F, chromeTheme, 2.0F);
                ((View)target).setBackground(diamond);
                int adjusted = 0;
                // The adjusted note is appended only when the derived highlight differs from the
                // seed; otherwise nothing is added after the hex.
                if (neutral != buf[0]) adjusted = 1;
                // Masking with 0xFFFFFF drops alpha before formatting, so 0xFF1E88E5 prints as
                // #1E88E5, always as six upper-case hex digits under Locale.US.
                StringBuilder append = new StringBuilder().append(String.format(Locale.US, "#%06X", swatchDot1 & 0xFFFFFF));
                String chiplet;
                if (adjusted != 0) {chiplet = "（已调深，保证看得清）";} else {chiplet = str;}
                chDetail = (TextView)callback;chDetail.setText(append.append(chiplet).toString());
                return;}
            case 7: {
                GridLayoutConfig demoTitle = (GridLayoutConfig)target;
                demoTitle.getClass();
                Context ctx = (Context)extra;
                //页签：高亮当前模式那一项（第 0 个子视图跳过）
                for (int i = 0;i < ((LinearLayout)this.data).getChildCount();i ++) {View chDetail = ((LinearLayout)this.data).getChildAt(i);
                    // Child i is active when widgetBarMode equals i - 1, so child 1 matches mode
                    // 0, child 2 matches mode 1, and so on.
                    if (chDetail instanceof TextView && i > 0) {boolean active = demoTitle.widgetBarMode == i - 1;
                        chDetail.setBackground(UiStyle.createRipple(ctx, active ? UiStyle.createRipple(ctx, UiStyle.createFilledDrawable(ctx, 16.0F, false), 16.0F) : UiStyle.createStrokedDrawable(ctx, UiStyle.strokeColor, 16.0F, UiStyle.trackColor, 1.0F), 16.0F));
                        TextView txt = (TextView)chDetail;
                        int color = active ? UiStyle.activeTextColor : UiStyle.inactiveTextColor;
                        txt.setTextColor(color);}}
                //每行 4 个选项；按列 × 行切出盒子，盒子太小的选项置灰
                LinearLayout grid = (LinearLayout)label;
                grid.removeAllViews();
                int[][] spans = (int[][])this.callback;
                // A new row starts at every index divisible by 4, and boardRow keeps pointing at
                // it for the options that follow.
                for (int i = 0;i < spans.length;i ++) {if (i % 4 == 0) {boardRow = new LinearLayout(ctx);
                    boardRow.setOrientation(0);
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                    rowLp.topMargin = UiStyle.dpToPx(ctx, 8.0F);
                    grid.addView(boardRow, rowLp);}
                    int[] span = spans[i];
                    // Each entry of spans is read as a column count, then a row count.
                    int boardRowLast = span[_n];int boardRow1 = span[1];
                    int mode = demoTitle.widgetBarMode;
                    boolean landscape = !demoTitle.portrait;
                    var board = CanvasLayout.forOrientation(landscape);
                    // A nonzero mode takes 6 rows out of the board for the bar. Mode 2 puts that
                    // band on top and shifts the app boxes down by 6; any other nonzero mode
                    // places it at row flow, below them.
                    int bt = mode != 0 ? 6 : 0;int topReserve = mode == 2 ? bt : 0;
                    int flow = board.rows - bt;
                    var xs = new int[boardRowLast];
                    // Columns are split as evenly as possible, with the remainder going to the
                    // leftmost ones: 20 columns over 3 give 7, 7 and 6. Rows are split the same
                    // way into ys.
                    int baseX = board.cols / boardRowLast;int restX = board.cols % boardRowLast;int i5 = 0;
                        while (true) {
                        if (i5 >= boardRowLast)
                        break;
                        xs[i5] = baseX + (i5 < restX ? 1 : 0);
                        i5++;
                    }
                    var ys = new int[boardRow1];
                    int y = 0;int baseY = flow / boardRow1;int restY = flow % boardRow1;int i6 = 0;
                        while (true) {
                        if (i6 >= boardRow1)
                        break;
                        ys[i6] = baseY + (i6 < restY ? 1 : 0);
                        i6++;
                    }
                    for (int j = 0;j < boardRow1;j ++) {int cw = 0;
                        // Boxes are appended row by row, left to right. Each id is the list size
                        // before the add, and x advances by the widths already placed in that row.
                        for (int cx = 0;cx < boardRowLast;cx ++) {int id = board.boxes.size();var axisLimits = new Box(id, cw, y + topReserve, xs[cx], ys[j]);
                            board.boxes.add(axisLimits);
                            cw += xs[cx];}
                        y += ys[j];}
                    if (mode != 0) {int id = board.boxes.size();var box = new Box(id, 0, mode == 2 ? 0 : flow, board.cols, bt);
                        board.boxes.add(box);}
                    int[] areaGrid = new int[2];
                    // Feasibility is judged on the first box only: its cell size is scaled by
                    // unitWidth and unitHeight, then reduced by gap. Example: width 5, unitWidth
                    // 40.4 and gap 8 give round(202) - 8 = 194.
                    Box iconBox = (Box)board.boxes.get(0);
                    int iconSize = iconBox.width;int iconSize1 = iconBox.height;
                    int waste = demoTitle.gap;
                    areaGrid[0] = Math.round(iconSize * demoTitle.unitWidth) - waste;
                    areaGrid[1] = Math.round(iconSize1 * demoTitle.unitHeight) - waste;
                    int sw = iconBox.width;int sh = iconBox.height;int sx = areaGrid[0];int sy = areaGrid[1];
                    var floor = SystemReport.getGridSpan("app", landscape);
                    var phoneMin = SystemReport.getWindowBounds("app", landscape);
                    // An option is usable only if the box meets the minimum cell span and its
                    // pixel size meets the minimum window size, both looked up for "app" in this
                    // orientation.
                    boolean feasible = sw >= floor[0] && sh >= floor[1] && sx >= phoneMin[0] && sy >= phoneMin[1];
                    TextView demoBg;
                    String str2 = boardRowLast + " × " + boardRow1;
                    if (!feasible) {str2 = str2 + "\n太小";}
                    // The listener receives the feasibility flag along with the column and row
                    // counts, the pixel sizes and the built board.
                    demoBg = UiStyle.createButton(ctx, str2, false, new BoardApplyListener(demoTitle, feasible, boardRowLast, boardRow1, areaGrid, board));
                    demoBg.setGravity(17);
                    if (!feasible) {demoBg.setAlpha(0.45F);}
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0F);
                    if (i % 4 != 0) {lp.leftMargin = UiStyle.dpToPx(ctx, 8.0F);}
                    boardRow.addView(demoBg, lp);}
                // Pads the last row with blank weighted views so its buttons keep the width they
                // have in full rows. Six options leave 2 in the last row, so 2 blanks are added; a
                // multiple of 4 starts out at 0 and adds none, and with no options boardRow stays
                // null.
                if (boardRow != null) {for (int out = spans.length % 4;out > 0 && out < 4;out ++) {var blank = new View(ctx);
                        var lp = new LinearLayout.LayoutParams(0, 1, 1.0F);
                        lp.leftMargin = UiStyle.dpToPx(ctx, 8.0F);
                        boardRow.addView(blank, lp);}}
                return;}
            case 8: {
                // Forwards the context and the three strings to navigateTo, with null as the fifth
                // argument and the parser from callback.
                MapLaunchHelper.navigateTo((Context)target, (String)data, (String)extra, (String)label, null, (ConfigParser)callback);
                return;}
            default: {
                // Handles a finished cloud speech request: data is the session key, extra the
                // expected session, label the error and callback the audio file.
                TtsSpeaker speaker = (TtsSpeaker)target;
                SpeechPlayback st = (SpeechPlayback)speaker.sessions.get((String)data);
                // Late results are dropped: nothing happens unless the stored session is still the
                // same object as extra and has no player yet. The pending endTask is cancelled
                // before anything else.
                if (st == (SpeechPlayback)extra && st.player == null) {speaker.mainHandler.removeCallbacks(st.endTask);
                    Throwable err = (Throwable)label;
                    File Atf = (File)callback;
                    // Success needs a null error and a non-null file. A successful playFile clears
                    // lastSpokenError, and a failed one reports with 60000.
                    if (err == null && Atf != null) {st.audioFile = Atf;
                        if (speaker.playFile((String)data, st)) {speaker.lastSpokenError = "";}
                        else {speaker.onCloudFailure(60000L, (String)data, "放不了");}}
                    else {if (err instanceof CompletionException && err.getCause() != null) {err = err.getCause();}
                        // A CompletionException is unwrapped to its cause first; only an
                        // ApiException supplies an error code.
                        String code = err instanceof ApiException ? ((ApiException)err).errorCode : str;
                        // These four codes pass 1800000 instead of 60000. If both error and file
                        // were null, err stays null and the fixed fallback message is passed.
                        boolean stop = "member_required".equals(code) || "month_cap".equals(code) || "too_many".equals(code) || "bad_voice".equals(code);
                        speaker.onCloudFailure(stop ? 1800000L : 60000L, (String)data, err == null ? "没拿到" : err.getMessage());}}}};}}
