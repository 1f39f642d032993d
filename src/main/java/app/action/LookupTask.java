/*
 * Background job with two modes chosen by mode. Mode 0 sends keyword q to the POI endpoint, with a
 * coarse position when one is known, and returns an ArrayList of GeoPoint holding only points
 * inside China. Any other mode treats q as a package name, checks its app for the map library,
 * stores the answer with the package's update time and returns it as a Boolean.
 */
package app.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;

import app.engine.FloatMapScanner;
import app.net.ApiClient;
import app.net.BackgroundTask;

import cn.elrerex.launcher.YecaiApp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 后台任务：0 按关键字搜 POI（附带大致位置）；其它检查地图包并记下扫描结果。 */
public final class LookupTask implements BackgroundTask {
    public final int mode;
    public final Context ctx;
    public final String q;

    public LookupTask(int mode, Context ctx, String q) {
        this.mode = mode;
        this.ctx = ctx;
        this.q = q;
    }

    @Override
    public final Object run() throws PackageManager.NameNotFoundException, JSONException {
        Object obj = null;
        switch (mode) {
            case 0: {
                JSONObject j = new JSONObject().put("keyword", q);
                Location loc = MapLaunchHelper.lastKnownLocation(ctx);
                double[] pos;
                if (loc != null) {
                    pos = new double[]{loc.getLatitude(), loc.getLongitude()};
                } else if (System.currentTimeMillis() - ctx.getApplicationContext().getSharedPreferences("location", 0)
                        .getLong("time", 0L) > 259_200_000L) {
                    // 保存的位置超过 3 天就不用了
                    pos = null;
                } else {
                    pos = MapLaunchHelper.savedLocation(ctx);
                }

                if (pos != null) {
                    // Rounding to two decimals coarsens the position, e.g. 31.23456 → 3123.456 →
                    // 3123 → 31.23.
                    j.put("lat", Math.round(pos[0] * 100.0) / 100.0);
                    j.put("lng", Math.round(pos[1] * 100.0) / 100.0);
                }

                // A missing items array yields an empty list rather than an error; a body that is
                // not valid JSON throws JSONException out of run.
                JSONArray arr = new JSONObject(new String(
                        ApiClient.postBytes(4_000, "/nav/poi", YecaiApp.instance.broadcastHub.readSecret("token"), j),
                        StandardCharsets.UTF_8)).optJSONArray("items");
                ArrayList<GeoPoint> list = new ArrayList<>();
                for (int i = 0; arr != null && i < arr.length(); ++i) {
                    JSONObject p = arr.optJSONObject(i);
                    if (p != null) {
                        p.optString("category");
                        // Absent lat and lng default to 0.0, and an absent distance defaults to
                        // -1.
                        GeoPoint gp = new GeoPoint(p.optString("name"), p.optString("address"),
                                p.optDouble("lat", 0.0), p.optDouble("lng", 0.0), p.optInt("distance", -1));

                        if (gp.isInChina()) list.add(gp);

                    }
                }
                obj = list;
                break;
            }
            default: {
                byte[] marker = FloatMapScanner.MARKER_BYTES;
                // Throws NameNotFoundException out of run if the package is not installed, before
                // anything is stored.
                PackageInfo pi = this.ctx.getPackageManager().getPackageInfo(this.q, 0);
                int res = FloatMapScanner.hasMapLibrary(pi.applicationInfo) ? 1 : 0;
                // Stored as "lastUpdateTime:1" or "lastUpdateTime:0" under the package name, so
                // the entry records which install of the app it describes.
                this.ctx.getSharedPreferences("floatscan2", 0).edit()
                        .putString(this.q, pi.lastUpdateTime + ":" + res).apply();
                obj = res != 0;
                break;
            }
        }

        return obj;
    }
}
