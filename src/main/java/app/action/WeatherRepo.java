/*
 * Caches one weather response shared by every registered Finishable. It loads the last saved JSON
 * from the "weather" prefs at construction and calls finish on all listeners whenever the shown
 * state changes. refresh shows a login tip when there is no token. With a token, refresh skips
 * data under 20 minutes old, throttles attempts by elapsed time, and hands the fetch to the
 * download thread with fetching set. onLocationEvent starts or stops gps/network updates and posts
 * stopListeningRunnable for 10 minutes later.
 */
package app.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.desktop.LayoutConfig;
import app.launcher.ScheduledTask;
import app.net.AppExecutors;
import app.settings.BackgroundFetchTask;

import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** 天气数据：20 分钟内不重复拉取，多个卡片共享。
 * 定位通过 gps / network 监听取得。 */
public final class WeatherRepo {
    /** 天气 icon code（含夜间 15x）→ 本地天气图标 */public static int iconForCode(String code){
        // Order matters: 302–304 are checked before the 300–399 rain range, so "303" gives thunder
        // and "305" gives rain; a non-number or an unmatched code such as "900" falls through to
        // cloud.
        try{int n=Integer.parseInt(code);
            if(n==100)return R.drawable.ic_wx_sun;                  // 晴
            if(n==150)return R.drawable.ic_wx_moon;                 // 晴(夜)
            if((n>=101&&n<=103)||(n>=151&&n<=153))return R.drawable.ic_wx_partly; // 云
            if(n==104)return R.drawable.ic_wx_cloud;                // 阴
            if(n>=302&&n<=304)return R.drawable.ic_wx_thunder;      // 雷暴
            if(n>=300&&n<400)return R.drawable.ic_wx_rain;          // 雨
            if(n>=400&&n<500)return R.drawable.ic_wx_snow;          // 雪
            if(n>=500&&n<600)return R.drawable.ic_wx_fog;           // 雾霾
        }catch(Exception ignored){}
        return R.drawable.ic_wx_cloud;
    }
    public final SharedPreferences prefs;
    /**
     * Copy-on-write, so listeners can register or unregister while finish iterates.
     */
    public final CopyOnWriteArrayList<Finishable> listeners = new CopyOnWriteArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper()), handler = mainHandler;
    public WeatherResponse cached;
    public String tipText;
    public boolean fetching;
    public boolean listening;
    public long lastFetchTime;
    /**
     * Starts one minute in the past so the first 60-second window is already open: wait = -60,000
     * + 60,000 - now is negative.
     */
    public long lastAttempt = -60_000L;
    public final TaskRunner fetchRunnable = new TaskRunner(this, 0);
    public final ScheduledTask timeoutRunnable = new ScheduledTask(this, 11);
    public final TaskRunner stopListeningRunnable = new TaskRunner(this, 1);
    // 定位监听
    public final LocationUpdateListener locationListener = new LocationUpdateListener(this, 1);
    public LayoutConfig pendingLocation;
    public volatile Location lastLocation;
    public boolean forceRefresh;
    public int retries;
    public long nextRequest;
    public final Context context;

    public WeatherRepo(YecaiApp app) {
        context = app.getApplicationContext();
        prefs = context.getSharedPreferences("weather", 0);
        // A corrupt saved entry is logged and leaves cached null.
        try {
            String last = prefs.getString("last", null);
            if (last != null) {
                cached = new WeatherResponse(new JSONObject(last));
            }
        } catch (Exception e) {
            RateLimitedLog.logError("WeatherRepo#1", e);
        }
    }

    public final void addListener(Finishable listener) {
        boolean wasEmpty = listeners.isEmpty();
        listeners.addIfAbsent(listener);
        // Only the first listener re-arms timeoutRunnable for 10 minutes; addIfAbsent ignores
        // duplicates.
        if (wasEmpty) {
            mainHandler.removeCallbacks(timeoutRunnable);
            mainHandler.postDelayed(timeoutRunnable, 600_000L);
        }
    }

    public final void onLocationEvent(String provider, boolean done) {
        // forceRefresh is one-shot: with a pending config it triggers a forced, immediate refresh
        // and returns without touching the location listeners.
        if (forceRefresh) {
            forceRefresh = false;
            LayoutConfig config = pendingLocation;
            if (config != null) {
                refresh(config, true, true);
                return;
            }
        }
        // A finished event or a gps event stops updates; any other event starts them if they are
        // not already running.
        if (!done && !"gps".equals(provider)) {
            if (!listening) {
                // 0 is PERMISSION_GRANTED, and either permission is enough to listen.
                boolean fine = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
                boolean coarse = context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0;
                if (fine || coarse) {
                    LocationManager lm = context.getSystemService(LocationManager.class);
                    if (lm != null) {
                        String[] providers = {"gps", "network"};
                        boolean requested = false;
                        for (String name : providers) {
                            // 没有精确定位权限时跳过 gps
                            if (!name.equals("gps") || fine) {
                                try {
                                    if (lm.isProviderEnabled(name)) {
                                        // Updates arrive every 5 s with no distance threshold and
                                        // are delivered on the main looper.
                                        lm.requestLocationUpdates(name, 5000L, 0.0F, locationListener,
                                                Looper.getMainLooper());
                                        requested = true;
                                    }
                                } catch (Throwable e) {
                                    RateLimitedLog.logError("WeatherRepo#1", e);
                                }
                            }
                        }
                        // If no provider was enabled, listening stays false, so the next
                        // qualifying event tries again.
                        if (requested) {
                            listening = true;
                            mainHandler.postDelayed(stopListeningRunnable, 600_000L);
                        }
                    }
                }
            }
        } else {
            stopLocationUpdates();
        }
    }

    public final void finish() {
        for(Finishable listener:listeners)listener.finish();
    }

    public final void refresh(LayoutConfig config, boolean force, boolean immediate) {
        // Stored even while a fetch is in flight, so the latest config is the one later code sees.
        pendingLocation = config;
        if (fetching) {
            return;
        }
        YecaiApp app = YecaiApp.instance;
        String token;
        if (app != null) {
            token = app.broadcastHub.readSecret("token");
        } else {
            token = null;
        }
        boolean manual = false;
        if (token != null && !token.isEmpty()) {
            // Back from the logged-out state: drop the tip, reload the saved response and notify.
            if (cached == null && "登录后显示天气".equals(tipText)) {
                tipText = null;
                try {
                    String last = prefs.getString("last", null);
                    if (last != null) {
                        cached = new WeatherResponse(new JSONObject(last));
                    }
                } catch (Exception ignored) {}
                finish();
            }
            // Unforced calls with cached data younger than 1,200,000 ms (20 minutes, wall clock)
            // do nothing.
            if (!force && cached != null && System.currentTimeMillis() - lastFetchTime < 1_200_000L) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // 非强制或立即刷新时间隔 60 秒，否则 10 秒
            boolean longWait = immediate || !force;
            long wait = lastAttempt + (longWait ? 60_000L : 10_000L) - now;
            // Only the long-wait path also waits for nextRequest.
            long delay = Math.max(0L, longWait ? Math.max(wait, nextRequest - now) : wait);
            if (delay > 0L) {
                if (immediate || !force) {
                    mainHandler.removeCallbacks(fetchRunnable);
                    mainHandler.postDelayed(fetchRunnable, delay);
                }
                return;
            }
            mainHandler.removeCallbacks(fetchRunnable);
            // lastAttempt and fetching are set before the handoff, so calls made during the fetch
            // return at the top.
            lastAttempt = now;
            fetching = true;
            // A non-null city id marks the fetch as manual and is also passed on as the location.
            if (config.weatherCityId != null) {
                manual = true;
            }
            String location = config.weatherCityId;
            AppExecutors.runOnDownloadThread(new BackgroundFetchTask(this, manual, location, token),
                    new WeatherCallback(this, manual), new WeatherCallback(this, manual));
            return;
        }
        mainHandler.removeCallbacks(fetchRunnable);
        // Listeners are notified only when the cache or tip actually changes, so repeated calls
        // while logged out stay silent.
        boolean changed = cached != null || !"登录后显示天气".equals(tipText);
        cached = null;
        tipText = "登录后显示天气";
        if (changed) {
            finish();
        }
    }

    public final void removeListener(Finishable listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            mainHandler.removeCallbacks(timeoutRunnable);
        }
    }

    public final void stopLocationUpdates() {
        // The pending stop is cancelled even when updates are not running.
        mainHandler.removeCallbacks(stopListeningRunnable);
        if (!listening) {
            return;
        }
        listening = false;
        try {
            LocationManager lm = context.getSystemService(LocationManager.class);
            if (lm != null) {
                // Errors from removal are logged, and listening stays false.
                lm.removeUpdates(locationListener);
            }
        } catch (Throwable e) {
            RateLimitedLog.logError("WeatherRepo#2", e);
        }
    }
}
