/*
 * Opens a URL in a browser by delegating to ApkUpdater and returning its result.
 */
package app.action;

import android.content.Context;

/** 用浏览器打开下载地址。 */
public abstract class UrlOpener {
    public static boolean openInBrowser(Context context, String url) {
        return ApkUpdater.openInBrowser(context, url);
    }
}
