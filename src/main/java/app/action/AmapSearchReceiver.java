/*
 * Waits for a single Amap search-result broadcast, turns its JSON payload into points and passes
 * them to LauncherUtils.pickLaunchCandidate, or gives up when run is invoked as a timeout.
 * onReceive and run both go through finish. finish sets the finished flag, removes this runnable
 * from the main-thread handler h and unregisters the receiver. Whichever of the two comes first
 * does the work, and the other becomes a no-op. When no usable point comes out, only a NavLog line
 * is written.
 */
package app.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 高德搜索结果的一次性接收器：先到的结果或者超时收走一次就注销自己。 */
public final class AmapSearchReceiver extends BroadcastReceiver implements Runnable {
    public final Context context;
    public final String query;
    public final String title;
    public final RouteTarget target;
    public final Handler h = new Handler(Looper.getMainLooper());
    public boolean responded;      // 收到过高德的搜索结果广播
    public boolean finished;

    public AmapSearchReceiver(Context c, String query, String title, RouteTarget r) {
        this.context = c; this.query = query; this.title = title; this.target = r;
    }

    @Override public void onReceive(Context c, Intent intent) {
        if (finished) return;
        BaseBundle b = intent.getExtras();
        if (b == null) return;
        // Only extras whose KEY_TYPE converts to 10042 are handled; any other broadcast leaves the
        // receiver waiting and responded false.
        if (NaviCache.toInt(b.get("KEY_TYPE")) != 10042) return;
        responded = true;
        // Finishing before parsing means a later broadcast is ignored even when this one yields no
        // points.
        finish();
        BaseBundle ext = intent.getExtras();
        List<GeoPoint> resultPois = new ArrayList<>();
        if (ext != null) {
            Object code = ext.get("SEARCH_RESULT_CODE");
            // A missing result code counts as 0; any other code skips parsing and lands in the
            // empty-result branch below.
            if (code == null || NaviCache.toInt(code) == 0) {
                // EXTRA_RESULT 是个 JSON：顶层一个 JSONArray，或者一个 JSONObject 里套一个 JSONArray
                Object result = ext.get("EXTRA_RESULT");
                if (result != null) resultPois = parsePoiResults(String.valueOf(result));
            }
        }
        if (resultPois.isEmpty()) {
            NavLog.append("  高德回了结果但没有能用的地点，留着它的列表让车主点");
            return;
        }
        String trigger = "高德回了 " + resultPois.size() + " 个结果";
        LauncherUtils.pickLaunchCandidate(title, resultPois, target, trigger,
                new app.launcher.MultiCallback(this, 6), null);
    }

    /** 解析高德的搜索结果；解析出错时记一条警告，返回已经解析出的地点。 */
    private static List<GeoPoint> parsePoiResults(String json) {
        List<GeoPoint> pois = new ArrayList<>();
        String text = json.trim();
        try {
            JSONArray arr;
            if (text.startsWith("[")) {
                arr = new JSONArray(text);
            } else {
                arr = null;
                if (text.startsWith("{")) {
                    // 取对象里第一个是数组的字段
                    JSONObject obj = new JSONObject(text);
                    // The loop stops at the first key whose value is a JSONArray; an object with
                    // no array field leaves arr null, giving an empty list.
                    Iterator<String> keys = obj.keys();
                    while (keys.hasNext() && arr == null) arr = obj.optJSONArray(keys.next());
                }
            }
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject poi = arr.optJSONObject(i);
                    if (poi == null) continue;
                    // 优先用入口坐标，入口坐标不在范围内时退回 latitude / longitude
                    double lat = poi.optDouble("entry_latitude", 0.0);
                    double lon = poi.optDouble("entry_longitude", 0.0);
                    // A missing entry field defaults to 0.0 and fails these lower bounds, so for
                    // example entry 0.0/0.0 falls back to latitude/longitude; NaN fails too
                    // because the test is a negated greater-than.
                    if (!(lat > 3.0) || !(lon > 73.0)) {
                        lat = poi.optDouble("latitude", 0.0);
                        lon = poi.optDouble("longitude", 0.0);
                    }
                    JSONObject deep = poi.optJSONObject("poideepinfo");
                    if (deep != null) deep.optString("tag", "");
                    double dist = poi.optDouble("distance", -1.0);
                    GeoPoint p = new GeoPoint(poi.optString("name", ""), poi.optString("address", ""), lat, lon,
                            !Double.isNaN(dist) && !(dist < 0.0) ? (int) Math.round(dist) : -1);
                    // Points failing isInChina are dropped, so a result containing only such
                    // points is treated as empty.
                    if (p.isInChina()) pois.add(p);
                }
            }
        } catch (JSONException e) {
            Log.w("YecaiAmap", "高德的搜索结果解析不了：" + e.getMessage());
        }
        return pois;
    }

    /** 超时兜底：没等到高德的结果就注销自己。 */
    @Override public void run() {
        if (finished) return;
        finish();
        NavLog.append("  15 秒没等到高德回结果（老版本？），留着它的列表让车主点");
    }

    /** 只收尾一次：撤掉超时并注销接收器。 */
    private void finish() {
        if (finished) return;
        finished = true;
        // Removing the callback keeps a pending timeout from logging a "no result" line after a
        // result has already arrived.
        h.removeCallbacks(this);
        try { context.unregisterReceiver(this); } catch (Throwable ignore) {}
    }

}
