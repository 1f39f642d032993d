/*
 * Holds one day of a daily forecast read from JSON; missing keys give empty strings and zero
 * temperatures.
 */
package app.action;

import org.json.JSONObject;

/** 逐日预报中的一天。 */
public final class DailyForecast {
    public final String text;
    public final String icon;
    public final int maxTemp;
    public final int minTemp;

    public DailyForecast(JSONObject o) {
        o.optString("date");
        text = o.optString("text");
        icon = o.optString("icon");
        maxTemp = o.optInt("max");
        minTemp = o.optInt("min");
    }
}
