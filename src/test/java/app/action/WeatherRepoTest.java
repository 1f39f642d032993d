/*
 * Tests WeatherRepo (the app's screenMonitor) and WeatherCallback: the logged-out tip and listener
 * notification, parsing and saving a weather answer and restoring it in a new repo, and error
 * backoff including a login failure.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import app.net.ApiException;
import cn.elrerex.launcher.YecaiApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherRepoTest {

    @Test
    public void loggedOutHomeShowsTheLoginTipAndTellsItsCards() {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        WeatherRepo repo = app.screenMonitor;
        // A one-element array gives the lambda a counter it can change while the variable itself
        // stays effectively final.
        int[] told = {0};
        repo.addListener(() -> told[0]++);
        // No login exists in the test environment, so the repo shows the login tip, keeps no
        // weather and tells its listener once.
        repo.refresh(app.ruleEngine.getRecipe(), true, true);
        assertEquals("登录后显示天气", repo.tipText);
        assertNull(repo.cached);
        assertEquals(1, told[0]);
        // Asking again while nothing changed doesn't tell the cards again.
        repo.refresh(app.ruleEngine.getRecipe(), true, true);
        assertEquals(1, told[0]);
    }

    @Test
    public void aWeatherAnswerIsParsedSavedWithItsPlaceAndRestoredOnTheNextStart() throws Exception {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        WeatherRepo repo = app.screenMonitor;
        JSONObject answer = new JSONObject("{\"_src\":\"ip\",\"updated_at\":1700000000000,"
                + "\"city\":{\"id\":\"101020100\",\"name\":\"浦东\",\"adm2\":\"上海\",\"lat\":31.2,\"lon\":121.5},"
                + "\"now\":{\"temp\":21,\"text\":\"多云\",\"icon\":\"101\",\"wind_dir\":\"东风\",\"wind_scale\":\"3\"},"
                + "\"daily\":[{\"date\":\"2024-05-01\",\"text\":\"小雨\",\"icon\":\"305\",\"max\":24,\"min\":17}]}");
        // The parsed fields show that cityName comes from adm2 and parentCity from name. The wind
        // text joins direction, scale and unit. The city and lat are also saved as strings in the
        // "location" preferences.
        new WeatherCallback(repo, true).accept(answer);

        WeatherResponse w = repo.cached;
        assertEquals("上海", w.cityName);
        assertEquals("浦东", w.parentCity);
        assertEquals("101020100", w.cityId);
        assertEquals(21, w.temperature);
        assertEquals("东风 3 级", w.windText);
        assertEquals(17, ((DailyForecast) w.dailyForecasts.get(0)).minTemp);
        assertNull(repo.tipText);
        assertEquals("上海", app.getSharedPreferences("location", 0).getString("city", null));
        assertEquals("31.2", app.getSharedPreferences("location", 0).getString("lat", null));

        // A new repo reads the saved answer back while it is being built, keeping the answer's
        // updated_at value.
        WeatherResponse restored = new WeatherRepo(app).cached;
        assertEquals("上海", restored.cityName);
        assertEquals("多云", restored.weatherText);
        assertEquals(1700000000000L, restored.updatedAt);
    }

    @Test
    public void failedAnswersBackOffAndALoginFailureDropsTheWeather() throws Exception {
        WeatherRepo repo = ((YecaiApp) RuntimeEnvironment.getApplication()).screenMonitor;
        WeatherCallback cb = new WeatherCallback(repo, false);
        cb.onError("连不上", new Exception("x"));
        assertEquals("连不上", repo.tipText);
        // Worked: a plain failure delays the next request 30 000 ms, while a 429 answer delays it
        // 300 000 ms. The tip shows the message passed in.
        assertEquals(30_000L, repo.nextRequest - SystemClock.elapsedRealtime());
        cb.onError("慢点", new ApiException(429, "rate", "慢点", null));
        assertEquals(300_000L, repo.nextRequest - SystemClock.elapsedRealtime());

        repo.cached = new WeatherResponse(new JSONObject("{\"now\":{\"temp\":3}}"));
        // A 401 replaces the tip with the login text, drops the cached weather and leaves retries
        // at 3.
        cb.onError("未登录", new ApiException(401, "auth", "未登录", null));
        assertEquals("登录后显示天气", repo.tipText);
        assertNull(repo.cached);
        assertTrue(repo.retries == 3);
    }
}
