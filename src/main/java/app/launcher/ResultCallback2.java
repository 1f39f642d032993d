/*
 * Panel listener for choosing a widget, with choices delivered to sink. A picked package goes
 * through the owner's handlePick with a DelayedTask built from sink and 2. A selected app becomes
 * a WidgetSpec for that package. The bar option becomes a bar of weather, media and clock, and
 * bars are always offered.
 */
package app.launcher;

import app.desktop.WidgetSpec;
import launcher.ui.PanelListener;

import java.util.Arrays;

/** 选择小组件后把结果交给 sink */
public final class ResultCallback2 implements PanelListener {
    public final HomeMenus owner;
    public final int first;
    public final int second;
    public final ValueConsumer sink;

    public ResultCallback2(HomeMenus homeMenus, int first, int second, ValueConsumer valueConsumer) {
        this.owner = homeMenus;
        this.first = first;
        this.second = second;
        this.sink = valueConsumer;
    }

    @Override
    public final void onPick(String pkg) {
        DelayedTask result = new DelayedTask(sink, 2);
        owner.handlePick(pkg, result);
    }

    @Override
    public final void onAppMenu(String pkg) {
        owner.showAppMenu(pkg, -1);
    }

    @Override
    public final void onAppSelected(String spec) {
        WidgetSpec spec2 = WidgetSpec.forPackage(spec);
        sink.accept(spec2);
    }

    @Override
    public final void onBarSelected() {
        WidgetSpec widget = WidgetSpec.ofBar(Arrays.asList("weather", "media", "clock"), null);
        sink.accept(widget);
    }

    /**
     * Null when either dimension is zero or negative. For example, (2, 0) gives null and (2, 3)
     * gives {2, 3}.
     */
    @Override
    public final int[] getCellSize() {
        int first2 = first;
        if (first2 <= 0) {
            return null;
        }
        int second2 = second;
        if (second2 <= 0) {
            return null;
        }
        return new int[]{first2, second2};
    }

    @Override
    public final boolean supportsBar() {
        return true;
    }
}
