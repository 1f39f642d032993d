/*
 * Runs one of two background jobs chosen by kind, which the constructor sets. Kind 0 imports a
 * picked image or video Uri into the wallpaper library: it writes the source file, poster and
 * thumbnail, then puts the new MediaItem first in the saved list. Kind 1 resolves a location and
 * fetches weather JSON with the API key. The weather constructor reuses the shared fields: video
 * holds the manual flag, input the city key and extra the API key. Each branch returns its result
 * from run or throws.
 */
package app.settings;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;

import app.action.MapLaunchHelper;
import app.action.WeatherRepo;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.ui.MediaItem;
import app.ui.MediaMeta;
import app.ui.WallpaperUtils;

import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public final class BackgroundFetchTask implements BackgroundTask {
    public final Object source;
    public final int kind;
    public final Comparable input;
    public final boolean video;
    public final Object extra;

    /**
     * Import mode: video picks the copy-and-extract-frame path over decode-and-save, and mediaMeta
     * supplies width, height and createdAt.
     */
    public BackgroundFetchTask(WallpaperPanel wallpaperPanel, Uri uri, boolean isVideo, MediaMeta mediaMeta) {
        kind=0;source=wallpaperPanel;input=uri;video=isVideo;extra=mediaMeta;
    }

    /**
     * Weather mode: when fresh is true, city is used as the location as given and the location
     * lookup is skipped.
     */
    public BackgroundFetchTask(WeatherRepo weatherRepo, boolean fresh, String city, String apiKey) {
        kind=1;source=weatherRepo;video=fresh;input=city;extra=apiKey;
    }

    @Override public final Object run() throws Exception {
        switch(kind){
            case 0: {
                Uri uri=(Uri)input;
                SettingsActivity act=((WallpaperPanel)source).activity;
                Bitmap frame=null;
                String name=null;
                // 取文件的显示名，查询失败就不用。
                try (Cursor cursor=act.getContentResolver().query(uri, null, null, null, null)) {
                    // A null cursor is legal in try-with-resources, and with no row or no
                    // _display_name column, name stays null and the numbered title is used.
                    if (cursor!=null && cursor.moveToFirst()) {
                        int col=cursor.getColumnIndex("_display_name");
                        if (col>=0) name=cursor.getString(col);
                    }
                } catch (Exception ignored) {
                }
                if (name!=null) {
                    // Only the last extension is dropped, so "trip.beach.jpg" becomes
                    // "trip.beach". A leading-dot name such as ".jpg" has dot 0 and is kept whole.
                    int dot=name.lastIndexOf('.');
                    if (dot>0) name=name.substring(0, dot);
                    if (name.length()>24) name=name.substring(0, 24);
                }
                MediaItem item=new MediaItem();
                // The id is "w", the current time in hex, then a random 0–4095 in hex (up to three
                // digits). It names the item's files and becomes the "lib:" key callers use.
                item.sourcePath="w"+Long.toHexString(System.currentTimeMillis())
                        +Integer.toHexString((int)(Math.random()*4096.0));
                String type=video?"vid":"img";
                item.mediaType=type;
                String title;
                if (name!=null && !name.trim().isEmpty()) {
                    title=name.trim();
                } else {
                    // 没有文件名时按库里同类的数量编号。
                    int count=0;
                    for (Object other : WallpaperUtils.loadItems(act)) {
                        if (type.equals(((MediaItem) other).mediaType)) count++;
                    }
                    // The new item is numbered after the existing items of the same type, so with
                    // two videos already stored the title becomes "视频 3".
                    count++;
                    title=(video?"视频 ":"图片 ")+count;
                }
                item.title=title;
                item.cacheTimeMs=System.currentTimeMillis();
                MediaMeta meta=(MediaMeta)extra;
                item.width=meta.width;
                item.height=meta.height;
                // meta.createdAt is stored into durationMs as it stands.
                item.durationMs=meta.createdAt;
                File file=WallpaperUtils.getSourceFile(act, item);
                try {
                    if (video) {
                        WallpaperUtils.copyUri(act, uri, file);
                        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(act, uri);
                            // Up to three frames are tried in turn: the sync frame at 0, then the
                            // closest frame at 200000 µs (0.2 s), then the retriever's default
                            // frame. Retriever errors are swallowed so the null check below
                            // reports them.
                            Bitmap candidate=retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            if (candidate==null)
                                candidate=retriever.getFrameAtTime(200000L, MediaMetadataRetriever.OPTION_CLOSEST);
                            frame=candidate==null?retriever.getFrameAtTime():candidate;
                        } catch (Exception ignored) {
                        } finally {
                            WallpaperUtils.releaseRetriever(retriever);
                        }
                        if (frame==null) throw new Exception("这段视频取不出画面，换一个试试");
                        // The poster is scaled with 1920 and saved at quality 88, and the
                        // thumbnail is scaled with 360 at quality 82. Both come from the same
                        // frame, which is recycled only after both saves.
                        WallpaperUtils.saveBitmap(WallpaperUtils.scaleBitmap(1920, frame), WallpaperUtils.posterFile(act, item), 88);
                        WallpaperUtils.saveBitmap(WallpaperUtils.scaleBitmap(360, frame), WallpaperUtils.getThumbFile(act, item), 82);
                        frame.recycle();
                    } else {
                        Bitmap bitmap=WallpaperUtils.decodeBitmap(act, uri);
                        if (bitmap==null) throw new Exception("这张图片打不开");
                        // Images store the decoded bitmap itself as the source file at quality 90.
                        // No poster is written in this branch.
                        WallpaperUtils.saveBitmap(bitmap, file, 90);
                        WallpaperUtils.saveBitmap(WallpaperUtils.scaleBitmap(360, bitmap), WallpaperUtils.getThumbFile(act, item), 82);
                        bitmap.recycle();
                    }
                    // expiresAtMs receives the summed byte size of the source, thumbnail and
                    // poster files. For images the poster file is not written here, so it normally
                    // adds 0, since File.length gives 0 for a missing file.
                    item.expiresAtMs=file.length()+WallpaperUtils.getThumbFile(act, item).length()
                            +WallpaperUtils.posterFile(act, item).length();
                    // The library is copied before prepending, so the new item is saved at index 0
                    // and the list returned by loadItems is not modified.
                    ArrayList<MediaItem> list=new ArrayList<>(WallpaperUtils.loadItems(act));
                    list.add(0, item);
                    WallpaperUtils.saveLibrary(act, list);
                    return item;
                } catch (Exception e) {
                    // 失败时删掉已写出的文件。
                    WallpaperUtils.deleteFiles(act, item);
                    // Any failure, including the two "can't open" messages, removes whatever files
                    // this item already wrote and then rethrows to the caller.
                    throw e;
                }
            }
            default: {
                WeatherRepo repo=(WeatherRepo)source;
                boolean force=video;
                String key=(String)input;
                String apiKey=(String)extra;
                String loc;
                String src;
                if (force) {
                    // 手动：直接用传入的位置。
                    src = "manual";
                    loc = key;
                } else {
                    // Lookup order is the current last-known fix, then repo.lastLocation if under
                    // ten minutes old, then a saved GPS point, then IP. Ten minutes is
                    // 600,000,000,000 ns, compared on the elapsed-realtime clock.
                    Location fresh = MapLaunchHelper.lastKnownLocation(repo.context);
                    Location usable = fresh;
                    if (usable == null && repo.lastLocation != null
                            && SystemClock.elapsedRealtimeNanos()
                                    - repo.lastLocation.getElapsedRealtimeNanos() < 10 * 60L * 1_000_000_000L) {
                        usable = repo.lastLocation;
                    }
                    if (usable != null) {
                        // Coordinates are longitude then latitude at three decimals with
                        // Locale.ROOT, so the decimal separator is always a dot, for example
                        // "116.397,39.909".
                        loc = String.format(Locale.ROOT, "%.3f,%.3f",
                                usable.getLongitude(), usable.getLatitude());
                        src = "gps";
                    } else {
                        // 上次保存的 GPS 位置先于 IP，只用 3 天内的。
                        double[] saved = null;
                        {
                            SharedPreferences lsp = repo.context.getApplicationContext()
                                    .getSharedPreferences("location", 0);
                            // The saved point is used only if it came from "gps" and is no older
                            // than 259,200,000 ms (three days). A missing time reads as 0 and so
                            // counts as too old.
                            if ("gps".equals(lsp.getString("source", null))
                                    && System.currentTimeMillis() - lsp.getLong("time", 0) <= 3 * 86_400_000L)
                                saved = MapLaunchHelper.savedLocation(repo.context);
                        }
                        if (saved != null) {
                            loc = String.format(Locale.ROOT, "%.3f,%.3f",
                                    saved[1], saved[0]);
                            src = "gps_last";
                        } else {
                            // As a last resort, the IP lookup's city.id becomes the location. A
                            // missing field makes getJSONObject/getString throw, and run fails.
                            JSONObject ipResult = ApiClient.getJson("/geo/ip", apiKey);
                            loc = ipResult.getJSONObject("city").getString("id");
                            src = "ip";
                        }
                    }
                }
                JSONObject result = ApiClient.getJson("/weather?location=" + ApiClient.encode(loc), apiKey);
                // "_src" tags the response with which of manual, gps, gps_last or ip produced the
                // location.
                result.put("_src", src);
                return result;
            }
        }
    }


}
