/*
 * Handles a picked package for one bar position. A package already in existing only triggers a
 * message. Otherwise both lists are copied, the package is appended with weight 1, and a bar spec
 * that carries preset's fonts replaces the widget at position.
 */
package app.launcher;

import java.util.ArrayList;
import java.util.function.Consumer;

import app.desktop.WidgetSpec;

// Adds the picked app to the shortcut bar unless it is already there.
public final class ShortcutAddConsumer implements Consumer {

    public final ShortcutCallback owner;
    public final ArrayList existing;
    public final ArrayList weights;
    public final int position;
    public final WidgetSpec preset;

    public ShortcutAddConsumer(ShortcutCallback owner, ArrayList existing, ArrayList weights, int position, WidgetSpec preset) {
        this.owner = owner;
        this.existing = existing;
        this.weights = weights;
        this.position = position;
        this.preset = preset;
    }

    @Override
    public final void accept(Object pick) {
        String pkg = (String) pick;
        var self = owner;
        if (existing.contains(pkg)) {
            self.host.activity.showToast("条上已经有一个一模一样的快捷开关了");
        } else {
            // The copies leave the stored lists unchanged: existing [a, b] with weights [1, 2] and
            // pick c applies [a, b, c] with [1, 2, 1].
            var apps = new ArrayList<String>(existing);
            var weights = new ArrayList<Float>(this.weights);
            apps.add(pkg);
            weights.add(1f);
            var action = self.host.activity;
            var spec = WidgetSpec.ofBar(apps, weights);
            spec.copyFontsFrom(preset);
            action.applyWidgetSpec(position, spec);
        }
    }
}
