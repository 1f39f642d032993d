/*
 * Completes a WeatherRepo fetch by writing the outcome into the repo's shared fields, then calling
 * finish and onLocationEvent. On success it clears error and backoff state, builds a
 * WeatherResponse, stores the raw JSON under "last", and saves the city position in the "location"
 * preferences. On failure it counts the retry and sets nextRequest from an exponential backoff.
 */
package app.action;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONObject;

import app.net.ApiException;
import app.net.ErrorCallback;
import app.net.ResultCallback;

/** 天气请求的回调：成功时缓存并保存结果与位置，失败时按退避时间安排下次请求。 */
public final class WeatherCallback implements ResultCallback, ErrorCallback {
    public final WeatherRepo owner;
    public final boolean notifyUi;

    public WeatherCallback(WeatherRepo owner, boolean notifyUi) {
        this.owner = owner;
        this.notifyUi = notifyUi;
    }

    @Override
    public void accept(Object value) {
        JSONObject forecast = (JSONObject) value;
        owner.fetching = false;
        owner.tipText = null;
        owner.retries = 0;
        owner.nextRequest = 0;
        owner.lastFetchTime = System.currentTimeMillis();
        owner.cached = new WeatherResponse(forecast);
        owner.prefs.edit().putString("last", forecast.toString()).apply();
        String src = forecast.optString("_src");
        JSONObject city = forecast.optJSONObject("city");
        if (city != null) {
            boolean fromGps = "gps_last".equals(src);
            double lat = city.optDouble("lat");
            double lon = city.optDouble("lon");
            String cityName = owner.cached.cityName;
            // The source gps_last is stored as plain "gps"; any other source is kept as it came.
            String source = fromGps ? "gps" : src;
            // gps_last 沿用上次保存的定位时间，而不是当前时间。
            long save = fromGps ? owner.context.getApplicationContext().getSharedPreferences("location", Context.MODE_PRIVATE).getLong("time", 0L) : System.currentTimeMillis();
            owner.context.getApplicationContext().getSharedPreferences("location", Context.MODE_PRIVATE).edit().putString("lat", String.valueOf(lat)).putString("lon", String.valueOf(lon)).putString("city", cityName).putString("cityId", owner.cached.cityId).putString("source", source).putLong("time", save).apply();
        }
        owner.finish();
        owner.onLocationEvent(src, notifyUi);
    }

    @Override
    public void onError(String message, Exception error) {
        owner.fetching = false;
        ApiException err = error instanceof ApiException ? (ApiException) error : null;
        boolean needsLogin = err != null && err.status == 401;
        owner.tipText = needsLogin ? "登录后显示天气" : message;
        owner.retries++;
        // The deadline uses elapsed realtime, so wall-clock changes do not move it; lastFetchTime
        // on success uses wall-clock time.
        long now = SystemClock.elapsedRealtime();
        boolean rateLimited = err != null && err.status == 429;
        // The delay doubles from 30 s with each retry and stops doubling at the seventh. Retry 1
        // gives 30 s, retry 3 gives 120 s, and retry 7 or later gives 1920 s, which the next line
        // caps at 30 min.
        long base = 30000L << Math.min(Math.max(0, owner.retries - 1), 6);
        long backoff = Math.min(30L * 60L * 1000L, base);
        // An HTTP 429 waits at least 5 min, so retry 1 waits 300 s instead of 30 s.
        owner.nextRequest = now + (rateLimited ? Math.max(backoff, 300000L) : backoff);
        // A 401 drops the cached forecast and skips onLocationEvent, leaving the login tip as the
        // state.
        if (needsLogin) owner.cached = null;
        owner.finish();
        if (!needsLogin) owner.onLocationEvent(null, notifyUi);
    }
}
