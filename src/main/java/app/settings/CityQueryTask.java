/*
 * Background task with its result and error callbacks for a host settings page. run fetches JSON
 * using the stored token, accept turns a "cities" array into a pick list, and onError shows the
 * failure text on the host.
 */
package app.settings;

import org.json.JSONArray;
import org.json.JSONObject;

import app.launcher.AppUtils;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.ErrorCallback;
import app.net.ResultCallback;

public final class CityQueryTask implements ErrorCallback, ResultCallback, BackgroundTask {
    public final int mode;
    public final SettingsRowBuilder host;

    public CityQueryTask(SettingsRowBuilder host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void accept(Object result) {
        JSONObject response = (JSONObject) result;
        SettingsRowBuilder host = this.host;
        host.getClass();
        // A missing "cities" array and an empty one both lead to the not-found message instead of
        // an empty dialog.
        JSONArray cities = response.optJSONArray("cities");
        if (cities == null || cities.length() == 0) {
            host.showMessage("\u6ca1\u627e\u5230\u8fd9\u4e2a\u57ce\u5e02");
        } else {
            CharSequence[] labels = new CharSequence[cities.length()];
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.optJSONObject(i);
                // Each label joins name, adm2 and adm1 with a middle dot, e.g. name A, adm2 B and
                // adm1 C give "A · B · C"; a missing key contributes an empty string.
                labels[i] = city.optString("name") + " \u00b7 " + city.optString("adm2") + " \u00b7 " + city.optString("adm1");
            }
            // The raw array goes to the item listener, so a tapped position indexes the same city
            // object its label was built from.
            host.viewBuilder.createDialog().setTitle("\u9009\u62e9\u57ce\u5e02")
                    .setItems(labels, new DialogClickListener3(9, host, cities))
                    .show();
        }
    }

    @Override
    public void onError(String message, Exception e) {
        // Mode 0 puts a fixed prefix before the error text; every other mode shows the text alone.
        switch (mode) {
            case 0: {
                String text = AppUtils.concat("\u8bfb\u4e0d\u51fa\u672c\u673a\u7684\u56fe\u7247\u548c\u89c6\u9891\uff1a", message);
                host.showMessage(text);
                break;
            }
            default:
                host.showMessage(message);
                break;
        }
    }

    @Override
    public Object run() {
        // Returns the response from ApiClient.getJson, fetched with the token read from the event
        // bus, as the task's result.
        return ApiClient.getJson("/products", host.eventBus.readSecret("token"));
    }
}
