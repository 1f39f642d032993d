/*
 * Rewrites a DPI label and a hint label each time a DPI value is picked, and also when
 * DpiResetClickListener calls accept directly after a reset. Both modes turn the hint to iconTint
 * and add a warning once the value drops below 60% of refDpi; otherwise they use hintColor. Mode 0
 * checks the recipe for a recorded per-app value to pick a label suffix. Mode 1 reads a flag
 * shared with the reset listener that overrides the picked value.
 */
package app.launcher;

import android.widget.TextView;

import java.util.function.IntConsumer;

import app.dalrovo.StringConcatUtil;
import app.desktop.LayoutConfig;
import app.ui.UiStyle;

/**
 * Serves two DPI previews chosen by mode: 0 for a per-app DPI with a HomeMenus source and package
 * key, 1 for the window DPI with a one-element boolean flag and a LayoutConfig key.
 */
public final class DpiPreviewConsumer implements IntConsumer {
    public final Object source;
    public final Object key;
    public final TextView dpiLabel;
    /**
     * Device reference DPI that every preview and the 60% warning threshold compare against.
     */
    public final int refDpi;
    public final TextView hintLabel;
    public final int mode;

    public DpiPreviewConsumer(HomeMenus source, String key, TextView dpiLabel, int refDpi, TextView hintLabel) {
        mode = 0;
        this.source = source;
        this.key = key;
        this.dpiLabel = dpiLabel;
        this.refDpi = refDpi;
        this.hintLabel = hintLabel;
    }

    public DpiPreviewConsumer(boolean[] source, TextView dpiLabel, int refDpi, TextView hintLabel, LayoutConfig key) {
        mode = 1;
        this.source = source;
        this.dpiLabel = dpiLabel;
        this.refDpi = refDpi;
        this.hintLabel = hintLabel;
        this.key = key;
    }

    @Override
    public final void accept(int dpi) {
        Object source = this.source;
        Object key = this.key;
        TextView dpiLabel = this.dpiLabel;
        int refDpi = this.refDpi;
        TextView hintLabel = this.hintLabel;
        switch (mode) {
            case 0: {
                HomeMenus candidate = (HomeMenus) source;
                String pkg = (String) key;
                Integer recorded = (Integer) candidate.activity.recipeStore.getRecipe().appDpi.get(pkg);
                // A missing record wins over equality: with nothing recorded, dpi 440 and refDpi
                // 440 still get the first suffix. A recorded value equal to refDpi gets the second
                // suffix, and any other value gets none.
                String tail = recorded == null ? "（跟随默认）" : (dpi == refDpi ? "（和本机一样）" : "");
                dpiLabel.setText(dpi + " dpi" + tail);
                // The threshold is refDpi * 0.6 compared strictly. With refDpi 440 any dpi below
                // 264 is too small, while 264 itself is not.
                boolean tooSmall = dpi < refDpi * 0.6f;
                hintLabel.setTextColor(tooSmall ? UiStyle.iconTint : UiStyle.hintColor);
                hintLabel.setText(tooSmall
                        ? AppUtils.concatIntBetween(refDpi, "\u26A0\uFE0F \u6BD4\u672C\u673A ",
                        " dpi \u5C0F\u5F88\u591A\uff0C\u90E8\u5206\u5E94\u7528\u4F1A\u56FE\u6807\u91CD\u53E0\u3001\u6587\u5B57\u6324\u5728\u4E00\u8D77\uff0C\u4E2A\u522B\u4F1A\u76F4\u63A5\u5D29\u3002")
                        : "");
                // GONE rather than INVISIBLE, so the hint frees its layout space when no warning
                // applies.
                hintLabel.setVisibility(tooSmall ? android.view.View.VISIBLE : android.view.View.GONE);
                break;
            }
            default: {
                // seek bar progress starts at 100 dpi
                int actual = dpi + 100;
                boolean[] hidden = (boolean[]) source;
                // While the shared flag is set, which the reset listener does, the picked value is
                // ignored and refDpi is shown. The hint wording then depends on whether the
                // config's uiDpi is positive.
                if (hidden[0]) {
                    dpiLabel.setText(String.valueOf(refDpi));
                    hintLabel.setTextColor(UiStyle.hintColor);
                    hintLabel.setText(AppUtils.concatIntBetween(refDpi,
                            ((LayoutConfig) key).uiDpi > 0
                                    ? "\u73B0\u5728\uff1a\u8DDF\u968F\u684C\u9762\u663E\u793A\u5927\u5C0F\uFF08DPI\uFF09"
                                    : "\u73B0\u5728\uff1a\u672C\u673A\u9ED8\u8BA4 ",
                            " dpi"));
                } else {
                    dpiLabel.setText(String.valueOf(actual));
                    // For example, actual 300 and refDpi 440 build a summary that contains 300 dpi
                    // followed by 440 and a closing bracket.
                    String summary = AppUtils.appendIntAndText(refDpi, "）", new StringBuilder("现在：").append(actual).append(" dpi（本机 "));
                    // This is the same 60% rule as mode 0 but applied to the offset value.
                    // Progress 150 gives actual 250, which is below 264 for refDpi 440, so the
                    // warning line is appended to the summary.
                    boolean tooSmall = actual < refDpi * 0.6f;
                    hintLabel.setTextColor(tooSmall ? UiStyle.iconTint : UiStyle.hintColor);
                    hintLabel.setText(tooSmall
                            ? StringConcatUtil.concat(summary,
                            "\n\u26a0\ufe0f \u6bd4\u672c\u673a\u5c0f\u5f88\u591a\uff0c\u90e8\u5206\u5e94\u7528\u4f1a\u56fe\u6807\u91cd\u53e0\u3001\u6587\u5b57\u6324\u5728\u4e00\u8d77\uff0c\u4e2a\u522b\u4f1a\u76f4\u63a5\u5d29\u3002")
                            : summary);
                }
                break;
            }
        }
    }
}
