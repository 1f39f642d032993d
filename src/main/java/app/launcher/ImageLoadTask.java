/*
 * Packs four unrelated callbacks into one object, and each method reads context, extra and index
 * with its own meaning. onError treats context as a shared int[] cookie and extra as a label.
 * accept treats them as HomeActions and a Context after a compat-mode change. onChanged treats
 * them as a LyricRuleStore and a refresh Runnable. run decodes a thumbnail for kind 2 and
 * otherwise posts a pet pick. Only run checks kind, so a caller may invoke only the method that
 * matches the constructor it used.
 */
package app.launcher;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.TextView;

import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.action.ChangeListener;
import app.action.LyricRuleStore;
import app.action.MapLaunchHelper;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.ErrorCallback;
import app.net.ResultCallback;
import app.pet.PetState;
import app.settings.MediaItem;
import app.settings.SystemCompat;
import app.shell.ResizeCompat;

// Shared callback/task; what context and extra hold depends on kind.
public final class ImageLoadTask implements ResultCallback, ErrorCallback, BackgroundTask, ChangeListener {
    public final int kind;
    /**
     * Read as a version threshold in onChanged, a cookie value in onError, a window slot in
     * accept, and half the thumbnail edge in run.
     */
    public final int index;
    public final Object context;
    public final Object extra;

    public ImageLoadTask(int index, int[] cookie, TextView label) {
        this.kind = 1;
        this.index = index;
        this.context = cookie;
        this.extra = label;
    }

    public ImageLoadTask(Object context, Object extra, int index, int kind) {
        this.kind = kind;
        this.context = context;
        this.extra = extra;
        this.index = index;
    }

    public ImageLoadTask(LyricRuleStore rulesPanel, int idx, Runnable refresh) {
        this.kind = 4;
        this.context = rulesPanel;
        this.index = idx;
        this.extra = refresh;
    }

    @Override
    public void onChanged(String k, boolean online) {
        var s = (LyricRuleStore) context;
        if (online) {
            // Refresh runs only for an online change whose store version exceeds index: with index
            // 3, version 4 refreshes and version 3 does not.
            if (s.version > index) {
                ((Runnable) extra).run();
            }
        }
    }

    @Override
    public void accept(Object ok) {
        Boolean res = (Boolean) ok;
        var self = (HomeActions) context;
        var act = self.activity;
        // Nothing is shown or reloaded once the activity is finishing or destroyed.
        if (act.isFinishing() || act.isDestroyed()) {
            return;
        }

        if (!res) {
            act.showToast(MapLaunchHelper.isSystemUid()
                    ? "兼容模式改不了"
                    : "兼容模式改不了：要连着 Shizuku");
        } else {
            var appCtx = (Context) extra;
            boolean boot = ResizeCompat.isCompatOnBoot(appCtx);
            if (boot) {
                act.showToast("兼容模式已打开，重启一次车机后生效");

                var f = act.windowFrames[index];
                // When compat mode applies at boot, the widget is reloaded only if a window frame
                // exists for this index; otherwise it is always reloaded.
                if (f != null) {
                    self.activateWidget(index);
                }

            } else {
                act.showToast("兼容模式已打开，重新载入");
                self.activateWidget(index);
            }

        }
    }

    @Override
    public void onError(String msg, Exception error) {
        // Only update the label if it still belongs to this index.
        var cookie = (int[]) context;
        // The cookie is read when the error arrives, so a caller that has since changed cookie[0]
        // suppresses the message for this older request.
        if (index == cookie[0]) {
            String reason = AppUtils.concat("读不出来：", msg);
            ((TextView) extra).setText(reason);
        }

    }

    @Override
    public Object run() throws IOException {
        switch (kind) {
            case 2: {
                // The thumbnail is requested as a square whose side is twice index, for example
                // 400 by 400 when index is 200.
                int size = index * 2;
                MediaItem t = (MediaItem) extra;
                File f = t.file;
                boolean video = t.isVideo;
                if (f != null) {
                    String path = f.getAbsolutePath();
                    if (video) {
                        if (android.os.Build.VERSION.SDK_INT >= 29) {
                            return SystemCompat.createVideoThumbnail(f, new android.util.Size(size, size));
                        }

                        return ThumbnailUtils.createVideoThumbnail(path,
                                MediaStore.Video.Thumbnails.MINI_KIND);
                    }

                    // Largest power-of-two sample size that keeps both sides at least size.
                    var opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opts);
                    int scale = 1;
                    // Example with size 400 on a 4000 by 3000 image: scale goes 1, 2, 4 and then
                    // stops, because 3000 / 8 = 375 is below 400, so the decode comes out at about
                    // 1000 by 750.
                    while (opts.outWidth / (scale * 2) >= size && opts.outHeight / (scale * 2) >= size) {
                        scale *= 2;
                    }

                    opts.inJustDecodeBounds = false;
                    opts.inSampleSize = scale;
                    return BitmapFactory.decodeFile(path, opts);
                }

                // With no file, the item's content URI is resolved through the SettingsActivity's
                // content resolver.
                var cr = ((SettingsActivity) context).getContentResolver();
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    return SystemCompat.loadThumbnail(cr, t.uri, new android.util.Size(size, size));
                }

                // The older thumbnail lookup needs the numeric id parsed from the end of the URI.
                long id = ContentUris.parseId(t.uri);
                return video
                        ? MediaStore.Video.Thumbnails.getThumbnail(cr, id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null)
                        : MediaStore.Images.Thumbnails.getThumbnail(cr, id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            }

            default:
                int idx = index;
                int level = ((PetState) extra).level;
                var body = new JSONObject();
                try {
                    body.put("index", idx);
                } catch (JSONException _swallow) {
                }

                // The path is built from the pet's level, and context is passed as the request's
                // final argument; the response is discarded and true is returned.
                ApiClient.request("POST",
                        AppUtils.concatIntBetween(level, "/pet/gen/", "/pick"),
                        body, (String) context);
                return true;
        }
    }
}
