/*
 * Parses a weather JSON object into display fields. A missing city or now section gives empty
 * strings and zero, and the daily array becomes a list of DailyForecast in order.
 */
package app.action;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherResponse {
    public final String cityId, cityName, parentCity;
    public final int temperature;
    public final String weatherText, weatherIcon, windText;
    public final ArrayList dailyForecasts = new ArrayList();
    public final long updatedAt;

    public WeatherResponse(JSONObject data) {
        JSONObject city = data.optJSONObject("city");
        JSONObject now = data.optJSONObject("now");
        String parent = city != null ? city.optString("adm2") : "";
        String name = city != null ? city.optString("name") : "";
        // Example: adm2 "A" and name "B" give cityName "A" and parentCity "B". When adm2 is empty
        // or equals name, cityName is the name and parentCity is empty.
        cityName = !parent.isEmpty() ? parent : name;
        parentCity = parent.isEmpty() || parent.equals(name) ? "" : name;
        cityId = city != null ? city.optString("id") : "";
        temperature = now != null ? now.optInt("temp") : 0;
        weatherText = now != null ? now.optString("text") : "";
        weatherIcon = now != null ? now.optString("icon") : "";
        if (now != null) now.optInt("humidity");
        // trim removes only the outer spaces, so an empty direction leaves just the scale and
        // unit.
        windText = now != null ? (now.optString("wind_dir") + " " + now.optString("wind_scale") + " 级").trim() : "";
        JSONArray daily = data.optJSONArray("daily");
        if (daily != null) for (int i = 0; i < daily.length(); i++) dailyForecasts.add(new DailyForecast(daily.optJSONObject(i)));
        updatedAt = data.optLong("updated_at");
    }
}
