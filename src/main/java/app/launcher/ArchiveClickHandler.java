/*
 * Handles two menu buttons, chosen by kind. Kind 0 closes the menu sheet and opens the account
 * settings page. Any other kind builds a cloud-save form: an edit text prefilled with a name and a
 * timestamp, and a save button, added as a new section of the activity's menu sheet. The button
 * hands the edit text to a ClickDispatcher2 of kind 1.
 */
package app.launcher;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.elrerex.launcher.HomeActivity;
import app.ui.UiStyle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ArchiveClickHandler implements View.OnClickListener {
    public final int kind;
    public final HomeMenus owner;

    public ArchiveClickHandler(HomeMenus owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        Object obj;
        switch (kind) {
            case 0: {
                HomeActivity homeActivity = owner.activity;
                homeActivity.menuSheet.hide();
                homeActivity.openSettings("account");
                return;
            }
            default: {
                HomeActivity homeActivity2 = owner.activity;
                // Without multi-pip membership the form is never built, and a toast is shown
                // instead.
                if (!homeActivity2.membership.hasMultiPip()) {
                    homeActivity2.showToast("会员已到期，续期后可以存到云端");
                    return;
                }
                EditText editText = new EditText(homeActivity2);
                editText.setSingleLine(true);
                // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the scaled size is in sp.
                editText.setTextSize(2, UiStyle.scaleDimension(16.0f));
                editText.setTextColor(UiStyle.inactiveTextColor);
                editText.setHintTextColor(UiStyle.hintColor);
                editText.setHint("存档名称");
                editText.setBackground(UiStyle.createRoundedDrawable(homeActivity2, UiStyle.accentColor, 14.0f));
                editText.setPadding(UiStyle.dpToPx(homeActivity2, 16.0f), 0, UiStyle.dpToPx(homeActivity2, 16.0f), 0);
                editText.setMinHeight(UiStyle.dpToPx(homeActivity2, 52.0f));
                String string = homeActivity2.recipeStore.getRecipe().layoutLabel(false);
                // The default name starts from the current recipe's layout label and falls back to
                // a fixed label when that is null or empty. For example, label "Home" saved at
                // 09:05 on 3 March gives "Home · 3月3日 09:05".
                if (string != null && !string.isEmpty()) {
                    obj = string;
                } else {
                    obj = "我的桌面";
                }
                editText.setText(obj + " · " + new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date()));
                LinearLayout linearLayout = new LinearLayout(homeActivity2);
                // Orientation 1 is LinearLayout.VERTICAL, so the field sits above the button.
                linearLayout.setOrientation(1);
                linearLayout.addView(editText, owner.rowParams());
                linearLayout.addView(UiStyle.createButton(homeActivity2, "保存", true, new ClickDispatcher2(1, owner, editText)), owner.rowParams());
                homeActivity2.menuSheet.addSection("存到云端", null, linearLayout, 49);
                return;
            }
        }
    }
}
