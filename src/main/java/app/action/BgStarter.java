/*
 * All state here is static, and every delayed task goes through one main-looper handler.
 * connectBrowser keeps one MediaBrowser at a time, disconnecting the previous one and arming
 * timeoutTask ten minutes after a successful connect. launchApp keeps one hidden display per
 * package in virtualDisplays, each with a 30-minute task that releaseVirtualDisplay cancels when
 * it frees the display. runAction and bringHomeToFront only forward to ActionDispatcher.
 */
package app.action;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.dalrovo.DalrovoStringSetter;
import app.engine.Level3VirtualDisplay;
import app.launcher.AppUtils;
import app.launcher.DispatchTask;
import app.launcher.LyricCache;
import app.pet.BackgroundTask;
import app.pet.UiTask;
import app.shell.ResizeCompat;

/**
 * 后台拉起应用。
 *
 * - 媒体应用：用 MediaBrowser 连它的媒体浏览服务。
 * - 其他应用：条件允许时在看不见的虚拟屏上启动，不行就直接启动。
 */
public abstract class BgStarter {

    /** 媒体连接后超时任务的延迟 */
    private static final int TIMEOUT_MS = 600_000;

    public static MediaBrowser browser;
    public static MediaController mediaController;
    public static String pendingPackage;
    public static long lastConnectTime;

    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** 包名 → 它所在的虚拟屏及 ImageReader */
    public static final java.util.HashMap<String, ImageReaderHolder> virtualDisplays =
            new java.util.HashMap<>();

    public static final DispatchTask timeoutTask = new DispatchTask(14);

    /** 拉起媒体应用：连它的媒体浏览服务 */
    public static boolean runAction(Context context, String action, String param, int keyCode, String error) {
        return ActionDispatcher.runAction(context, action, param, keyCode, error);
    }

    public static void bringHomeToFront(Context context, String action, String arg, boolean checkFg) {
        ActionDispatcher.bringHomeToFront(context, action, arg, checkFg);
    }

    public static void connectBrowser(
        Context context, String packageName, ComponentName service, boolean isPrivileged) {
        // Before anything else it cancels the old timeout and disconnects the previous browser,
        // ignoring errors, so a leftover timeout or connection never overlaps the new one.
        handler.removeCallbacks(timeoutTask);
        if (browser != null) try { browser.disconnect(); } catch (Throwable t) {}
        browser = null;
        mediaController = null;
        pendingPackage = packageName;
        // The one-element array is filled in the same statement that builds the browser, so the
        // callback, which is constructed first, still gets a holder that refers to that browser.
        MediaBrowser[] ref = new MediaBrowser[1];
        browser = ref[0] = new MediaBrowser(context, service, new BrowserConnectionCallback(ref, context, packageName, isPrivileged), null);
        try { browser.connect(); } catch (Throwable t) {
            AppUtils.logWarning("连媒体服务出错: ", t, "YecaiBgStart");
            // On failure the state is cleared; a non-privileged caller falls back to launchApp,
            // while a privileged one gets no launch.
            browser = null; pendingPackage = null; if (!isPrivileged) launchApp(context, packageName); return;
        }
        handler.removeCallbacks(timeoutTask);
        // The delay is 600,000 ms, or ten minutes, counted from this successful connect call.
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    /**
     * 普通应用的后台拉起。
     *
     * 条件允许时建一块看不见的虚拟屏，把应用启动在上面，并登记到 virtualDisplays；
     * 建屏或启动失败就收尾，改为直接启动。
     */
    public static void launchApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // Without a launch intent nothing starts and no fallback is tried.
        if (intent == null) { Log.w("YecaiBgStart", packageName + " 没有启动入口，后台启动不了"); return;  }
        // Breaking out of this labelled block skips the hidden display and falls through to the
        // plain launch below.
        virtualDisplay:
        if (MapLaunchHelper.isSystemPrivileged()) {
            LyricCache keeper = ResizeCompat.currentSession();
            if (keeper != null) {
                // Frees any earlier display for the same package first, so its map entry and
                // expiry task are not left behind.
                releaseVirtualDisplay(packageName);
                ImageReaderHolder holder = new ImageReaderHolder();
                // The display uses the same 720×1280 size as the reader, at density 240, and the
                // reader holds at most two images.
                try { holder.imageReader = ImageReader.newInstance(720, 1280, PixelFormat.RGBA_8888, 2);
                      holder.imageReader.setOnImageAvailableListener(new ImageCloser(0), handler);
                      holder.cacheDir = keeper.createDisplay("Yecai-bg-" + packageName,
                              720, 1280, 240, holder.imageReader.getSurface(), Level3VirtualDisplay.getCreateFlags());
                      ActivityOptions o = ActivityOptions.makeBasic();
                      o.setLaunchDisplayId(((VirtualDisplay) holder.cacheDir.state).getDisplay().getDisplayId());
                      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK), o.toBundle());
                } catch (Throwable t) {
                    Log.w("YecaiBgStart", packageName + " 在看不见的屏上开不了: " + t);
                    // Releases what was created before the failure, the display and then the
                    // reader, before falling back.
                    if (holder.cacheDir != null) try { ((VirtualDisplay) holder.cacheDir.state).release(); } catch (Throwable ig) {}
                    if (holder.imageReader != null) try { holder.imageReader.close(); } catch (Throwable ig) {} break virtualDisplay; }
                // This runs only after a successful start. The task is kept in the holder so
                // releaseVirtualDisplay can cancel it, and it is posted for 1,800,000 ms, or 30
                // minutes.
                holder.listener = new DalrovoStringSetter(packageName, 2);
                synchronized (virtualDisplays) { virtualDisplays.put(packageName, holder); }
                handler.postDelayed(holder.listener, 1_800_000L);
                ((VirtualDisplay) holder.cacheDir.state).getDisplay().getDisplayId(); return; } }
	    try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
	    catch (Throwable t) { Log.w("YecaiBgStart", "打不开 " + packageName + ": " + t); return; }
        // Reached only when the plain launch succeeded; BackgroundTask(3) then runs 1.5 seconds
        // later.
        handler.postDelayed(new BackgroundTask(3, context), 1500L);
    }

	public static android.content.ComponentName findBrowserService(final Context context, final String packageName) {
        try {

            // Searches only this package for the media browser interface and takes the first
            // match; no match or any error returns null.
            android.content.Intent intent = new android.content.Intent(android.service.media.MediaBrowserService.SERVICE_INTERFACE).setPackage(packageName);
            java.util.List<android.content.pm.ResolveInfo> list = context.getPackageManager().queryIntentServices(intent, 0);

            if (list != null && !list.isEmpty() && list.get(0).serviceInfo != null) {
                return new android.content.ComponentName(packageName, list.get(0).serviceInfo.name);
            }
        } catch (Throwable t) {
            AppUtils.logWarning("查媒体服务失败: ", t, "YecaiBgStart");
        }
        return null;
    }

    /** 释放一个应用的虚拟屏及其 ImageReader */
    public static void releaseVirtualDisplay(String packageName) {
        ImageReaderHolder keeper;
        // The entry is removed under the map's lock, while release and close run outside it; an
        // unknown package changes nothing.
        synchronized (virtualDisplays) {
            if (virtualDisplays.isEmpty()) return;
            keeper = virtualDisplays.remove(packageName);
        }
        if (keeper == null) return;
        // The expiry task is cancelled first so it is not left queued for a display that has been
        // freed.
        handler.removeCallbacks(keeper.listener);
        if (keeper.cacheDir != null) try { ((VirtualDisplay) keeper.cacheDir.state).release(); } catch (Throwable ignored) {}
        if (keeper.imageReader != null) try { keeper.imageReader.close(); } catch (Throwable ignored) {}
    }

	/** 包名非空时，把该应用的任务投递到主线程 */
	public static void scheduleLaunch(Context context, String packageName) {
		if (packageName == null || packageName.isEmpty()) return;

		// Queuing the application context keeps the caller's own context out of the posted UiTask.
		Context appContext = context.getApplicationContext();
		handler.post(new UiTask(1, appContext ,packageName));
	}
}
