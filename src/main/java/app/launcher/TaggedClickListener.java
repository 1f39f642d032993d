/*
 * Routes one click to one of three behaviours, with target and the three extra slots taking
 * different types per kind. Kind 0 runs the stored Runnable only from the dialog's positive
 * button. Kind 1 writes the picked action key into the LaunchAction and then passes it to the
 * stored Function. Other kinds flip a key in the builder's expandedKeys set and make the text
 * visibility and icon tint match.
 */
package app.launcher;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.Function;

import app.action.ActionCatalog;
import app.action.ActionInfo;
import app.desktop.LaunchAction;
import app.desktop.PermissionWizard;
import app.settings.ImagePicker;
import app.settings.SettingsRowBuilder;
import app.settings.SettingsUiBuilder;
import app.ui.UiStyle;

/**
 * Click listener chosen by kind: 0 confirms a removal, 1 picks the action of a wizard's
 * LaunchAction, 2 folds an info note open or shut.
 */
public final class TaggedClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Slots are cast in onClick to the type their kind expects, so a wrong type fails on click,
     * not at construction.
     */
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaggedClickListener(int kind, Object target, Object first, Object second, Object third) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Kind 0 shortcut: the label goes into the dialog title and onConfirm is what confirming runs.
     */
    public TaggedClickListener(SettingsUiBuilder builder, CharSequence label, String key, Runnable onConfirm) {
        this(0, builder, label, key, onConfirm);
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ((SettingsUiBuilder) target).createDialog().setTitle("移除「" + first + "」？")
                        .setPositiveButton("移除", (d, which) -> ((Runnable) third).run())
                        .setNegativeButton("取消", null).show();
                return;
            case 1: {
                PermissionWizard wizard = (PermissionWizard) target;
                LaunchAction a = (LaunchAction) first;
                // The dialog starts on the current action; the new key is stored before the
                // Function runs, so it sees the updated LaunchAction.
                ImagePicker.showGroupedChoiceDialog((SettingsRowBuilder) wizard.ctx, (String) third, ActionCatalog.actions, a.action, picked -> {
                    a.action = ((ActionInfo) picked).key;
                    ((Function) second).apply(a);
                });
                return;
            }
            // first must be the note's TextView, second its ImageView icon, third the key.
            default: {
                SettingsUiBuilder b = (SettingsUiBuilder) target;
                String key = (String) third;
                // The set holds the open notes; remove fails when this one was shut.
                boolean open = !b.expandedKeys.remove(key);
                // Example: if the key was absent, remove returns false, so open is true and the
                // key is re-added; if it was present, it stays removed and open is false.
                if (open) b.expandedKeys.add(key);
                ((TextView) first).setVisibility(open ? View.VISIBLE : View.GONE);
                ((ImageView) second).setImageTintList(ColorStateList.valueOf(open ? UiStyle.highlightColor : UiStyle.hintColor));
            }
        }
    }
}
