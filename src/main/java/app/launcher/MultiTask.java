/*
 * Holds a kind tag and three untyped arguments so that one class can act as a background job, a
 * result callback, a slot reorder and an event listener. run does the off-thread work for its
 * kinds: recipe upload, login, password change, payment order, withdrawal, report, font import,
 * APK export, install check and speech upload. accept applies UI-side results for its own set of
 * kinds. onEvent and deliver ignore the kind. Every branch casts firstArg, secondArg and thirdArg
 * to the types it expects, so the constructor arguments must match the kind or a
 * ClassCastException follows.
 */
package app.launcher;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.action.ApkUpdater;
import app.action.CacheEntry;
import app.action.EventCallback;
import app.action.LinkEntry;
import app.action.LyricController;
import app.action.LyricLines;
import app.action.LyricsRequestException;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.dalrovo.DalroVoUtil;
import app.desktop.LayoutConfig;
import app.desktop.RecipeCallback;
import app.desktop.WidgetSpec;
import app.engine.VirtualDisplayWindow;
import app.net.AccountStore;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.PaySession;
import app.net.ResultCallback;
import app.pet.BitmapCache;
import app.settings.AccountSection;
import app.settings.DalroVoPage;
import app.settings.LyricStyleSection;
import app.settings.MediaItem;
import app.settings.ToolsSettingsPage;
import app.ui.FontManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MultiTask implements BackgroundTask, ResultCallback, RecipeCallback, EventCallback {
    /** call-site tag */
    public final int kind;
    /** arg0 */
    public final Object firstArg;
    /** arg1 */
    public final Object secondArg;
    /** arg2 */
    public final Object thirdArg;

    public MultiTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
    }

    /**
     * Stores the same fields as the first constructor; only the parameter order in the signature
     * differs. A call whose middle value is a String can therefore choose this overload while
     * still filling secondArg with that String.
     */
    public MultiTask(Object first, Object third, String second, int kind) {
        this.kind = kind;
        this.firstArg = first;
        this.thirdArg = third;
        this.secondArg = second;
    }

    /**
     * Password-change form, always kind 5. The token goes to firstArg, where run passes it as the
     * request token, and the old and new passwords go to secondArg and thirdArg.
     */
    public MultiTask(String oldPassword, String newPassword, String token) {
        this.kind = 5;
        this.secondArg = oldPassword;
        this.thirdArg = newPassword;
        this.firstArg = token;
    }

    /**
     * Hands the event back through shared one-element arrays: value goes into firstArg[0] and name
     * into secondArg[0]. The UiUpdateTask in thirdArg then runs synchronously on this thread and
     * can read both.
     */
    @Override // app.action.EventCallback
    public void onEvent(String name, int value) {
        ((int[]) this.firstArg)[0] = value;
        ((String[]) this.secondArg)[0] = name;
        ((UiUpdateTask) this.thirdArg).run();
    }

    @Override // app.net.ResultCallback
    public void accept(Object data) {
        // Kinds 1, 4, 13, 14 and 16 are handled explicitly. Every other kind, including the
        // run-only ones, falls into the default virtual display branch, which casts data to a
        // String.
        switch (this.kind) {
            case 1:
                JSONObject response = (JSONObject) data;
                HomeMenus homeMenus = (HomeMenus) this.firstArg;
                homeMenus.getClass();
                // With no recipes array, nothing changes. Otherwise the raw array is always cached
                // in the shell preferences under cloudRecipes, but the on-screen list is filled
                // only if the menu sheet is still open.
                JSONArray recipes = response.optJSONArray("recipes");
                if (recipes != null) {
                    HomeActivity homeActivity = homeMenus.activity;
                    homeActivity.getSharedPreferences("shell", 0).edit().putString("cloudRecipes", recipes.toString()).apply();
                    if (homeActivity.menuSheet.isOpen()) {
                        homeMenus.fillCloudRecipes((LinearLayout) this.secondArg, (TextView) this.thirdArg, recipes);
                        return;
                    }
                    return;
                }
                return;
            case 4:
                JSONObject loginResponse = (JSONObject) data;
                AccountStore accountStore = (AccountStore) this.firstArg;
                accountStore.getClass();
                // The account name is trimmed again so the stored value matches what kind 3 sent.
                // thirdArg must be another MultiTask whose firstArg is an AccountSection; with
                // clear true, its showMessage puts the success text there.
                accountStore.saveLoginResult(loginResponse, ((String) this.secondArg).trim());
                ((MultiTask) this.thirdArg).showMessage("已登录", true);
                return;
            case 13:
                File file = (File) data;
                ToolsSettingsPage toolsSettingsPage = (ToolsSettingsPage) this.firstArg;
                toolsSettingsPage.getClass();
                CacheEntry cacheEntry = (CacheEntry) this.secondArg;
                // Resets size to -1 and records the new file, using the link's versionCode as its
                // timestamp. The page refreshes only while the settings host still shows the
                // market screen.
                cacheEntry.size = -1;
                cacheEntry.file = file;
                cacheEntry.timestamp = ((LinkEntry) this.thirdArg).versionCode;
                if ("market".equals(((SettingsActivity) toolsSettingsPage.host).currentTitle)) {
                    toolsSettingsPage.refreshActivity();
                    return;
                }
                return;
            case 14:
                Bitmap bitmap = (Bitmap) data;
                // A null bitmap is ignored. A loaded bitmap is cached under the item's uri in
                // every case, but it is set on the ImageView only if the view's tag still equals
                // that uri, so a view reused for another item keeps its own image.
                if (bitmap != null) {
                    MediaItem mediaItem = (MediaItem) this.secondArg;
                    BitmapCache bitmapCache = (BitmapCache) this.firstArg;
                    Uri uri = mediaItem.uri;
                    bitmapCache.put(uri, bitmap);
                    ImageView imageView = (ImageView) this.thirdArg;
                    if (uri.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                        return;
                    }
                    return;
                }
                return;
            case 16:
                LyricLines lyricLines = (LyricLines) data;
                LyricController lyricController = (LyricController) this.firstArg;
                if (lyricLines != null) {
                    // The lyric object captured at request time (thirdArg) is compared by
                    // identity, and the session key must still match. A reply that arrives after
                    // either has changed is dropped, and so are null lyrics.
                    if (lyricController.currentLyric == ((LyricLines) this.thirdArg)) {
                        String key = (String) this.secondArg;
                        if (key != null && key.equals(lyricController.sessionKey)) {
                            lyricController.currentLyric = lyricLines;
                            lyricController.notifyChanged();
                            return;
                        }
                        return;
                    }
                    return;
                }
                lyricController.getClass();
                return;
            default:
                VirtualDisplayWindow virtualDisplayWindow = (VirtualDisplayWindow) this.firstArg;
                String label = (String) this.secondArg;
                String reason = (String) this.thirdArg;
                String log = (String) data;
                virtualDisplayWindow.getClass();
                // The status text joins label, reason and the log. A null log, meaning it could
                // not be read, is replaced by a fixed explanation.
                virtualDisplayWindow.statusTag = label + "，" + reason + "）：\n" + (log == null ? "读不了系统日志（普通版要连着 Shizuku）\n" : log);
                return;
        }
    }

    /**
     * With clear true the message goes to the account section, which is drawn anew; otherwise it is shown in the
     * secondArg TextView and the thirdArg view is enabled again.
     */
    public void showMessage(String message, boolean clear) {
        AccountSection accountSection = (AccountSection) this.firstArg;
        if (clear) {
            accountSection.showMessage(message);
            accountSection.refreshView();
        } else {
            TextView textView = (TextView) this.secondArg;
            textView.setText(message);
            // 0 is View.VISIBLE, so a hidden message label is shown. thirdArg is enabled again so
            // the user can retry.
            textView.setVisibility(0);
            ((TextView) this.thirdArg).setEnabled(true);
        }
    }

    @Override // app.desktop.RecipeCallback
    public void deliver(LayoutConfig view) {
        int[] caller = (int[]) this.firstArg;
        // Old values are copied out first because the second loop writes into the same arrays.
        // Without the copies a swap would read an entry that was already overwritten and duplicate
        // one slot.
        WidgetSpec[] slots = new WidgetSpec[caller.length];
        boolean[] locked = new boolean[caller.length];
        for (int i = 0; i < caller.length; i++) {
            slots[i] = view.slots[caller[i]];
            locked[i] = view.locked[caller[i]];
        }
        for (int i = 0; i < caller.length; i++) {
            // thirdArg needs at least caller.length entries, each in 0..caller.length-1; otherwise
            // the lookup throws ArrayIndexOutOfBoundsException.
            view.slots[caller[i]] = slots[((int[]) this.thirdArg)[i]];
            view.locked[caller[i]] = locked[((int[]) this.thirdArg)[i]];
        }
        String taskType = (String) this.secondArg;
        // A non-null package is first removed from every other slot and then placed unlocked into
        // the first listed slot, so it appears only once. firstArg must hold at least one index
        // here.
        if (taskType != null) {
            view.removeFromOtherSlots(taskType, caller[0]);
            view.slots[caller[0]] = WidgetSpec.forPackage(taskType);
            view.locked[caller[0]] = false;
        }
    }

    @Override // app.net.BackgroundTask
    public Object run() throws IOException, JSONException {
        // Each kind returns the value later handed to its callback. IOException, JSONException and
        // the runtime exceptions thrown below leave run unchanged.
        switch (this.kind) {
            case 0:
                HomeMenus homeMenus = (HomeMenus) this.firstArg;
                homeMenus.getClass();
                JSONObject body = new JSONObject();
                String accountName = (String) this.secondArg;
                // An empty name is replaced by a fixed default name. secondArg must not be null,
                // since isEmpty would throw first.
                body.put("name", accountName.isEmpty() ? "我的桌面" : accountName);
                body.put("data", homeMenus.activity.recipeStore.getRecipe().toJson());
                // thirdArg is the auth token sent with the upload.
                return ApiClient.request("POST", "/recipes", body, (String) this.thirdArg);
            case 3:
                AccountStore accountStore = (AccountStore) this.firstArg;
                accountStore.getClass();
                JSONObject loginBody = new JSONObject();
                String account = (String) this.secondArg;
                // The trimmed account is sent under both the account and username keys, while the
                // password is sent exactly as typed. force true, the device id and model, and
                // AccountStore's common params are added to the same body.
                loginBody.put("account", account.trim());
                loginBody.put("username", account.trim());
                loginBody.put("password", (String) this.thirdArg);
                loginBody.put("device_id", accountStore.getDeviceId());
                loginBody.put("device_name", AccountStore.getDeviceModel());
                loginBody.put("force", true);
                accountStore.putCommonParams(loginBody);
                return ApiClient.request("POST", "/auth/login", loginBody, null);
            case 5:
                JSONObject passwordBody = new JSONObject();
                passwordBody.put("old_password", (String) this.secondArg);
                passwordBody.put("new_password", (String) this.thirdArg);
                // The token stored in firstArg by the three-string constructor authenticates the
                // change.
                return ApiClient.request("POST", "/auth/password", passwordBody, (String) this.firstArg);
            case 6:
                PaySession paySession = (PaySession) this.firstArg;
                paySession.getClass();
                JSONObject payBody = new JSONObject();
                payBody.put("product", (String) this.secondArg);
                // A channel field is added only when thirdArg equals that one channel value;
                // otherwise the body carries just the product. The token is read from the session
                // client's secret store.
                if ("alipay".equals((String) this.thirdArg)) {
                    payBody.put("channel", "alipay");
                }
                return ApiClient.request("POST", "/pay/native/create", payBody, paySession.client.readSecret("token"));
            case 8:
                AccountSection accountSection = (AccountSection) this.firstArg;
                accountSection.getClass();
                String alipayAccount = (String) this.secondArg;
                JSONObject withdrawBody = new JSONObject().put("alipay_account", alipayAccount);
                withdrawBody.put("real_name", (String) this.thirdArg);
                // The account and real name both come from the caller. The token is read from the
                // section's secret store, as in kind 6.
                return ApiClient.request("POST", "/invite/withdraw", withdrawBody, accountSection.eventBus.readSecret("token"));
            case 9:
                String token = ((DalroVoPage) this.firstArg).eventBus.readSecret("token");
                String[] dalroVoNames = DalroVoUtil.names;
                // Uses postJson rather than request and sends the job id with the answer. The
                // names array read above is not used.
                return ApiClient.postJson("/dalrovo/report", token, new JSONObject().put("job_id", (String) this.secondArg).put("answer", (String) this.thirdArg));
            case 10:
                LyricStyleSection lyricStyleSection = (LyricStyleSection) this.firstArg;
                String fileName = (String) this.secondArg;
                Uri uri = (Uri) this.thirdArg;
                lyricStyleSection.getClass();
                ArrayList fontOptions = FontManager.cachedFontOptions;
                // A null or blank name falls back to a default name ending in .ttf, so it passes
                // the extension check below.
                if (fileName == null || fileName.trim().isEmpty()) {
                    fileName = "字体.ttf";
                }
                // Replaces each character not allowed in file names (backslash, slash, colon,
                // asterisk, question mark, double quote, angle brackets, pipe) with an underscore,
                // so a/b:c.ttf becomes a_b_c.ttf. The extension check uses a ROOT-locale lowercase
                // copy, so it ignores case while the saved name keeps its own.
                String safeName = fileName.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
                String lowerName = safeName.toLowerCase(Locale.ROOT);
                if (!lowerName.endsWith(".ttf") && !lowerName.endsWith(".otf") && !lowerName.endsWith(".ttc")) {
                    throw new IllegalArgumentException("只认 .ttf、.otf、.ttc 字体文件");
                }
                Context context = lyricStyleSection.activity;
                File fontsDir = FontManager.getFontsDir(context);
                if (!fontsDir.isDirectory() && !fontsDir.mkdirs()) {
                    throw new IllegalStateException("存不了字体");
                }
                // The copy goes first to a hidden temp file named with the current time, so an
                // existing font with the final name is touched only after the new file has passed
                // validation.
                File tempFile = new File(fontsDir, ".tmp-" + System.currentTimeMillis());
                try {
                    // The nested try blocks act like try-with-resources: output and then input are
                    // closed on every path, and any close failure is added as a suppressed
                    // exception.
                    InputStream input = context.getContentResolver().openInputStream(uri);
                    try {
                        FileOutputStream output = new FileOutputStream(tempFile);
                        try {
                            // A null stream is detected only after the temp file exists; the outer
                            // catch deletes it.
                            if (input == null) {
                                throw new IllegalStateException("打不开这个文件");
                            }
                            byte[] buffer = new byte[65536];
                            long total = 0;
                            while (true) {
                                int read = input.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                total += read;
                                // 41943040 is 40 × 1024 × 1024. The running total is checked after
                                // each read of up to 64 KiB, so a file one byte over 40 MiB fails
                                // on its last chunk, before that chunk is written.
                                if (total > 41943040) {
                                    throw new IllegalArgumentException("字体文件太大（超过 40 MB）");
                                }
                                output.write(buffer, 0, read);
                            }
                        } catch (Throwable failure) {
                            try {
                                output.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }
                            throw failure;
                        }
                        output.close();
                    } catch (Throwable failure) {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }
                        }
                        throw failure;
                    }
                    input.close();
                } catch (Exception e) {
                    tempFile.delete();
                    throw e;
                }
                Typeface typeface = null;
                try {
                    // Building a Typeface from the file is the validity test. Any Throwable counts
                    // as failure and leaves typeface null, and the temp file is then deleted.
                    typeface = new Typeface.Builder(tempFile).build();
                } catch (Throwable unused) {
                }
                if (typeface == null) {
                    tempFile.delete();
                    throw new IllegalArgumentException("这个文件不是能用的字体");
                }
                File fontFile = new File(fontsDir, safeName);
                // An existing font with the same name is deleted first, so the renamed temp file
                // takes its place.
                fontFile.delete();
                if (!tempFile.renameTo(fontFile)) {
                    throw new IllegalStateException("存不了字体");
                }
                // The returned key is file: followed by the saved name, for example
                // file:a_b_c.ttf. Any cached Typeface for that key is evicted, so a replaced font
                // is loaded fresh.
                String fontKey = "file:" + fontFile.getName();
                FontManager.evictTypeface(fontKey);
                fontFile.getName();
                return fontKey;
            case 11:
                ToolsSettingsPage toolsSettingsPage = (ToolsSettingsPage) this.firstArg;
                toolsSettingsPage.getClass();
                File apkFile = (File) this.thirdArg;
                // A missing APK, or a path that is not a regular file, aborts before anything is
                // written.
                if (apkFile == null || !apkFile.isFile()) {
                    throw new IOException("安装包不见了，重新下载一次");
                }
                String displayName = (String) this.secondArg;
                // A readable location for the user, returned on success by both storage paths
                // below.
                String shownPath = "内部存储 / " + Environment.DIRECTORY_DOWNLOADS + " / 野菜工具 / " + displayName;
                Context hostContext = toolsSettingsPage.activity;
                // API 29 and later write through the MediaStore Downloads collection using a
                // relative path and need no storage permission. Earlier versions need the write
                // permission and write the file directly.
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentResolver contentResolver = hostContext.getContentResolver();
                    String relativePath = AppUtils.concat(new StringBuilder(), Environment.DIRECTORY_DOWNLOADS, "/野菜工具/");
                    try {
                        // Any earlier entry with the same folder and name is removed first;
                        // failures here are ignored.
                        contentResolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "relative_path=? AND _display_name=?", new String[]{relativePath, displayName});
                    } catch (Exception unused2) {
                    }
                    ContentValues values = new ContentValues();
                    values.put("_display_name", displayName);
                    values.put("mime_type", "application/vnd.android.package-archive");
                    values.put("relative_path", relativePath);
                    // is_pending 1 keeps the new entry hidden from other apps until it is cleared
                    // to 0 after the copy.
                    values.put("is_pending", (Integer) 1);
                    Uri target = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (target != null) {
                        try {
                            InputStream in = new FileInputStream(apkFile);
                            try {
                                OutputStream out = contentResolver.openOutputStream(target);
                                try {
                                    if (out == null) {
                                        throw new IOException("打不开要存的文件");
                                    }
                                    byte[] buffer = new byte[262144];
                                    while (true) {
                                        int read = in.read(buffer);
                                        if (read > 0) {
                                            out.write(buffer, 0, read);
                                        } else {
                                            // Both streams are closed before is_pending is
                                            // cleared, so the entry becomes visible only after all
                                            // bytes are written.
                                            out.close();
                                            in.close();
                                            ContentValues doneValues = new ContentValues();
                                            doneValues.put("is_pending", (Integer) 0);
                                            contentResolver.update(target, doneValues, null, null);
                                            return shownPath;
                                        }
                                    }
                                } catch (Throwable failure) {
                                    if (out != null) {
                                        try {
                                            out.close();
                                        } catch (Throwable closeFailure) {
                                            failure.addSuppressed(closeFailure);
                                        }
                                    }
                                    throw failure;
                                }
                            } catch (Throwable failure) {
                                try {
                                    in.close();
                                } catch (Throwable closeFailure) {
                                    failure.addSuppressed(closeFailure);
                                }
                                throw failure;
                            }
                        } catch (IOException | RuntimeException failure) {
                            // An IOException or RuntimeException removes the half-written entry
                            // before it is rethrown; a failure of that delete is ignored.
                            try {
                                contentResolver.delete(target, null, null);
                            } catch (Exception unused3) {
                            }
                            throw failure;
                        }
                    }
                    // Reached only when insert returned null.
                    throw new IOException("系统没给存的位置");
                }
                // 0 is PERMISSION_GRANTED. Without it the method throws LyricsRequestException,
                // not the IOException used for the other failures in this kind.
                if (hostContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    throw new LyricsRequestException("先允许野菜存文件");
                }
                File toolsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "野菜工具");
                if (!toolsDir.isDirectory() && !toolsDir.mkdirs()) {
                    throw new IOException("建不了「下载 / 野菜工具」文件夹");
                }
                // FileOutputStream overwrites any file that already has this name.
                File targetFile = new File(toolsDir, displayName);
                InputStream in = new FileInputStream(apkFile);
                try {
                    FileOutputStream out = new FileOutputStream(targetFile);
                    try {
                        byte[] buffer = new byte[262144];
                        while (true) {
                            int read = in.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            out.write(buffer, 0, read);
                        }
                        out.close();
                        in.close();
                        return shownPath;
                    } catch (Throwable failure) {
                        try {
                            out.close();
                        } catch (Throwable closeFailure) {
                            failure.addSuppressed(closeFailure);
                        }
                        throw failure;
                    }
                } catch (Throwable failure) {
                    try {
                        in.close();
                    } catch (Throwable closeFailure) {
                        failure.addSuppressed(closeFailure);
                    }
                    throw failure;
                }
            case 12:
                ToolsSettingsPage toolsPage = (ToolsSettingsPage) this.firstArg;
                toolsPage.getClass();
                ToolInfo[] tools = ToolRegistry.tools;
                LinkEntry linkEntry = (LinkEntry) this.thirdArg;
                // A link is on the app's own server when it starts with ApiClient.baseUrl plus a
                // slash. For those, null is passed as the URL to ApkUpdater; other links pass
                // their apkUrl.
                boolean fromOwnServer = linkEntry.apkUrl.startsWith(ApiClient.baseUrl + "/");
                SettingsActivity settingsActivity = toolsPage.activity;
                // TRUE means a silent install was started. FALSE means the file can go through the
                // normal install prompt. Otherwise an IOException is thrown, with a message that
                // depends on fromOwnServer.
                if (ApkUpdater.canSilentInstall(settingsActivity)) {
                    ApkUpdater.installApk(settingsActivity, (File) this.secondArg, fromOwnServer ? null : linkEntry.apkUrl, true);
                    return Boolean.TRUE;
                }
                if (!ApkUpdater.isApkInstallable(settingsActivity, (File) this.secondArg, fromOwnServer ? null : linkEntry.apkUrl)) {
                    if (fromOwnServer) {
                        throw new IOException("先在「系统与工具 → 权限」里给野菜打开「安装未知应用」");
                    }
                    throw new IOException("本机没有能打开下载地址的应用");
                }
                return Boolean.FALSE;
            default:
                JSONObject asrBody = new JSONObject();
                // Flag 2 is Base64.NO_WRAP, so the PCM bytes become one line with no line breaks.
                // Hotwords are added only when the list is non-empty, and secondArg is the auth
                // token.
                asrBody.put("pcm", Base64.encodeToString((byte[]) this.firstArg, 2));
                List hotwords = (List) this.thirdArg;
                if (!hotwords.isEmpty()) {
                    asrBody.put("hotwords", new JSONArray(hotwords));
                }
                return ApiClient.request("POST", "/voice/asr", asrBody, (String) this.secondArg);
        }
    }
}
