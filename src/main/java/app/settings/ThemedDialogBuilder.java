/*
 * Builds settings dialogs with a rounded, inset border and guards how they are shown. create swaps
 * the window background for a rounded shape inset by 16dp and attaches DialogShowListener kind 2.
 * show builds the dialog through create and displays it only while the activity is alive.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Window;
import android.view.WindowManager;

import app.launcher.DialogShowListener;
import app.ui.UiStyle;
import cn.elrerex.launcher.SettingsActivity;

public final class ThemedDialogBuilder extends AlertDialog.Builder {
    public final SettingsUiBuilder presenter;

    public ThemedDialogBuilder(SettingsUiBuilder presenter, SettingsActivity act, int themeId) {
        super(act, themeId);
        this.presenter = presenter;
    }

    @Override
    public final AlertDialog create() {
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        // getWindow can return null, and in that case the default background stays.
        if (window != null) {
            // 美化dialog边框
            SettingsUiBuilder p = presenter;
            Drawable rounded = UiStyle.createRoundedDrawable(p.activity, UiStyle.strokeColor, 20.0f);
            int inset = UiStyle.dpToPx(p.activity, 16.0f);
            // The inset leaves a 16dp transparent margin around the rounded shape.
            window.setBackgroundDrawable(new InsetDrawable(rounded, inset));
        }
        dialog.setOnShowListener(new DialogShowListener(dialog, 2));
        return dialog;
    }

    // Activity 已结束时不弹出，弹出失败也不抛出
    @Override
    public final AlertDialog show() {
        SettingsActivity act = presenter.activity;
        // A null result from getActivity still lets the dialog show.
        Activity resolved = UiStyle.getActivity(act);
        AlertDialog dialog = create();
        if ((resolved == null || (!resolved.isFinishing() && !resolved.isDestroyed()))) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
        return dialog;
    }
}
