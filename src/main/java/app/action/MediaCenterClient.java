/*
 * Connects to the head unit's media center over hand-written Binder transactions, reads what is
 * playing and sends play controls. bindMediaService tries routes 1 to 3 and keeps the first
 * ServiceLink that binds. connectEas and connectOpenApi turn a route's service binder into a media
 * center binder, and registerController then stores the controller interface and token that
 * sendCommand needs for routes 1 and 2; route 3 sends through widgetBinder instead.
 * readPlaybackInfo polls a music-info binder, keeps PlaybackInfo snapshots in lastInfo, and posts
 * display updates and cover loads to the main-thread handler. getInstance hands out one shared
 * instance, and mContext must be set before any method that binds, checks packages or opens
 * streams.
 */
package app.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.MultiCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * 通过车机媒体中心的 Binder 接口读正在放的歌，并发播控命令。
 *
 * 依次尝试三条路：EAS 框架 -> OpenAPI -> XSF 组件服务，前一条绑不上就试下一条，
 * 三条都不行才记“没连上”。所有调用都是手写 Parcel 的 IBinder.transact。
 */
public final class MediaCenterClient {
    /** 日志最多留几行 */
    static final int LOG_LINES = 14;
    /**
     * Sent as the system name in every EAS request (getService, init and call) and in the OpenAPI
     * getService request.
     */
    static final String SYSTEM_NAME = "mediacenter";
    static final String OPENAPI_IFACE = "com.ecarx.sdk.openapi.IServicePool";
    /**
     * Transaction code for getService on the OpenAPI descriptor; connectOpenApi sends the same
     * argument layout that getEasService sends under code 8.
     */
    static final int CODE_OPENAPI_GETSERVICE = 2; // IServicePool 的 getService
    private static final String EAS_IFACE = "com.ecarx.eas.framework.sdk.IEASFrameworkService";
    private static final String WIDGET_IFACE = "ecarx.xsf.mediacenter.IMediaCenterWidgetApiSvc";
    private static final String CONTROLLER_IFACE = "ecarx.xsf.mediacenter.control.IMediaControllerApiSvc";
    private static final String MEDIA_CENTER_IFACE = "ecarx.xsf.mediacenter.IMediaCenterSvc";
    private static final String MUSIC_INFO_IFACE = "ecarx.xsf.mediacenter.IMusicPlaybackInfo";
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed object.
     */
    public static volatile MediaCenterClient INSTANCE;
    /**
     * getInstance never sets this, so it is null until a caller assigns it, and any method that
     * uses it would throw before then.
     */
    public Context mContext;
    public MultiCallback listener;
    /**
     * sendCommand refuses every command while this is null, even when a route is connected.
     */
    public Handler workHandler; // 发播控命令用的工作线程
    public final Handler mainHandler = new Handler(Looper.getMainLooper()); // 界面更新归主线程
    /**
     * Read once into a local at the start of readPlaybackInfo, so one pass compares against a
     * single snapshot even if another thread replaces it.
     */
    public volatile PlaybackInfo lastInfo;
    public Bitmap cover;
    /**
     * The cover URI last handed to loadCover, set before the image is fetched, so a URI that fails
     * to load is not retried until the track reports a different one.
     */
    public Uri coverUri;
    /**
     * sendCommand copies this once, so the route and binder fields it checks all belong to the
     * same route.
     */
    public volatile int state; // 0 没连上，1-3 对应哪条路
    /**
     * Despite its name, registerController stores the controller interface returned by transaction
     * 33 here, not the binder passed into it.
     */
    public volatile IBinder mediaCenterBinder; // 控制端接入点
    public volatile IBinder controllerBinder;  // 注册控制端拿到的令牌，发命令时一并带上
    public volatile IBinder widgetBinder;      // XSF 组件服务那条的 binder
    /**
     * Passed in registerController's register transaction as this client's callback binder.
     */
    public final MediaControllerStub callback = new MediaControllerStub(this);
    public boolean started;
    public boolean loading;
    public volatile boolean ready;
    /** 这台车机装着亿咖通媒体中心（设置页才给「从车机媒体中心读」的开关）。 */
    public boolean probePending;
    /**
     * Set only when bindService returns true; it is the ServiceLink for the route that bound.
     */
    public ServiceLink connection;
    public final MediaTask mediaTask = new MediaTask(this, 0);
    public boolean firstUpdate = true; // 首条播放信息：无条件记一条日志
    public boolean released;
    /**
     * Bounded to LOG_LINES entries by log, which guards it by synchronizing on the deque itself.
     */
    public final ArrayDeque<String> logLines = new ArrayDeque<>();

    /**
     * 通用 binder 调用：写接口描述符，有参数 binder 就写上，读回一个 binder。
     */
    public static IBinder callForBinder(IBinder on, String iface, int code, IBinder arg) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(iface);
            if (arg != null) data.writeStrongBinder(arg);
            on.transact(code, data, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply, so a
            // remote failure never reaches readStrongBinder as a null binder.
            reply.readException();
            return reply.readStrongBinder();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 超长截断并加省略号，null 当空串。
     */
    public static String ellipsize(String s, int max) {
        // Keeps the first max characters and appends an ellipsis; for example ellipsize("abcdef",
        // 4) gives "abcd…", while a string of exactly max characters comes back unchanged.
        return s == null ? "" : (s.length() > max ? s.substring(0, max) + "…" : s);
    }

    /**
     * EAS 框架的 getService(pid, uid, 包名, "mediacenter")，返回媒体中心 binder。
     */
    public static IBinder getEasService(IBinder sdk, String pkg) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The order pid, uid, package, system name has to match the order the remote side
            // reads, or it decodes the wrong values.
            data.writeInterfaceToken(EAS_IFACE);
            data.writeInt(Process.myPid());
            data.writeInt(Process.myUid());
            data.writeString(pkg);
            data.writeString(SYSTEM_NAME);
            // Transaction code 8 is the getService call on the EAS descriptor; a null binder in
            // the reply means the service gave nothing back, which connectEas handles by retrying.
            sdk.transact(8, data, reply, 0);
            reply.readException();
            return reply.readStrongBinder();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Double-checked locking: the lock is taken only while INSTANCE is still null, and the second
     * check stops two racing threads from creating two instances.
     */
    public static MediaCenterClient getInstance() {
        if (INSTANCE == null) {
            synchronized (MediaCenterClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MediaCenterClient();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Maps a package name to a fixed display label for log lines. Exact names are tested before
     * the prefix rules, so an exact match wins over a prefix that would also match it; null, empty
     * and unmatched names each get their own fallback label.
     */
    public static String appLabel(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return "\uff08\u6ca1\u62a5\u5e94\u7528\uff09";
        }
        if ("com.netease.cloudmusic.iot".equals(packageName)) {
            return "\u7f51\u6613\u4e91\u8f66\u673a\u7248";
        } else if ("com.flyme.auto.music".equals(packageName)) {
            return "Flyme QQ \u97f3\u4e50";
        } else if (packageName.startsWith("com.netease.cloudmusic")) {
            return "\u7f51\u6613\u4e91\uff08\u522b\u7684\u7248\u672c\uff09";
        } else if (packageName.startsWith("com.tencent.qqmusic")) {
            return "QQ \u97f3\u4e50\uff08\u522b\u7684\u7248\u672c\uff09";
        } else if (packageName.startsWith("com.ecarx") || packageName.startsWith("ecarx.")) {
            return "\u8f66\u673a\u81ea\u5e26\u7684";
        }
        return "\u5176\u4ed6\u5e94\u7528";
    }

    /**
     * Turns a route number into the name used in log lines; 0 and any value outside 1 to 3 give
     * the fallback label.
     */
    public static String serviceLabel(int st) {
        switch (st) {
            case 1:
                return "EAS \u6846\u67b6";
            case 2:
                return "OpenAPI";
            case 3:
                return "XSF \u7ec4\u4ef6\u670d\u52a1";
            default:
                return "\u6ca1\u8fde\u4e0a";
        }
    }

    /**
     * The code picks which field of the music-info interface is returned; readPlaybackInfo uses
     * codes 27, 2, 14, 25, 3, 4 and 12 with it.
     */
    public static String queryString(IBinder proxy, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_INFO_IFACE);
            proxy.transact(code, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * 读回一个可为空的 Uri（先读是否为空的标记，再按 Parcelable 读）。
     */
    public static Uri queryUri(IBinder proxy, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MUSIC_INFO_IFACE);
            proxy.transact(code, data, reply, 0);
            reply.readException();
            // The leading int is the presence flag of a nullable Parcelable: zero means null and
            // nothing more is read, anything else means a Uri follows in its own parcel format.
            return reply.readInt() != 0 ? Uri.CREATOR.createFromParcel(reply) : null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Tries routes from the given number up to 3, skipping a route without logging when its
     * package is missing; routes 1 and 2 depend on the same package. The method returns right
     * after the first bindService that reports true, and the binder itself arrives later through
     * that ServiceLink's callbacks. A false result or an exception falls through to the next
     * route. For example, from = 2 with the OpenAPI package absent tries only route 3, and from =
     * 4 only logs that no route connected.
     */
    public final void bindMediaService(int from) {
        for (int st = from; st <= 3; st++) {
            Intent target = null;
            switch (st) {
                case 1:
                    if (isPackageInstalled("com.ecarx.sdk.openapi")) {
                        target = new Intent("com.ecarx.easframework.intent.action.EASFRAMEWORK").setPackage("com.ecarx.sdk.openapi");
                    }
                    break;
                case 2:
                    if (isPackageInstalled("com.ecarx.sdk.openapi")) {
                        target = new Intent("ecarx.intent.action.OpenAPIService").setPackage("com.ecarx.sdk.openapi");
                    }
                    break;
                case 3:
                    if (isPackageInstalled("ecarx.xsf.mediacenter")) {
                        target = new Intent("ecarx.xsf.ACTION_MEDIA_CENTER_WIDGET_API_SERVICE")
                                .setComponent(new ComponentName("ecarx.xsf.mediacenter", "ecarx.xsf.mediacenter.MediaCenterService"));
                    }
                    break;
            }
            if (target == null) {
                continue;
            }
            ServiceLink sc = new ServiceLink(this, st);
            boolean bound;
            try {
                bound = mContext.bindService(target, sc, Context.BIND_AUTO_CREATE);
            } catch (Throwable e) {
                log(serviceLabel(st) + "\uff1a\u7ed1\u4e0d\u4e0a\uff08" + e.getClass().getSimpleName() + "\uff09");
                bound = false;
            }
            if (bound) {
                connection = sc;
                log(serviceLabel(st) + "\uff1a\u7ed1\u670d\u52a1\u4e2d");
                return;
            }
            log(serviceLabel(st) + "\uff1a\u6ca1\u6709\u8fd9\u4e2a\u670d\u52a1");
        }
        log("\u4e09\u6761\u8def\u90fd\u6ca1\u8fde\u4e0a");
    }

    /**
     * Returns true once a transaction has been posted to the work thread, not when the remote side
     * has acted on it. Route 3 accepts every key (1→6, 2→7, 3→8, any other key→9). Routes 1 and 2
     * accept only keys 1 and 2 (1→8, 2→9) and need both the controller interface and the token.
     */
    public final boolean sendCommand(int key) {
        int st = state;
        if (st == 0 || workHandler == null) {
            return false;
        }
        int action;
        String iface;
        IBinder first;
        IBinder second;
        if (st == 3) {
            if (widgetBinder == null) {
                return false;
            }
            first = widgetBinder;
            // The widget interface takes no token, so only the widget binder is passed for route
            // 3.
            second = null;
            iface = WIDGET_IFACE;
            // 组件服务接口的命令码
            switch (key) {
                case 1:
                    action = 6;
                    break;
                case 2:
                    action = 7;
                    break;
                case 3:
                    action = 8;
                    break;
                default:
                    action = 9;
                    break;
            }
        } else {
            if (key != 1 && key != 2) {
                return false;
            }
            if (mediaCenterBinder == null || controllerBinder == null) {
                return false;
            }
            first = mediaCenterBinder;
            second = controllerBinder;
            iface = CONTROLLER_IFACE;
            // 控制端接口的命令码
            switch (key) {
                case 1:
                    action = 8;
                    break;
                default:
                    action = 9;
                    break;
            }
        }
        // The binder call runs on the work thread, so a slow remote side never holds up the
        // caller.
        workHandler.post(new BinderTransaction(this, iface, second, first, action));
        return true;
    }

    /**
     * 拿到媒体中心后：取控制端接口，再把自己注册成控制端，拿回令牌。
     */
    public final boolean registerController(IBinder mediaCenter, String from) throws RemoteException {
        StringBuilder builder = AppUtils.newBuilderWith(from, "\uff1a\u62ff\u5230\u5a92\u4f53\u4e2d\u5fc3\uff0c\u63a5\u53e3 ");
        String id = null;
        try {
            // The descriptor is read only for the log line, so any failure here is swallowed and
            // registration still goes ahead.
            id = mediaCenter.getInterfaceDescriptor();
        } catch (Throwable ignored) {
        }
        if (id != null && !id.isEmpty()) {
            int dot = id.lastIndexOf('.');
            if (dot >= 0) {
                // Keeps the segment after the last dot, e.g. "a.b.IMediaCenterSvc" becomes
                // "IMediaCenterSvc"; a descriptor without a dot is logged whole.
                id = id.substring(dot + 1);
            }
        } else {
            id = "\uff08\u6ca1\u62a5\uff09";
        }
        log(builder.append(id).toString());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        IBinder controller;
        try {
            data.writeInterfaceToken(MEDIA_CENTER_IFACE);
            mediaCenter.transact(33, data, reply, 0);
            reply.readException();
            controller = reply.readStrongBinder();
        } finally {
            data.recycle();
            reply.recycle();
        }
        if (controller == null) {
            log(from + "\uff1a\u5a92\u4f53\u4e2d\u5fc3\u6ca1\u7ed9\u63a7\u5236\u7aef\u63a5\u53e3");
            return false;
        }
        Parcel data2 = Parcel.obtain();
        Parcel reply2 = Parcel.obtain();
        IBinder token;
        try {
            data2.writeInterfaceToken(CONTROLLER_IFACE);
            data2.writeString(mContext.getPackageName());
            data2.writeStrongBinder(callback);
            controller.transact(1, data2, reply2, 0);
            reply2.readException();
            token = reply2.readStrongBinder();
        } finally {
            data2.recycle();
            reply2.recycle();
        }
        if (token == null) {
            log(from + "\uff1a\u6ce8\u518c\u63a7\u5236\u7aef\u6ca1\u7ed9\u4ee4\u724c");
            return false;
        }
        // Both fields are written only after both transactions succeeded, which is the pair that
        // sendCommand checks for non-null.
        mediaCenterBinder = controller;
        controllerBinder = token;
        log(from + "\uff1a\u6ce8\u518c\u597d\u4e86\u63a7\u5236\u7aef");
        return true;
    }

    public final boolean isPackageInstalled(String pkg) {
        try {
            // getPackageInfo throws when the package is absent; any other Throwable is also read
            // as not installed.
            mContext.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 读封面：http/https 走网络，其余走 ContentResolver；超过 800 像素就等比缩小，结果交主线程。
     */
    public final void loadCover(Uri uri) {
        // Runs the fetch and decode on the calling thread, with up to 5 s to connect and 8 s per
        // read for http and https. A failed load still posts a null bitmap to the main thread.
        coverUri = uri;
        Bitmap bmp = null;
        try {
            String scheme = uri.getScheme();
            InputStream in;
            if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                conn.setConnectTimeout(5_000);
                conn.setReadTimeout(8_000);
                in = conn.getInputStream();
            } else {
                in = mContext.getContentResolver().openInputStream(uri);
            }
            if (in != null) {
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bmp = BitmapFactory.decodeStream(new BufferedInputStream(in, 64 * 1024), null, o);
                } catch (Throwable e) {
                    try {
                        in.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                    throw e;
                }
                in.close();
            }
        } catch (Throwable e) {
            log("\u5c01\u9762\u8bfb\u4e0d\u4e86\uff08" + uri.getScheme() + "\uff0c" + e.getClass().getSimpleName() + "\uff09");
        }
        if (bmp != null && (bmp.getWidth() > 800 || bmp.getHeight() > 800)) {
            // Scales the longer side down to 800 and keeps the aspect ratio: 1600×1200 gives k =
            // 0.5 and 800×600, and 1000×300 gives k = 0.8 and 800×240.
            float k = 800f / Math.max(bmp.getWidth(), bmp.getHeight());
            bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * k), Math.round(bmp.getHeight() * k), true);
        }
        mainHandler.post(new ActionRunnable3(21, this, bmp));
    }

    public final void log(String line) {
        synchronized (logLines) {
            // A new formatter is built for each call rather than shared, and the lock also keeps
            // the timestamp and append together.
            String t = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            logLines.addLast(t + " " + line);
            while (logLines.size() > LOG_LINES) logLines.removeFirst();
        }
    }

    /**
     * Returns null for a null URI, for any scheme other than file or content, and for any read
     * error. Otherwise the bytes are decoded as UTF-8.
     */
    public final String readText(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (!"file".equals(scheme) && !"content".equals(scheme)) {
            return null; // 歌词只读本地地址
        }
        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The size is checked after each read but before the write, so text stops at the first
            // chunk that starts at 256 KiB or more; the result can reach 256 KiB plus one 8 KiB
            // buffer minus one byte.
            for (int n; (n = in.read(buf)) > 0 && out.size() < 256 * 1024; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Throwable e) {
            log("\u6b4c\u8bcd\u5730\u5740\u8bfb\u4e0d\u4e86\uff08" + scheme + "\uff09");
            return null;
        }
    }

    /**
     * EAS 框架：先 getService；没给就先 init 再要；还没给就 call(getMainBinder)。
     */
    public final boolean connectEas(IBinder sdk) throws RemoteException {
        String pkg = mContext.getPackageName();
        IBinder realMc = getEasService(sdk, pkg);
        if (realMc == null) {
            log("EAS \u6846\u67b6\uff1agetService \u6ca1\u7ed9\uff0c\u5148 init \u518d\u8981");
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(EAS_IFACE);
                data.writeStringArray(new String[]{SYSTEM_NAME});
                // Transaction code 1 passes the system name as a one-element string array; only a
                // remote exception is read back, and getService is then asked again.
                sdk.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
            realMc = getEasService(sdk, pkg);
        }
        if (realMc == null) {
            log("EAS \u6846\u67b6\uff1a\u8fd8\u662f\u6ca1\u7ed9\uff0c\u6539 call(getMainBinder)");
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(EAS_IFACE);
                data.writeInt(1);
                data.writeString(SYSTEM_NAME);
                data.writeString("MediaCenterAPI");
                data.writeString("getMainBinder");
                data.writeByteArray("NoParam".getBytes());
                data.writeByteArray(new byte[0]);
                // Transaction code 4 carries the module name, the method name and two byte arrays.
                // The reply is read field by field below in the remote side's write order, and
                // skipping or reordering a read would shift every later value.
                sdk.transact(4, data, reply, 0);
                reply.readException();
                int hasResult = reply.readInt();
                if (hasResult == 0) {
                    log("EAS \u6846\u67b6\uff1acall \u6ca1\u6709\u8fd4\u56de");
                    realMc = null;
                } else {
                    int code = reply.readInt();
                    String message = reply.readString();
                    // This byte array and the later string and byte array are read only to move
                    // past them to the fields that follow.
                    reply.createByteArray();
                    // A null string here means the call came back without a result object, so only
                    // the outer code and message are logged.
                    if (reply.readString() == null) {
                        log("EAS \u6846\u67b6\uff1acall \u8fd4\u56de " + code + "\uff08" + ellipsize(message, 40) + "\uff09\uff0c\u6ca1\u5e26\u7ed3\u679c");
                        realMc = null;
                    } else {
                        int resultCode = reply.readInt();
                        reply.readString();
                        reply.createByteArray();
                        realMc = reply.readStrongBinder();
                        log("EAS \u6846\u67b6\uff1acall \u8fd4\u56de " + code + " / " + resultCode + (realMc == null ? "\uff0c\u6ca1\u5e26 binder" : ""));
                    }
                }
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
        if (realMc == null) {
            log("EAS \u6846\u67b6\uff1a\u62ff\u4e0d\u5230\u5a92\u4f53\u4e2d\u5fc3");
            return false;
        }
        return registerController(realMc, "EAS \u6846\u67b6");
    }

    /**
     * Same argument layout as getEasService, but under the OpenAPI descriptor and code 2, with a
     * single attempt and no init fallback.
     */
    public final boolean connectOpenApi(IBinder sdk) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        IBinder realMc;
        try {
            data.writeInterfaceToken(OPENAPI_IFACE);
            data.writeInt(Process.myPid());
            data.writeInt(Process.myUid());
            data.writeString(mContext.getPackageName());
            data.writeString(SYSTEM_NAME);
            sdk.transact(CODE_OPENAPI_GETSERVICE, data, reply, 0);
            reply.readException();
            realMc = reply.readStrongBinder();
        } finally {
            data.recycle();
            reply.recycle();
        }
        if (realMc == null) {
            log("OpenAPI\uff1agetService \u6ca1\u7ed9\u5a92\u4f53\u4e2d\u5fc3");
            return false;
        }
        return registerController(realMc, "OpenAPI");
    }

    /**
     * 读一次播放信息。同一应用的同一首歌沿用上次的静态信息和进度，只重读变化快的字段。
     */
    public final void readPlaybackInfo(IBinder proxy) {
        try {
            String packageName = queryString(proxy, 27);
            String title = queryString(proxy, 2);
            String currentLine = queryString(proxy, 14);
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            int playbackState;
            try {
                data.writeInterfaceToken(MUSIC_INFO_IFACE);
                proxy.transact(11, data, reply, 0);
                reply.readException();
                playbackState = reply.readInt();
            } finally {
                data.recycle();
                reply.recycle();
            }
            PlaybackInfo last = lastInfo;
            long now = SystemClock.elapsedRealtime();
            // Two reads with a null title count as the same track, because Objects.equals treats
            // two nulls as equal.
            boolean same = last != null && Objects.equals(last.title, title) && Objects.equals(last.packageName, packageName);
            String album;
            String artist;
            String subtitle;
            String lyrics;
            Uri coverMural;
            long duration;
            if (!same) {
                album = queryString(proxy, 25);
                artist = queryString(proxy, 3);
                subtitle = queryString(proxy, 4);
                String text = queryString(proxy, 12);
                // Inline lyrics (code 12) are preferred; only when they are null or empty is the
                // lyrics URI (code 13) read through readText.
                lyrics = text == null || text.isEmpty() ? readText(queryUri(proxy, 13)) : text;
                coverMural = queryUri(proxy, 16);
                Parcel data2 = Parcel.obtain();
                Parcel reply2 = Parcel.obtain();
                try {
                    data2.writeInterfaceToken(MUSIC_INFO_IFACE);
                    proxy.transact(7, data2, reply2, 0);
                    reply2.readException();
                    // Duration is read as a long from transaction code 7.
                    duration = reply2.readLong();
                } finally {
                    data2.recycle();
                    reply2.recycle();
                }
            } else {
                album = last.album;
                artist = last.artist;
                subtitle = last.subtitle;
                lyrics = last.lyrics;
                coverMural = last.coverUri;
                duration = last.duration;
                if (lyrics == null || lyrics.isEmpty()) {
                    // For the same track, lyrics that were missing are retried from code 12 only;
                    // the lyrics URI is not read again.
                    lyrics = queryString(proxy, 12);
                }
            }
            // 同一首延续进度，切歌重置
            long playTime = same ? last.playTime : now;
            long pauseTime = same ? last.pauseTime : -1L;
            long startTime = same ? last.startTime : now;
            long progress = same ? last.progress : 0L;
            // When the previous read was playing and this state is not 1, progress is frozen at
            // the position computed for now. Both this branch and the next act only while the
            // copied pauseTime is negative, which is always true for a new track, since it starts
            // at -1.
            if (same && last.pauseTime < 0L && last.isPlaying() && playbackState != 1) {
                progress = last.progressAt(now);
            } else if (same && last.pauseTime < 0L && !last.isPlaying() && playbackState == 1) {
                // On resume, the start point is moved back by the frozen progress so the position
                // continues from there. For example, progress 30000 at now = 100000 gives playTime
                // 70000; this assumes progress is in the same milliseconds as elapsedRealtime.
                playTime = now - last.progress;
            }
            PlaybackInfo cur = new PlaybackInfo(packageName, album, title, artist, subtitle, lyrics, currentLine, coverMural,
                    duration, playbackState, pauseTime, startTime, playTime, progress);
            // When nothing shown has changed (same track, state, current line and lyrics) the
            // snapshot is stored quietly. Otherwise the main-thread update is posted, and a log
            // line is written only for the first read or a new track.
            if (!firstUpdate && same && last.state == playbackState && Objects.equals(last.currentLine, currentLine)
                    && Objects.equals(last.lyrics, lyrics)) {
                // 没有要显示的变化：只更新数据，不记日志、不刷界面
                lastInfo = cur;
            } else {
                if (firstUpdate || !same) {
                    log("\u8bfb\u5230\uff1a" + appLabel(packageName) + " "
                            + (playbackState == 1 ? "\u5728\u653e" : "\u72b6\u6001 " + playbackState)
                            + (cur.hasTitle() ? " \u6709\u6b4c\u540d" : " \u6ca1\u6709\u6b4c\u540d")
                            + (lyrics != null && !lyrics.isEmpty() ? " \u6709\u6574\u9996\u6b4c\u8bcd" : "")
                            + (currentLine != null && !currentLine.isEmpty() ? " \u6709\u5f53\u524d\u53e5" : "")
                            + (coverMural != null ? " \u6709\u5c01\u9762\uff08" + coverMural.getScheme() + "\uff09" : " \u6ca1\u5c01\u9762")
                            + (duration > 0L ? " \u6709\u65f6\u957f" : ""));
                }
                firstUpdate = false;
                lastInfo = cur;
                mainHandler.post(new MediaTask(this, 2));
            }
            // A new non-null cover URI is loaded on this thread before the method returns. A cover
            // that has gone away clears coverUri and posts task 1 to the main thread.
            if (coverMural != null && !coverMural.equals(coverUri)) {
                loadCover(coverMural);
            } else if (coverMural == null && coverUri != null) {
                coverUri = null;
                mainHandler.post(new MediaTask(this, 1));
            }
        } catch (Throwable e) {
            log("\u8bfb\u64ad\u653e\u4fe1\u606f\u51fa\u9519 " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? "\uff08" + ellipsize(e.getMessage(), 60) + "\uff09" : ""));
        }
    }
}
