/*
 * Two static checks with no state of their own; the vendor test is delegated to MapLaunchHelper.
 */
package app.action;

import android.content.Intent;
import android.net.Uri;

import cn.elrerex.launcher.YecaiApp;

/** 安装失败后选退路时要知道的机器情况。 */
public abstract class DeviceInfo {
    public static boolean isMiui() {
        return MapLaunchHelper.isXiaomi();
    }

    /** 有没有系统安装界面能接下载好的安装包。 */
    public static boolean canHandOffToInstaller() {
        YecaiApp app = YecaiApp.instance;
        // False before the app instance exists.
        if (app == null) return false;
        // Only resolution is tested; no activity is started.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://" + app.getPackageName() + ".apk/x.apk"),
                "application/vnd.android.package-archive");
        return view.resolveActivity(app.getPackageManager()) != null;
    }
}
