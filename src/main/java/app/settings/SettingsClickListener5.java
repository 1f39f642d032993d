/*
 * Handles clicks on the About settings page, with type choosing the action. The actions are:
 * opening help or a browser page, a feedback dialog, computing and copying the package
 * fingerprint, copying a lyrics diagnostic report, a hidden tap counter that unlocks diagnostics,
 * opening the home site, and copying a group number. All work goes through the AboutSettingsPage
 * held in screen.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.action.AppRepository;
import app.action.MapLaunchHelper;
import app.launcher.ResultPoster;
import app.net.AccountStore;
import app.net.AppExecutors;
import app.ui.UiStyle;

import cn.elrerex.launcher.SettingsActivity;

public final class SettingsClickListener5 implements View.OnClickListener {
  public final int type;
  public final AboutSettingsPage screen;

  public SettingsClickListener5(AboutSettingsPage aboutPage, int i) {
    this.type = i;
    this.screen = aboutPage;
  }

  @Override
  public final void onClick(View view) {
    switch (this.type) {
      case 0:
        this.screen.openPage("help");
        break;
      case 1:
        this.screen.openInBrowser("terms");
        break;
      case 2:
        this.screen.openInBrowser("privacy");
        break;
      case 3:
        this.screen.openInBrowser("membership");
        break;
      case 4: {
        // Feedback dialog: description, optional contact and a diagnostics checkbox
        AboutSettingsPage page = this.screen;
        SettingsActivity activity = page.activity;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        SettingsUiBuilder viewBuilder = page.viewBuilder;
        EditText feedbackInput = viewBuilder.buildInput("说说你的建议，或者遇到的问题怎么复现", false);
        feedbackInput.setSingleLine(false);
        feedbackInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        feedbackInput.setMinLines(4);
        feedbackInput.setMaxLines(8);
        feedbackInput.setGravity(Gravity.TOP | Gravity.START);
        feedbackInput.setPadding(UiStyle.dp(activity, 16.0F), UiStyle.dp(activity, 12.0F), UiStyle.dp(activity, 16.0F), UiStyle.dp(activity, 12.0F));
        // Input filters cap the feedback at 2000 characters and the contact field at 100, so
        // longer typing or pasted text is cut off.
        feedbackInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        layout.addView(feedbackInput, viewBuilder.topMarginParams(0));
        EditText contactInput = viewBuilder.buildInput("联系方式（选填）：微信、手机号或抖音号", false);
        contactInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        layout.addView(contactInput, viewBuilder.topMarginParams(10));
        CheckBox diagnosticsBox = new CheckBox(activity);
        // The checkbox text depends on MapLaunchHelper.isSystemUid(); the longer text also
        // mentions recent system freeze records. The box starts ticked.
        diagnosticsBox.setText(MapLaunchHelper.isSystemUid()
            ? "附带诊断信息（机型、系统、窗口后端、最近的系统卡死记录这些，方便定位问题）"
            : "附带诊断信息（机型、系统、窗口后端这些，方便定位问题）");
        diagnosticsBox.setTextColor(UiStyle.textColor);
        diagnosticsBox.setTextSize(UiStyle.scaleDimension(14.0F));
        diagnosticsBox.setButtonTintList(ColorStateList.valueOf(UiStyle.accentColor));
        diagnosticsBox.setChecked(true);
        layout.addView(diagnosticsBox, viewBuilder.topMarginParams(8));
        // The send button is given a null listener here and a real one after show(), because
        // getButton returns null until the dialog is shown. The listener set on the button
        // replaces the dialog's built-in click handling, so tapping send does not close the dialog
        // by itself.
        AlertDialog dialog = viewBuilder.createDialog().setTitle("建议与反馈").setView(page.wrapScrollable(layout))
            .setPositiveButton("发送", null).setNegativeButton("取消", null).create();
        dialog.show();
        Button sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        sendButton.setOnClickListener(new FeedbackSubmitListener(page, feedbackInput, contactInput, diagnosticsBox, sendButton, dialog));
        break;
      }
      case 5:
        AccountStore em = this.screen.eventBus;
        em.getClass();
        // ResultPoster runs on the download thread. Its result goes to UpdateCallback kind 2,
        // which copies it as the package fingerprint. A failure goes to kind 3, which shows the
        // message as a calculation failure.
        AppExecutors.runOnDownloadThread(new ResultPoster(em), new UpdateCallback(this.screen, 2), new UpdateCallback(this.screen, 3));
        break;
      case 6:
        SettingsActivity currentActivity = this.screen.activity;
        AppRepository appRepository = this.screen.targetKey;
        // Copies to the clipboard the text that colorScheme.describe builds from the activity and
        // targetKey, labelled as lyrics detection.
        this.screen.copyToClipboard("野菜桌面歌词侦测", this.screen.colorScheme.describe(currentActivity, appRepository));
        break;
      case 7:
        AboutSettingsPage aboutSettingsPage = this.screen;
        aboutSettingsPage.getClass();
        // uptimeMillis is a monotonic clock, so a wall-clock change cannot reset or stretch the
        // tap window.
        long uptimeMillis = SystemClock.uptimeMillis();
        // A gap of more than 1500 ms since the previous tap restarts the count.
        if (uptimeMillis - aboutSettingsPage.lastTime > 1500) {
          aboutSettingsPage.tickCount = 0;
        }
        aboutSettingsPage.lastTime = uptimeMillis;
        int clickCount = aboutSettingsPage.tickCount + 1;
        aboutSettingsPage.tickCount = clickCount;
        // With taps under 1.5 s apart, taps 3, 4 and 5 show 3, 2 and 1 taps remaining, and tap 6
        // turns diagnostics on and redraws. Once diagnostics are on, further taps only count and
        // show nothing.
        if (!aboutSettingsPage.diagnostics) {
          if (clickCount >= 6) {
            aboutSettingsPage.diagnostics = true;
            aboutSettingsPage.showMessage("已打开诊断");
            aboutSettingsPage.refreshActivity();
          } else if (clickCount >= 3) {
            aboutSettingsPage.showMessage("再点 " + (6 - aboutSettingsPage.tickCount) + " 次打开诊断");
          }
        }
        break;
      case 8:
        // openUrl returning false is reported as the device having no browser.
        if (!MapLaunchHelper.openUrl(this.screen.activity, "https://desk.example"))
          this.screen.showMessage("本机没有浏览器");
        break;
      default:
        this.screen.copyToClipboard("野菜桌面 QQ 群号", "100000000");
        break;
    }
  }
}
