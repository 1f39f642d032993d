/*
 * One class serves two roles through untyped fields, and the int constructor picks which. For
 * token 2, `host` is a main-looper Handler and `callback` a TaskRunner, which `removeOverlay`
 * cancels before taking `overlayView` out of `windowManager`. For any other token, the four fields
 * are LinkedHashSets that `collectPaths` fills with boot-animation paths pulled out of a byte
 * blob. Each field is cast at use, so a method called on an instance built for the other role
 * throws ClassCastException.
 */
package app.dalrovo;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import cn.elrerex.launcher.HomeActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import app.launcher.AppUtils;
import app.ui.StatusBarPaddingLayout;
import app.voice.TaskRunner;

public final class OrientationHelper {
    public final Object host;
    public final Object callback;
    public Object windowManager;
    public Object overlayView;
    // Edit-bar host use: the names ShortcutEditor reads.
    public Object activity, container, anchorView, editBar;

    /**
     * Stores the same three objects under both the generic names and the edit-bar names.
     */
    public OrientationHelper(HomeActivity host, StatusBarPaddingLayout holder, View view) {
        this.host = host;
        this.callback = holder;
        this.windowManager = view;
        activity = host;
        container = holder;
        anchorView = view;
    }

    public void collectPaths(byte[] script) {
        if (script == null) return;
        ArrayList<String> strings = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Splits the bytes into runs of printable ASCII (32–126); any other byte ends a run, and
        // only runs of at least 5 chars are kept.
        for (byte b : script) {
            int v = b & 0xff;
            if (v >= 32 && v < 127) {
                current.append((char) v);
                continue;
            }
            if (current.length() >= 5) strings.add(current.toString());
            current.setLength(0);
        }
        // Flushes the final run when the blob ends without a terminating byte.
        if (current.length() >= 5) strings.add(current.toString());
        for (String s : strings) {
            if (s.length() > 160) continue;
            // Checked first, so a /data/ path never reaches the patterns below.
            if (s.startsWith("/data/")) {
                if (s.endsWith(".zip") || s.contains("bootanimation")) {
                    ((LinkedHashSet) overlayView).add(s);
                }
                continue;
            }
            // Example: "/system/media/bootanimation.zip" adds itself to `callback` and
            // "/system/media/" to `host`.
            if (s.matches("/[a-z_]+(/[A-Za-z0-9._-]+)*/bootanimation[A-Za-z0-9._-]*\\.zip")) {
                ((LinkedHashSet) callback).add(s);
                ((LinkedHashSet) host).add(s.substring(0, s.lastIndexOf('/') + 1));
                continue;
            }
            if (s.matches("/[a-z_]+(/[A-Za-z0-9._-]+)*/media/?")) {
                // A trailing slash is added so directories match the form stored by the zip
                // branch.
                if (!s.endsWith("/")) s = s.concat("/");
                ((LinkedHashSet) host).add(s);
                continue;
            }
            // Bare names such as "/bootanimation.zip" go to `windowManager` as
            // "bootanimation.zip".
            if (s.matches("/?bootanimation[A-Za-z0-9._-]*\\.zip")) {
                ((LinkedHashSet) windowManager).add(s.startsWith("/") ? s.substring(1) : s);
            }
        }
    }

    public void removeOverlay() {
        ((Handler) host).removeCallbacks((TaskRunner) callback);
        View view = (View) overlayView;
        WindowManager wm = (WindowManager) windowManager;
        // Both fields are cleared before removal, so a second call returns early.
        overlayView = null;
        windowManager = null;
        if (view == null || wm == null) return;
        try {
            wm.removeViewImmediate(view);
        } catch (Throwable throwable) {
            AppUtils.logWarning("主屏方向放开: ", throwable, "YecaiMainOrientation");
        }
    }

    // 2：主屏方向覆盖层用；其他：四个集合用来收集开机动画路径
    public OrientationHelper(int token) {
        switch (token) {
            // In this role `windowManager` and `overlayView` stay null until assigned elsewhere,
            // and `removeOverlay` then only cancels the runnable.
            case 2:
                host = new Handler(Looper.getMainLooper());
                callback = new TaskRunner(this, 7);
                break;
            default:
                this.host = new LinkedHashSet<>();
                this.callback = new LinkedHashSet<>();
                this.windowManager = new LinkedHashSet<>();
                this.overlayView = new LinkedHashSet<>();
                break;
        }
    }
}
