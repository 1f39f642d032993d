/*
 * Receives results and errors for the About page's update check and package fingerprint, with kind
 * telling them apart. Kind 0 takes an update check result and kind 1 takes its error. Kind 2
 * copies a fingerprint result and kind 3 reports its error, as paired in the About page's
 * fingerprint click. Update outcomes are stored in pendingMessage and followed by a redraw.
 */
package app.settings;

import app.action.LauncherUtils;
import app.action.ChoiceState;
import app.launcher.AppUtils;
import app.launcher.UpdateChecker;
import app.net.ErrorCallback;
import app.net.ResultCallback;

public final class UpdateCallback implements ResultCallback, ErrorCallback {
  public final int kind;
  public final AboutSettingsPage host;

  public UpdateCallback(AboutSettingsPage aboutPage, int i) {
    this.kind = i;
    this.host = aboutPage;
  }

  @Override
  public void accept(Object obj) {
    AboutSettingsPage aboutPage = this.host;
      switch (this.kind) {
        case 0:
          ChoiceState updateInfo = (ChoiceState) obj;
          // checking is cleared first, so every outcome, including an empty reply, ends the check.
          aboutPage.checking = false;
          if (updateInfo == null) {
            aboutPage.pendingMessage = "查更新失败：服务器没回内容";
            aboutPage.refreshActivity();
            return;
          } else {
            String updateMsg;
            aboutPage.updateInfo = updateInfo;
            UpdateChecker.recordCheck(aboutPage.activity, updateInfo);
            // hasUpdate picks the text. With an update, it names the server's or beta version name
            // and code beside the local one; otherwise it says the app is up to date.
            if (updateInfo.hasUpdate()) {
              updateMsg = (updateInfo.isBeta ? "测试版是 " : "服务器上是 ") + updateInfo.versionName + "（" + updateInfo.versionCode + "），本机 2.1.7（130）";
            } else {
              updateMsg = "已经是最新的 2.1.7。";
            }
            aboutPage.pendingMessage = updateMsg;
            aboutPage.refreshActivity();
            return;
          }
        default:
          // Any kind other than 0 treats the result as a fingerprint string and copies it.
          String fingerprint = (String) obj;
          aboutPage.copyToClipboard("野菜安装包指纹", fingerprint);
      }
  }

@Override
    public void onError(String msg, Exception e) {
        switch (this.kind) {
            case 1 -> {
                this.host.checking = false;
                this.host.pendingMessage = AppUtils.concat("查更新失败：", msg);
                this.host.refreshActivity();
            }
            case 3 -> this.host.showMessage("算不出来：" + msg);
            // Any other kind, 0 and 2 included, clears checking, stores a generic failure message,
            // and clears the update cache through LauncherUtils before redrawing.
            default -> {
                this.host.checking = false;
                this.host.pendingMessage = AppUtils.concat("失败：", msg);
                LauncherUtils.clearUpdateCache(this.host.activity);
                this.host.refreshActivity();
            }
        }
    }
}
