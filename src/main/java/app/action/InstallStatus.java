/*
 * Mutable holder whose fields are read and set directly.
 */
package app.action;

import android.content.Intent;

/** 一次 PackageInstaller 安装报回来的状态：等用户确认时带确认界面的 intent。 */
public final class InstallStatus {
    public Intent confirmIntent;
    public boolean failed;
    public String message;
}
