/*
 * Static helpers that turn widget key strings ("media", "quick:wifi,vol", "pet:<id>", "pip:<id>")
 * into icons, titles and size tables, then pick a layout level by fitting those sizes into the
 * space available. Key strings pass through parseItems or normalizeKey, then preferredSize,
 * sizeFor or sizeVariant, and chooseLayout weighs those results with fitRatio and adjustFit.
 * Offscreen previews come from fitDimensions, then createCanvasBitmap, then createBackground and
 * drawWidget. Shared mutable state is limited to the static text colors, which refreshColors
 * recomputes only when its lastKey fingerprint changes, and fontFactor, which sizeVariant reads
 * for the media card. Several methods read YecaiApp.instance without a null check, so the
 * application object must already exist.
 */
package app.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.launcher.ActionTask2;
import app.launcher.AppUtils;
import app.pet.BackgroundTask;
import app.pet.PetRegistry;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;
import app.desktop.LayoutConfig;
import app.action.ActionDispatcher;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.ui.ThemeColors;
import app.ui.UiStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * 组件共用的颜色、尺寸计算与预览绘制工具方法。
 * 颜色缓存以 lastKey 作为配置指纹，仅在相关配置变化时重算。
 */
public abstract class WidgetUtils {

    /**
     * Extra font scale read only by sizeVariant for the media card; at 1.0 it adds nothing to the
     * media heights.
     */
    public static float fontFactor = 1.0f;
    /**
     * Widget text colors written only by refreshColors; they follow the theme text colors unless a
     * nonzero accent is configured.
     */
    public static int colorPrimary, colorSecondary, colorTertiary;
    /**
     * Fingerprint of the inputs used by the last refreshColors run; a call whose inputs give the
     * same value returns early without touching the colors.
     */
    public static int lastKey = 1;

    // 托盘开关工具箱的 Key 顺序
    public static final String[] toggleKeys = { "wifi", "bt", "dark", "rotate", "vol", "bright" };
    
    // 标准卡片组件的 Key 顺序
    public static final String[] cardKeys = {
        "media","lyrics","weather","clock",
        "quick","pet","monitor","shortcuts",
        "speed", "satellite", "parking", "dest"
    };

    // 图标映射
    public static int iconResFor(String key) {
        // Unknown keys, including card keys, fall back to the generic widget icon.
        switch (key) {
            case "wifi": return R.drawable.ic_wifi;
            case "bt": return R.drawable.ic_bluetooth;
            case "dark": return R.drawable.ic_dark_mode;
            case "rotate": return R.drawable.ic_rotate;
            case "vol": return R.drawable.ic_volume;
            case "bright": return R.drawable.ic_sun;
            default: return R.drawable.ic_widget;
        }
    }

    public static String labelFor(String key) {
        // Unknown keys are returned unchanged, so the label of an unlisted key is the key itself.
        switch (key) {
            case "wifi": return "Wi-Fi";
            case "bt": return "蓝牙";
            case "dark": return "深色模式";
            case "rotate": return "自动旋转";
            case "vol": return "音量";
            case "bright": return "亮度";
            default: return key;
        }
    }

    // 解析快捷开关的 quick:wifi,bt,... 格式（跳过不识别项，去重，并强制执行排版宽度限制）
    public static List<String> parseItems(String quickKey) {
        List<String> parsedKeys = new ArrayList<>();
        String key = quickKey;
        
        // "quick2" is shorthand for a brightness plus volume panel; any other value without the
        // "quick:" prefix, including null and plain "quick", gets the wifi, bt, vol default.
        if ("quick2".equals(key)) key = "quick:bright,vol";
        if (key == null || !key.startsWith("quick:")) key = "quick:wifi,bt,vol";
        
        // Running sum of spans; each kept item adds 1, or 2 for vol and bright, and an item that
        // would push the sum past 4 is dropped while later items can still fit. For
        // "quick:vol,bright,wifi", vol brings it to 2 and bright to 4, so wifi is dropped and the
        // result is [vol, bright].
        int currentTotalSpan = 0;
        for (String item : key.substring("quick:".length()).split(",")) {
            String trimmedKey = item.trim();
            boolean isValid = false;
            
            for (String validKey : toggleKeys) {
                if (validKey.equals(trimmedKey)) {
                    isValid = true;
                    break;
                }
            }
            
            if (isValid) {
                // Duplicates are skipped before the span check, so a repeated key never uses up
                // space.
                if (!parsedKeys.contains(trimmedKey)) {
                    // 限制 quick 列表的总宽度跨度最多只能为 4（即 2 个 wide 控件或 4 个普通控件）
                    if (currentTotalSpan + spanOf(trimmedKey) <= 4) {
                        parsedKeys.add(trimmedKey);
                        currentTotalSpan += spanOf(trimmedKey);
                    }
                }
            }
        }
        
        // When every item is unknown or dropped, the parse is retried with the default list, which
        // spans 4 (1+1+2) and is never empty, so the recursion ends after one level.
        if (parsedKeys.isEmpty()) return parseItems("quick:wifi,bt,vol");
        return parsedKeys;
    }
    
    // 宽控件（横跨两格的屏幕亮度和音量调节器）
    public static boolean isWide(String toggleKey) { 
        return spanOf(toggleKey) == 2; 
    }
    
    // 计算单个控件在布局表格中占据的格子数（1或2）
    public static int spanOf(String toggleKey) { 
        // Only the volume and brightness sliders take two cells; every other key, including
        // unknown ones, takes one.
        return ("vol".equals(toggleKey) || "bright".equals(toggleKey)) ? 2 : 1; 
    }
    
    // 返回所有勾选开关的中文拼接预览文字（中间穿插、符号）
    public static String labelsText(String configKey) {
        StringBuilder builder = new StringBuilder();
        for (String name : parseItems(configKey)) {
            if (builder.length() > 0) builder.append('、');
            builder.append(labelFor(name));
        }
        return builder.toString();
    }

    // 根据主题色设置与当前配色重新计算组件文字颜色
    public static synchronized void refreshColors() {
        // Before the app finishes initializing there is no recipe to read, so accent 0 makes the
        // colors follow the plain theme text colors.
        YecaiApp app = YecaiApp.instance;
        int accent;
        if (app != null && app.initialized) {
            accent = app.ruleEngine.getRecipe().accent;
        } else {
            accent = 0;
        }
        // Mixes surface color, accent, text color and the dark flag into one int, so a change to
        // any of them normally triggers a recompute.
        int key = UiStyle.surfaceColor * 17 + accent * 31 + UiStyle.textColor + (UiStyle.theme.dark ? 1 : 0);
        if (key == lastKey) return;
        lastKey = key;
        if (accent == 0) {
            // Without an accent the three levels are copied straight from UiStyle.
            colorPrimary = UiStyle.textColor;
            colorSecondary = UiStyle.secondaryTextColor;
            colorTertiary = UiStyle.textTertiaryColor;
            return;
        }
        // The accent is first adjusted against the surface color for the current dark or light
        // theme, and the adjusted color becomes the primary text color.
        int tinted = ThemeColors.ensureContrast(accent, UiStyle.surfaceColor, UiStyle.theme.dark);
        int rgb = tinted & 0xffffff;
        colorPrimary = tinted;
        // The lower levels keep the tinted RGB with alpha 214 (about 84%) and 179 (178.5 rounds
        // up, about 70%), so they fade against the surface the same way the theme's own secondary
        // colors would.
        colorSecondary = Math.round(214.2f) << 24 | rgb;
        colorTertiary = rgb | Math.round(178.5f) << 24;
    }

    // 各组件的默认尺寸，quick 组件按所选开关计算
    public static float[] preferredSize(String key) {
        if (key == null) return null;
        if (isQuick(key)) {
            List<String> items = parseItems(key);
            // For "quick:wifi,bt,vol" the count is 3, which gives 2 rows of 112 (a one-cell item
            // is present), so the height is 28 + 224 + 10 = 262 and the width is 320.
            int count = items.size();
            
            // 按每行两个控件计算所需行数
            int rows = Math.max(1, (count + 1) / 2);
            
            boolean anyNormal = false;
            for (String item : items) {
                if (!isWide(item)) {
                    anyNormal = true;
                    break;
                }
            }
            
            // All-slider panels use 100 per row; any one-cell toggle raises every row to 112.
            float rowHeight = anyNormal ? 112f : 100f;
            float totalHeight = 28f + rows * rowHeight + (rows - 1) * 10;
            
            float defaultWidth = (count >= 2) ? 320f : 200f;
            return new float[]{ defaultWidth, totalHeight };
        }
        // Pet and lyrics cards, like unknown keys, have no preferred size; sizeVariant then
        // returns null, and chooseLayout answers with its start level and fit 1.
        if (isPet(key)) return null;
        
        switch (key) {
            case "media":     return new float[]{ 250f, 210f };
            case "lyrics":    return null;
            case "weather":   return new float[]{ 250f, 210f };
            case "clock":     return new float[]{ 200f, 150f };
            case "monitor":   return new float[]{ 250f, 205f };
            case "shortcuts": return new float[]{ 320f, 220f };
            case "speed":     return new float[]{ 200f, 150f };
            case "satellite": return new float[]{ 260f, 170f };
            case "parking":   return new float[]{ 200f, 150f };
            case "dest":      return new float[]{ 260f, 150f };
            default:          return null;       
        }
    }

    public static float[] sizeFor(String key) {
        if (key == null) return null;
        if (isQuick(key)) {
            int trackCount = 0;
            // Minimum width is 8 plus 32 per occupied cell, never under 60. The default list takes
            // 4 cells, so its width is 136; a lone "wifi" would give 40, which is raised to 60.
            for (String item : parseItems(key)) trackCount += spanOf(item);
            return new float[] { Math.max(60, 8 + trackCount * 32), 56f };
        }
        if (isPet(key)) return null;
        
        switch (key) {
            case "media":     return new float[] { 180f, 64f };
            case "lyrics":    return null; // 歌词无最小尺寸
            case "weather":   return new float[] { 160f, 64f };
            case "clock":     return new float[] { 130f, 64f };
            case "monitor":   return new float[] { 160f, 56f };
            case "shortcuts": return new float[] { 160f, 56f };
            case "speed":     return new float[] { 130f, 64f };
            case "satellite": return new float[] { 170f, 64f };
            case "parking":   return new float[] { 130f, 56f };
            case "dest":      return new float[] { 140f, 64f };
            // Unlike preferredSize, an unknown key still gets a minimum size of 130 by 64.
            default:          return new float[] { 130f, 64f };
        }
    }

    public static String currentWidgetKey() {
        // Returns the recipe's music app package only when it is set and the hub reports it as
        // installed; otherwise null means "no usable music app".
        String app = YecaiApp.instance.ruleEngine.getRecipe().musicApp;
        if (app == null || app.isEmpty() || !YecaiApp.instance.hub.isInstalled(app)) return null;
        return app;
    }

    public static boolean isQuick(String key) { 
        return key != null && ("quick".equals(key) || "quick2".equals(key) || key.startsWith("quick:")); 
    }
    
    public static  boolean isPet(String key) { 
        return key != null && ("pet".equals(key) || key.startsWith("pet:")); 
    }

    public static String normalizeKey(String key) {
        // Gives one canonical string per widget: pet keys are rebuilt from a resolved id, and
        // quick keys from the filtered list, so "quick2" becomes "quick:bright,vol" and plain
        // "quick" becomes "quick:wifi,bt,vol".
        if (isPet(key)) return toPetKey(petIdOf(key));
        return isQuick(key) ? toQuickKey(parseItems(key)) : key;
    }

    public static int cardIconRes(String key) {
        // pip keys are checked first. A null key passes all three checks and reaches the string
        // switch, which throws NullPointerException, so callers must pass a non-null key.
        if (pipIdOf(key) != null) return R.drawable.ic_layout;
        if (isQuick(key)) return R.drawable.ic_tune;
        if (isPet(key)) return R.drawable.ic_pet;
        switch (key) {
            case "media":     return R.drawable.ic_play;
            case "lyrics":    return R.drawable.ic_lyrics;
            case "weather":   return R.drawable.ic_wx_partly;
            case "monitor":   return R.drawable.ic_monitor;
            case "shortcuts": return R.drawable.ic_apps;
            case "speed":     return R.drawable.ic_speed;
            case "satellite": return R.drawable.ic_satellite;
            case "parking":   return R.drawable.ic_clock; 
            case "dest":      return R.drawable.ic_home_open;
            default:          return R.drawable.ic_widget;
        }
    }

    public static String titleFor(String key) {
        // Same order as cardIconRes, including the requirement that key is not null.
        if (pipIdOf(key) != null) return "画中画";
        if (isQuick(key)) return "快捷开关";
        if (isPet(key)) return "萌伴";
        switch (key) {
            case "media":     return "媒体";
            case "lyrics":    return "歌词";
            case "weather":   return "天气";
            case "clock":     return "时钟";
            case "monitor":   return "系统监控";
            case "shortcuts": return "快捷图标";
            case "speed":     return "车速";
            case "satellite": return "卫星";
            case "parking":   return "停车计时";
            case "dest":      return "常用目的地";
            default:          return "组件";
        }
    }

    public static String toQuickKey(List<String> items) { 
        // Joins the items in list order with commas; an empty list yields the bare "quick:"
        // prefix, which parseItems then treats as the default list.
        StringBuilder builder = new StringBuilder("quick:"); 
        for (int i = 0; i < items.size(); i++) { 
            if (i > 0) builder.append(','); 
            builder.append(items.get(i)); 
        } 
        return builder.toString(); 
    }
    
    public static String toPetKey(String id) { 
        return AppUtils.concat("pet:", id); 
    }
    
    public static String petIdOf(String key) { 
        // A key without the "pet:" prefix, or with an id the registry does not know, resolves to
        // "leaf".
        String id = key != null && key.startsWith("pet:") ? key.substring(4) : ""; 
        return PetRegistry.isKnownPet(id) ? id : "leaf"; 
    }
    
    public static String toPipKey(String id) { 
        return AppUtils.concat("pip:", id); 
    }
    
    public static String pipIdOf(String key) { 
        // Returns the text after "pip:", or null when the prefix is missing or nothing follows it,
        // so "pip:" alone does not count as a pip key.
        return key != null && key.startsWith("pip:") ? (key.substring(4).isEmpty() ? null : key.substring(4)) : null; 
    }

    public static boolean isKnownKey(String key) {
        if (key == null) return false;
        // pip keys are not matched by either branch or by cardKeys, so they are reported as
        // unknown here.
        if (isQuick(key) || isPet(key)) return true;
        for (String k : cardKeys) if (k.equals(key)) return true;
        return false;
    }

    public static void clipRoundRect(Context ctx, Canvas canvas, int width, int height) {
        // The 14 dp radius matches the corner radius that createBackground passes to UiStyle, so
        // the clip lines up with the drawn card edge.
        float cornerRadius = UiStyle.dpToPx(ctx, 14f);
        Path clipPath = new Path();
        clipPath.addRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }

    public static void applyAutoSize(TextView view, float minSp, float maxSp) {
        Context ctx = view.getContext();
        float autoScale = UiStyle.getTextScale(ctx);
        // The scale can only shrink the minimum, because it is capped at 1 and floored at 8 sp,
        // while the maximum follows the scale fully and stays at least 2 sp above the minimum.
        // With scale 1.5 and a range of 10 to 20 this gives 10 to 30; with scale 0.8 it gives 8 to
        // 16.
        int mapped_min = Math.max(8, Math.round(Math.min(1f, autoScale) * minSp));
        int mapped_max = Math.max(mapped_min + 2, Math.round(maxSp * autoScale));
        view.setAutoSizeTextTypeUniformWithConfiguration(mapped_min, mapped_max, 2, TypedValue.COMPLEX_UNIT_SP);
    }

    // 渲染一张带窗口图标的卡片预览图
    public static Bitmap renderPreview(Context ctx, int w, int h, int mw, int mh) {
        // The box is first adjusted against the maximum, then createCanvasBitmap returns a bitmap
        // already scaled down or up and stores its pre-scaled canvas in the one-element array.
        int[] dimens = fitDimensions(w, h, mw, mh);
        final int canvasW = dimens[0], canvasH = dimens[1];
        Canvas[] canvasSwap = new Canvas[1];
        Bitmap bitmap = createCanvasBitmap(canvasW, canvasH, mw, mh, canvasSwap);
        // Null means a zero or negative dimension was passed in.
        if (bitmap == null) return null;
        clipRoundRect(ctx, canvasSwap[0], canvasW, canvasH);

        // 绘制卡片样式的半透明底板
        Drawable background = createBackground(ctx);
        background.setBounds(0, 0, canvasW, canvasH);
        background.draw(canvasSwap[0]);

        Drawable windowIcon = ctx.getDrawable(R.drawable.ic_window);
        if (windowIcon != null) {
            // mutate keeps the tint from spreading to other users of the same drawable.
            Drawable iconWrapper = windowIcon.mutate();
            iconWrapper.setTint(UiStyle.highlightColor);
            // The icon is at most 40 dp and at most half the shorter side, and it is centered.
            int iconSize = Math.min(UiStyle.dpToPx(ctx, 40f), Math.min(canvasW, canvasH) / 2);
            iconWrapper.setBounds((canvasW - iconSize) / 2, (canvasH - iconSize) / 2, (canvasW + iconSize) / 2, (canvasH + iconSize) / 2);
            iconWrapper.draw(canvasSwap[0]);
        }
        
        return bitmap;
    }

    // 直接在画布上离屏渲染单个控件卡片视图
    public static void drawWidget(Context ctx, Canvas canvas, String key, int w, int h, boolean compact) {
        // 配置 WidgetHost 离屏布局元素（直接生成对应的业务 UI 卡片视图）
        WidgetHost widgetHost = new WidgetHost(ctx, key, 0, !compact, null);
        
        // WidgetHost is laid out at exactly w by h without being attached to a window, so the view
        // tree has real bounds before drawing.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
        widgetHost.measure(widthSpec, heightSpec);
        widgetHost.layout(0, 0, w, h);
        
        // 触发元素自身的 UI 同步更新
        if (widgetHost.content instanceof Refreshable) {
            ((Refreshable) widgetHost.content).refresh();
            widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
            widgetHost.measure(widthSpec, heightSpec);
            widgetHost.layout(0, 0, w, h);
        }

        // save and restore keep the rounded clip from leaking into later draws on the same canvas,
        // such as the next widget in renderStack.
        canvas.save();
        // 绘制风格一致的边框底板修饰
        clipRoundRect(ctx, canvas, w, h);
        Drawable background = createBackground(ctx);
        background.setBounds(0, 0, w, h);
        background.draw(canvas);

        widgetHost.draw(canvas);
        canvas.restore();
    }

    // 将多个组件按横向或纵向依次排列渲染成一张预览图
    public static Bitmap renderStack(Context ctx, List<String> keys, int w, int h, int mw, int mh) {
        int[] dims = fitDimensions(w, h, mw, mh);
        int canvasW = dims[0], canvasH = dims[1];
        Canvas[] canvasSwap = new Canvas[1];
        Bitmap bitmap = createCanvasBitmap(canvasW, canvasH, mw, mh, canvasSwap);
        // An empty key list still returns the blank bitmap rather than null.
        if (bitmap == null || keys.isEmpty()) return bitmap;

        // Widgets are laid out along the longer side, in a row when width is greater than or equal
        // to height. With canvasW 400, three keys and a 10 px gap, the track is 380 and each slot
        // is 126 px, placed at offsets 0, 136 and 272. The 2 px left over from integer division
        // remain at the end.
        boolean isHorizontal = canvasW >= canvasH;
        int count = keys.size();
        int gap = UiStyle.dpToPx(ctx, 10f);
        int trackSize = (isHorizontal ? canvasW : canvasH) - (count - 1) * gap;
        int widgetSize = trackSize / count;
        // Too many keys for the space leaves a zero-width slot, so nothing is drawn.
        if (widgetSize <= 0) return bitmap;

        for (int idx = 0; idx < count; idx++) {
            canvasSwap[0].save();
            canvasSwap[0].translate(isHorizontal ? (widgetSize + gap) * idx : 0, isHorizontal ? 0 : (widgetSize + gap) * idx);
            // Each widget gets the full cross-axis size and is drawn in compact mode.
            drawWidget(ctx, canvasSwap[0], keys.get(idx), isHorizontal ? widgetSize : canvasW, isHorizontal ? canvasH : widgetSize, true);
            canvasSwap[0].restore();
        }
        return bitmap;
    }

    public static void openItem(Context context, MediaSessionHub bridge) {
        // An app with an active media session takes priority and is brought up.
        if (bridge.hasSession() && bridge.getCurrentPackage() != null) {
            int appMode = PlayerWidget.DEFAULT_MODE; 
            String pkgName = bridge.getCurrentPackage();
            if (pkgName != null) {
                MapLaunchHelper.launchAppWithFallback(context, pkgName); 
            }
        } else {
            // Next comes the configured music app, and if there is none, the music picker is
            // shown, but only when the context belongs to a HomeActivity that is neither finishing
            // nor destroyed.
            String musicPkg = currentWidgetKey();
            if (musicPkg != null) {
                MapLaunchHelper.launchAppWithFallback(context, musicPkg); 
            } else {
                BackgroundTask task = new BackgroundTask(8, context);
                Activity activity = UiStyle.getActivity(context);
                if (activity instanceof HomeActivity) {
                    HomeActivity activityHome = (HomeActivity) activity;
                    if (!activityHome.isFinishing() && !activityHome.isDestroyed()) activityHome.menus.showMusicPicker(task);
                }
            }
        }
    }

    // 有活动会话时交给会话处理；否则尝试播放已配置的音乐应用
    public static void launchOrPlay(Context context, MediaSessionHub bridge) {
        // With any active session, a tap only toggles play or pause and launches nothing.
        if (bridge.hasSession()) {
            bridge.togglePlayPause();
            return;
        }
        String musicPkg = currentWidgetKey();
        if (musicPkg != null) {
            Handler handler = ActionDispatcher.mainHandler;
            Context appContext = context.getApplicationContext();
            // The app-wide hub is started and searched here, not the hub passed in, so a
            // controller for the configured package can be found even when the caller's hub had
            // none.
            MediaSessionHub sessions = YecaiApp.instance.bridge;
            sessions.start();
            MediaController controller = sessions.findControllerByPackage(musicPkg);
            if (controller == null) {
                // 应用尚无媒体会话：先打开应用，1 秒后再处理
                ActionDispatcher.bringHomeToFront(appContext, "open_window", musicPkg, false);
                ActionDispatcher.mainHandler.postDelayed(new ActionTask2(0, appContext, musicPkg), 1000L);
            } else {
                PlaybackState state = controller.getPlaybackState();
                // play is sent only when the state is missing or not already playing, so a second
                // tap does not restart playback.
                if (state == null || state.getState() != PlaybackState.STATE_PLAYING) {
                    controller.getTransportControls().play();
                }
            }
        } else {
            // With no configured or installed music app, resuming is left to the hub that was
            // passed in.
            bridge.playOrResume();
        }
    }

    public static GradientDrawable createBackground(Context ctx) {
        LayoutConfig cfg = YecaiApp.instance.ruleEngine.getRecipe();
        // Transparency is clamped to 0..100 and becomes alpha, so 30% transparency gives 70 * 255
        // / 100 = 178.5, rounded to 179.
        int baseAlpha = Math.round((100 - Math.max(0, Math.min(100, cfg.barTransparency))) * 255 / 100f);
        int translucentBg = (baseAlpha << 24) | (UiStyle.surfaceColor & 0xffffff);
        // The recipe's slotEdge flag adds a 1-wide outline in the track color; both shapes use the
        // same 14 corner radius.
        return cfg.slotEdge 
                ? UiStyle.createStrokedDrawable(ctx, translucentBg, 14f, UiStyle.trackColor, 1f) 
                : UiStyle.createRoundedDrawable(ctx, translucentBg, 14f);
    }

    public static Bitmap createCanvasBitmap(int w, int h, int mw, int mh, Canvas[] out) {
        if (w <= 0 || h <= 0 || mw <= 0 || mh <= 0) return null;
        // The bitmap is scaled to fit within mw by mh and is never enlarged past 1.5x. For
        // example, with w 200, h 100, mw 400 and mh 150, the ratios are 2 and 1.5, so the bitmap
        // is 300 by 150. The canvas carries the same scale, so callers keep drawing in w by h
        // units.
        float finalRatio = Math.min(1.5f, Math.min((float) mw / w, (float) mh / h));
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, Math.round(w * finalRatio)), Math.max(1, Math.round(h * finalRatio)), Bitmap.Config.ARGB_8888);
        out[0] = new Canvas(bmp);
        out[0].scale(finalRatio, finalRatio);
        return bmp;
    }

    // 按用户文字缩放百分比计算缩放系数，限制在 0.65~2.6 之间；未设置时使用全局缩放基准
    public static float textScaleFor(int userTextScalePct) {
        float textScale = UiStyle.dimensionScale;
        // With dimensionScale 1.2 and 250%, the product is 3.0, which is clamped to 2.6; zero or
        // negative percentages return dimensionScale unchanged and unclamped.
        return userTextScalePct > 0 ? Math.max(0.65f, Math.min(2.6f, textScale * userTextScalePct / 100f)) : textScale;
    }

    public static float fitRatio(float hXh, float wXh, float ctrWidth, float ctrHeight) {
        // Returns how far the needed size must shrink to fit the available space, capped at 1.
        // With 200 by 150 available and 250 by 210 needed, this gives min(0.8, 0.714) = 0.714; a
        // nonpositive available size counts as fit 1.
        return (hXh <= 0f || wXh <= 0f) ? 1f : Math.min(1f, Math.min(hXh / ctrWidth, wXh / ctrHeight));
    }

    public static boolean hasRoomForExtra(float trackSize, float scale, boolean vertical) {
        // Threshold is 66 + 18 per unit of scale, never below 84, and 5% lower when vertical, so
        // 79.8 at scale 1.
        return trackSize >= (66f + 18f * Math.max(1f, scale)) * (vertical ? 0.95f : 1f);
    }

    public static int[] fitDimensions(int w, int h, int mw, int mh) {
        boolean horizontal = w >= h;
        final float MIN_BOX_RATIO = 0.7f;
        // A side more than about 1.43 times its maximum is cut to maximum / 0.7. With w 300 and mw
        // 150 the ratio is 0.5, so w becomes 214.
        if (w > 0 && (float) mw / w < MIN_BOX_RATIO) w = Math.round(mw / MIN_BOX_RATIO);
        if (h > 0 && (float) mh / h < MIN_BOX_RATIO) h = Math.round(mh / MIN_BOX_RATIO);
        // Keeps the starting orientation: a landscape box that turned taller than wide becomes
        // square, and a portrait box that lost its height advantage is made one pixel narrower
        // than tall.
        if (horizontal && w < h) h = w;
        if (!horizontal && h <= w) w = h - 1;
        return new int[]{ w, h };
    }

    // 可放大的组件按可用空间放大，留 20% 余量，最多放大到 1.5 倍
    public static float adjustFit(String key, float fit, float hXh, float wXh, float[] size) {
        // Only a full fit can grow; fitRatio caps at 1, so this normally means the content fit
        // without shrinking.
        if (fit < 1f) return fit;
        if (key == null) return fit;
        boolean isAdaptive = isQuick(key) || "shortcuts".equals(key) || "dest".equals(key) || "parking".equals(key)
                || "monitor".equals(key) || "satellite".equals(key) || "weather".equals(key);
        if (!isAdaptive) return fit;
        if (size[0] <= 0f || size[1] <= 0f) return fit;
        
        // Grows to 80% of the tighter available-to-needed ratio, kept between 1 and 1.5. With 400
        // by 300 available and 250 by 210 needed, this is min(1.6, 1.43) * 0.8 = 1.14.
        return Math.max(1f, Math.min(1.50f, Math.min(hXh / size[0], wXh / size[1]) * 0.8f));
    }

    public static TextSizeSpec chooseLayout(String key, float widgetW, float widgetH, float ctxScale, int baseMode, boolean sevenInchMode) {
        // Level 0 is the preferred size, 1 is the medium variant and 2 is the minimum size;
        // startLevel is used only when the key has no preferred size.
        int startLevel = !sevenInchMode ? 2 : 0;
        final float[] standardSize = sizeVariant(ctxScale, 0, key);
        if (standardSize == null) return new TextSizeSpec(startLevel, 1f);
        final float[] mediumSize = sizeVariant(ctxScale, 1, key);
        
        // 目的地组件在足够高时优先使用中等布局
        if (mediumSize != null && "dest".equals(key) && widgetH >= (baseMode == 1 ? 1.33f : 1.4f) * widgetW) {
            float fit = fitRatio(widgetW, widgetH, mediumSize[0], mediumSize[1]);
            if (fit >= (baseMode == 1 ? 0.82f : 0.85f)) return new TextSizeSpec(1, adjustFit(key, fit, widgetW, widgetH, mediumSize));
        }

        final float stdPass = baseMode == 1 ? 0.95f : 1.0f;
        float fit = fitRatio(widgetW, widgetH, standardSize[0], standardSize[1]);
        // The standard layout wins once it fits to 82% in mode 0, or 85% in other modes; the
        // medium bars below are reversed, 82% only in mode 1.
        if (fit >= (baseMode == 0 ? 0.82f : 0.85f)) return new TextSizeSpec(0, adjustFit(key, fit, widgetW, widgetH, standardSize));
        float mediumFit = 0f;
        if (mediumSize != null) {
            // Medium must also nearly fit by height (95% in mode 1). If it does not and the widget
            // is wider than tall, its fit is zeroed so the final portrait fallback cannot choose
            // it.
            boolean mediumFits = widgetH >= stdPass * mediumSize[1];
            mediumFit = fitRatio(widgetW, widgetH, mediumSize[0], mediumSize[1]);
            if (mediumFits && mediumFit >= (baseMode == 1 ? 0.82f : 0.85f)) return new TextSizeSpec(1, adjustFit(key, mediumFit, widgetW, widgetH, mediumSize));
            if (!mediumFits && !(widgetH >= widgetW)) mediumFit = 0f;
        }
        
        float[] mediaExpandedRatio = sizeVariant(ctxScale, 2, key);
        if (mediaExpandedRatio != null && "media".equals(key) && hasRoomForExtra(widgetH, ctxScale, false)) {
            // A media card with enough height for an extra row has its minimum width capped at 150
            // per unit of scale, which keeps its fit from dropping on narrow widgets.
            mediaExpandedRatio = new float[] { Math.min(mediaExpandedRatio[0], 150f * Math.max(1f, ctxScale)), mediaExpandedRatio[1] };
        }
        
        // Missing minimum size counts as fit 1, and the fallback never shrinks below half size.
        float expandedFit = mediaExpandedRatio == null ? 1f : Math.max(0.5f, fitRatio(widgetW, widgetH, mediaExpandedRatio[0], mediaExpandedRatio[1]));
        // A portrait widget prefers the medium layout when it keeps at least 60% fit scaled by
        // stdPass and at least 80% of the fallback's fit; otherwise the minimum layout is used.
        if (mediumFit > 0f && widgetH >= widgetW && mediumFit >= stdPass * 0.6f && mediumFit >= 0.8f * expandedFit) {
            return new TextSizeSpec(1, mediumFit);
        }
        return new TextSizeSpec(2, expandedFit);
    }

    public static float[] sizeVariant(float ctxScale, int targetSizeMode, String key) {
        float[] size = null;
        // Mode 0 reads preferredSize, mode 1 the medium table below and any other mode sizeFor;
        // keys with no entry give null.
        if (targetSizeMode == 0) { 
            size = preferredSize(key); 
        } else if (targetSizeMode == 1) { 
            if (key != null) {
                if (isQuick(key)) {
                    int totalTracks = 0;
                    for (String item : parseItems(key)) totalTracks += spanOf(item);
                    // Quick panels have a medium size only from 3 cells. With 4 cells, cells = 2,
                    // so the width is max(100, 16 + 8 + 88) = 112 and the height is 130.
                    if (totalTracks >= 3) {
                        int cells = (totalTracks + 1) / 2;
                        size = new float[]{ Math.max(100, 16 + (cells - 1) * 8 + cells * 44), 130f };
                    }
                } else {
                    switch (key) {
                        case "media":     size = new float[] { 150f, 136f }; break;
                        case "weather":   size = new float[] { 140f, 130f }; break;
                        case "satellite": size = new float[] { 120f, 146f }; break;
                        case "monitor":   size = new float[] { 120f, 130f }; break;
                        case "dest":      size = new float[] { 120f, 190f }; break;
                    }
                }
            }
        } else { 
            size = sizeFor(key); 
        }
        
        if (size == null) return null;
        // Scales below 1 are treated as 1, so sizes grow with the scale but never shrink.
        float finalScale = Math.max(1f, ctxScale);
        if ("media".equals(key)) {
            float fReal = fontFactor;
            // Media grows unevenly. At scale 1.5 with fontFactor 1, the preferred 250 by 210
            // becomes 270 by 247.8, since width gains 16% and height 36% per unit of scale, and
            // each unit of fontFactor above 1 adds 26 to the height.
            if (targetSizeMode == 0) return new float[]{ size[0] * (1f + 0.16f * (finalScale - 1f)), size[1] * (1f + 0.36f * (finalScale - 1f)) + 26f * Math.max(0f, fReal - 1f) };
            // Medium height follows the scale fully, then moves by 16 per unit that fontFactor
            // differs from it, which lowers the height when fontFactor is smaller.
            if (targetSizeMode == 1) return new float[]{ size[0] * (1f + 0.3f * (finalScale - 1f)), size[1] * finalScale + 16f * (fReal - finalScale) };
            // The minimum height is at least 24 + 33 per unit of scale, so 64 rises to 73.5 at
            // scale 1.5.
            return new float[]{ size[0] * (1f + 0.3f * (finalScale - 1f)), Math.max(size[1], 24f + 33f * finalScale) };
        }
        // All other keys scale both sides evenly.
        return new float[] { finalScale * size[0], finalScale * size[1] };
    }
}
