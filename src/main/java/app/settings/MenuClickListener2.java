/*
 * Click handler for the account section's buttons, one action code per button, each passing the
 * work to AccountSection. The actions refresh the invite data, open the pro dialog, ask for a
 * redeem code, refresh the account token, change the password, renew an expired QR code, toggle
 * collapsing, or clear the invite cache and reload. Actions that open a dialog build their inputs
 * with SettingsUiBuilder and hand them to confirm listeners, which do the actual work.
 */
package app.settings;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.ScheduledTask;

public final class MenuClickListener2 implements View.OnClickListener {
    public final int action;
    public final AccountSection section;

    public MenuClickListener2(AccountSection section, int action) {
        this.action = action;
        this.section = section;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                AccountSection this$0 = this.section;
                // The static inviteLoading flag keeps a second load from starting while one is
                // running, and then no message is shown either.
                if (!AccountSection.inviteLoading) {
                    this$0.loadInvite();
                    this$0.showMessage("正在刷新…");
                }
                return;
            }
            case 1:
                this.section.showProDialog();
                return;
            case 2: {
                AccountSection this$0 = this.section;
                SettingsUiBuilder viewBuilder = this$0.viewBuilder;
                TextView codeInput = viewBuilder.buildInput("兑换码", false);
                // 4097 is TYPE_CLASS_TEXT plus the all-caps flag, so the code is typed in
                // capitals.
                codeInput.setInputType(4097);
                viewBuilder.createDialog().setTitle("输入兑换码").setView(this$0.wrapWithPadding(codeInput))
                        .setPositiveButton("兑换", new DialogClickListener3(0, this$0, codeInput))
                        .setNegativeButton("取消", null).show();
                return;
            }
            case 3: {
                AccountSection this$0 = this.section;
                this$0.eventBus.refreshToken(true);
                this$0.showMessage("正在刷新…");
                return;
            }
            case 4: {
                AccountSection this$0 = this.section;
                LinearLayout layout = new LinearLayout(this$0.activity);
                layout.setOrientation(1);
                SettingsUiBuilder viewBuilder = this$0.viewBuilder;
                EditText oldPassword = viewBuilder.buildInput("原密码", true);
                EditText newPassword = viewBuilder.buildInput("新密码（至少 8 位）", true);
                // The first field gets a top margin of 0 and the second 12, separating the two
                // fields.
                layout.addView(oldPassword, viewBuilder.topMarginParams(0));
                layout.addView(newPassword, viewBuilder.topMarginParams(12));
                viewBuilder.createDialog().setTitle("修改密码").setView(this$0.wrapWithPadding(layout))
                        .setPositiveButton("修改", new AccountFormListener(this$0, oldPassword, newPassword, 0))
                        .setNegativeButton("取消", null).show();
                return;
            }
            case 5: {
                AccountSection this$0 = this.section;
                // Only an expired code is renewed: qrRequestTime is reset to 0 before refreshQr,
                // then any pending refresh task is removed and one is posted 3000 ms later, so
                // only one is ever queued.
                if (this$0.qrExpired) {
                    this$0.qrRequestTime = 0L;
                    this$0.refreshQr();
                    Handler uiHandler = this$0.uiHandler;
                    ScheduledTask qrRefreshTask = this$0.qrRefreshTask;
                    uiHandler.removeCallbacks(qrRefreshTask);
                    uiHandler.postDelayed(qrRefreshTask, 3000L);
                }
                return;
            }
            case 6: {
                AccountSection this$0 = this.section;
                // Flips collapsed and copies the new value into collapsedByUser, so true becomes
                // false in both, then redraws.
                this$0.collapsedByUser = this$0.collapsed ^= true;
                this$0.refreshActivity();
                return;
            }
            default: {
                AccountSection this$0 = this.section;
                // Unlike action 0, this clears the static inviteCache and ignores inviteLoading
                // before loading again.
                AccountSection.inviteCache = null;
                this$0.loadInvite();
                this$0.refreshActivity();
                return;
            }
        }
    }
}
