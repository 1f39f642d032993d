/*
 * Hosts one widget module as a FrameLayout and sizes it for its container. The host picks a
 * content level from the size in dp (derived with the display density and UiStyle.uiScale) and
 * rebuilds the content view when the level changes. The content is measured at container size
 * divided by scale, laid out at that size, then scaled about its top-left corner so it fills the
 * container. onMeasure and onLayout share this state through the last requested and laid-out
 * sizes. The static layoutPaused flag and the weak instances set let callers hold off rebuilds and
 * relayout every live host afterwards.
 */
package app.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.elrerex.launcher.YecaiApp;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import app.action.MapLaunchHelper;
import app.launcher.MultiCallback;
import app.ui.ScaledContext;
import app.ui.UiStyle;
import launcher.ui.CardLongClickListener;
import launcher.ui.SplitHandle;

public final class WidgetHost extends FrameLayout {
  public int requestedWidth, requestedHeight;    // 最近一次 applyMeasureScale 用的容器尺寸
  public int lastWidth, lastHeight;    // 最近一次 onLayout 的容器尺寸
  public int scaledWidth, scaledHeight;    // 内容视图缩放前的布局尺寸

  public int mode;    // 当前内容档位;非 0 时模块按紧凑样式构建
  public static boolean layoutPaused;    // 为 true 时不因档位变化重建内容,恢复时批量重排
  public static final Set<WidgetHost> instances = Collections.newSetFromMap(new WeakHashMap<>());    // 活实例,供恢复后批量 requestLayout

  public final boolean interactive;
  public final float baseScale;    // 按 sizeLevel 取的字号比例
  public float scale = 1.0f;

  public final String type;
  public final int sizeLevel;
  public final MultiCallback spec;
  public boolean forceFull;    // 为 true 时固定用 0 档,跳过档位判定
  public ViewGroup content;

  public WidgetHost(Context context, String type, int sizeLevel, boolean interactive, MultiCallback spec) {
    // Reuses the given ScaledContext only when its scale already matches this size level;
    // otherwise wraps the context in a new one.
    super(context instanceof ScaledContext && ((ScaledContext) context).scale == WidgetUtils.textScaleFor(sizeLevel) ? (ScaledContext) context : new ScaledContext(context, WidgetUtils.textScaleFor(sizeLevel)));
    this.type = type; this.sizeLevel = sizeLevel;
    this.baseScale = WidgetUtils.textScaleFor(sizeLevel);
    this.interactive = interactive; this.spec = spec;
    // Non-interactive hosts start at level 2, interactive ones at level 0.
    this.mode = interactive ? 0 : 2;
    instances.add(this);
  }

  public static void setLayoutPaused(boolean pause) {
    if (layoutPaused == pause) return;
    layoutPaused = pause;
    if (!pause) {
      // 暂停期内跳过了档位重建,恢复时补一次重排
      for (WidgetHost v : instances.toArray(new WidgetHost[0])) { if (v != null) { v.requestLayout(); } }
    }
  }

  // 按容器尺寸求缩放比:内容按缩放前尺寸测量,布局后整体缩放
  public void applyMeasureScale(int wPx, int hPx, float fit) {
    // At level 2 the content is measured with unbounded height to learn its natural height. If it
    // overflows, fit shrinks proportionally. Example: hPx 300 and fit 1.5 give maxH 200; content
    // 250 tall gives fit = 200 × 1.5 / 250 = 1.2.
    if (mode == 2 && WidgetUtils.sizeFor(type) != null) {
      int dw = Math.round(wPx / fit);
      int maxH = Math.round(hPx / fit);
      content.measure(
        MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
      );
      int contentH = content.getMeasuredHeight();
      // The 0.5 floor stops very tall content from shrinking the text below half size.
      if (contentH > maxH && contentH > 0) { fit = Math.max(0.5f, Math.min(fit, maxH * fit / contentH)); }
    } else if (mode != 2 && content instanceof IndexResolver) {
      int realH = ((IndexResolver) content).resolve(Math.round(wPx / fit));
      int maxH = Math.round(hPx / fit);
      if (realH > maxH && realH > 0) { fit = Math.max(0.5f, fit * maxH / realH); }
    }
    if (fit > 1.2f && MapLaunchHelper.sdkInt() < 28) { fit = 1.2f; }    // 低于 Android P 时放大上限 1.2
    scale = fit;
    // Dividing by fit means scaledWidth × scale equals the container width again once onLayout
    // applies setScaleX.
    scaledWidth = Math.round(wPx / fit);
    scaledHeight = Math.round(hPx / fit);
    content.measure(
      MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY)
    );
    // Recorded so onLayout can skip remeasuring when the container size has not changed.
    requestedWidth = wPx; requestedHeight = hPx;
  }

  // 按档位与类型重建内容视图,替换旧视图
  public void rebuildContent(int newMode) {
    this.mode = newMode;
    ViewGroup old = content;
    Context context = getContext();
    YecaiApp app = YecaiApp.instance;
    float textScale = WidgetUtils.textScaleFor(sizeLevel);
    ScaledContext sc = context instanceof ScaledContext && ((ScaledContext) context).scale == textScale ? (ScaledContext) context : new ScaledContext(context, textScale);
    boolean compact = newMode != 0;
    ViewGroup group;
    if (WidgetUtils.isQuick(type)) {
      // Quick-settings and offline-card types are tested before the switch, so they override any
      // type name below. Unknown types fall through to the clock.
      group = new QuickSettingsPanel(sc, type, newMode);
    } else if (WidgetUtils.isPet(type)) {
      group = new OfflineCard(sc, type, compact);
    } else {
      switch (type) {
        case "media": group = new PlayerWidget(sc, app.bridge, app.hub, app.manager, newMode); break;
        case "lyrics": group = new LyricCardView(sc, app.bridge, app.manager, compact, sizeLevel); break;
        case "weather": group = new WeatherWidget(sc, app.screenMonitor, newMode); break;
        case "monitor": group = new SystemStatusView(sc, newMode); break;
        case "shortcuts": group = new ShortcutPanel(sc, compact); break;
        case "satellite": group = new GpsStatusView(sc, newMode); break;
        case "speed": group = new TripDistanceView(sc, compact); break;
        case "parking": group = new ParkingCard(sc, compact); break;
        case "dest": group = new DestinationCard(sc, app.ruleEngine, newMode); break;
        case "clock":
        default: group = new ClockView(sc, compact); break;
      }
    }
    content = group;
    if (spec != null) {
      // Kind 14 expects a CardLongClickListener as target. Any other kind casts target to
      // ShortcutEditor, and the cast throws if it is anything else.
      switch (spec.kind) {
        case 14:
          group.setOnLongClickListener((CardLongClickListener) spec.target);
          break;
        default: {
          ShortcutEditor editor = (ShortcutEditor) spec.target;
          if (group instanceof ShortcutPanel) { ((ShortcutPanel) group).setBarEditor(new SplitHandle(editor, 1)); }
          break;
        }
      }
    }
    // The InLayout variants add and remove without requesting another layout, because this runs
    // inside onMeasure or onLayout.
    if (old != null) { removeViewInLayout(old); }
    addViewInLayout(content, -1, new FrameLayout.LayoutParams(-1, -1), true);
  }

  @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
    if (content == null) return;
    int newW = r - l, newH = b - t;
    if (newW > 0 && newH > 0) {
      // True whenever either dimension changed, including shrinking.
      boolean grew = newW != lastWidth || newH != lastHeight;
      lastWidth = newW; lastHeight = newH;
      if (grew || newW != requestedWidth || newH != requestedHeight) {
        float sc = getResources().getDisplayMetrics().density * UiStyle.uiScale;    // 与 #onMeasure 同口径
        int oldMode = mode;
        float layoutScale = 1f;
        if (forceFull) {
          if (oldMode != 0) rebuildContent(0);
        } else {
          float wdp = newW / sc, hdp = newH / sc;
          TextSizeSpec res = WidgetUtils.chooseLayout(type, wdp, hdp, baseScale, oldMode, interactive);
          // While paused the level is still computed, but the content keeps its current level.
          if (!layoutPaused && res.level != mode) rebuildContent(res.level);
          if (res.level == mode) {
            layoutScale = res.scale;
          } else {
            // 暂停期未重建:按当前档的基准尺寸求缩放
            float[] size = WidgetUtils.sizeVariant(baseScale, mode, type);
            // Example: with a fitRatio result of 0.4, layoutScale becomes 0.5.
            if (size != null) layoutScale = Math.max(0.5f, WidgetUtils.fitRatio(wdp, hdp, size[0], size[1]));
          }
        }
        // Remeasures only when a rebuild happened or the size differs from what applyMeasureScale
        // last used.
        if (mode != oldMode || newW != requestedWidth || newH != requestedHeight) applyMeasureScale(newW, newH, layoutScale);
      }
    }
    content.layout(0, 0, scaledWidth, scaledHeight);
    // A pivot at 0,0 lets the scaled content grow from the top-left, matching the layout at
    // scaledWidth × scaledHeight.
    content.setPivotX(0); content.setPivotY(0);
    content.setScaleX(scale); content.setScaleY(scale);
  }

  @Override public void onMeasure(int wSpec, int hSpec) {
    int wSize = MeasureSpec.getSize(wSpec), hSize = MeasureSpec.getSize(hSpec);
    // Exact means both sizes are positive and neither axis is UNSPECIFIED; only then can a level
    // and scale be derived.
    boolean exact = wSize > 0 && hSize > 0 && MeasureSpec.getMode(wSpec) != MeasureSpec.UNSPECIFIED && MeasureSpec.getMode(hSpec) != MeasureSpec.UNSPECIFIED;
    // 尺寸与上次 layout 不同时只报尺寸,缩放留给 onLayout
    if (exact && content != null && lastWidth > 0 && (wSize != lastWidth || hSize != lastHeight)) {
      setMeasuredDimension(wSize, hSize);
      return;
    }
    float sc = getResources().getDisplayMetrics().density * UiStyle.uiScale;
    float layoutScale = 1f;
    if (forceFull) {
      // forceFull keeps layoutScale at 1, so fit starts from the unscaled size.
      if (content == null || mode != 0) rebuildContent(0);
    } else if (exact) {
      float wdp = wSize / sc, hdp = hSize / sc;
      TextSizeSpec res = WidgetUtils.chooseLayout(type, wdp, hdp, baseScale, mode, interactive);
      if (content == null || !layoutPaused && res.level != mode) rebuildContent(res.level);
      if (res.level == mode) {
        layoutScale = res.scale;
      } else {
        float[] size = WidgetUtils.sizeVariant(baseScale, mode, type);
        if (size != null) layoutScale = Math.max(0.5f, WidgetUtils.fitRatio(wdp, hdp, size[0], size[1]));
      }
    } else if (content == null) {
      rebuildContent(mode);
    }
    if (exact) {
      applyMeasureScale(wSize, hSize, layoutScale);
      setMeasuredDimension(wSize, hSize);
    } else {
      // layoutScale is always 1 here, so wrap-content measurement reports the content's own size
      // with no scaling.
      scale = layoutScale;
      super.onMeasure(wSpec, hSpec);
      scaledWidth = content.getMeasuredWidth();
      scaledHeight = content.getMeasuredHeight();
    }
  }

  public void setForceFull(boolean force) {
    if (forceFull == force) return;
    forceFull = force;
    requestLayout();
  }
}
