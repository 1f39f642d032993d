/*
 * Stand-in for the weather, places, time and help services, answered from small data files written for the
 * project: stubs/data/cities.json (cities with a current reading and a few days of forecast), places.json and
 * help.txt. City search matches names, /geo/ip answers the first city (there is no IP lookup here), /weather
 * answers the city of an id or the nearest one to "lon,lat", /nav/poi finds places by keyword and computes their
 * distance, /time is this machine's clock. Weather, city search and places need a live token.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

public final class WeatherService implements StubServer.Service {
    private final StubServer server;

    WeatherService(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response serve(StubServer.Request r) throws Exception {
        String path = r.api();
        if (path == null) return null;
        if (path.equals("/time"))
            return StubServer.Response.ok(new JSONObject().put("now", System.currentTimeMillis()));
        if (path.equals("/help"))
            return StubServer.Response.ok(new JSONObject().put("text", read("help.txt")));
        if (!path.startsWith("/geo/") && !path.equals("/weather") && !path.equals("/nav/poi")) return null;
        if (server.user(r) == null) return StubServer.Response.badToken();
        JSONArray cities = new JSONArray(read("cities.json"));
        switch (path) {
            case "/geo/search": {
                String q = r.query.getOrDefault("q", "").trim();
                JSONArray found = new JSONArray();
                for (int i = 0; i < cities.length() && !q.isEmpty(); i++) {
                    JSONObject c = cities.getJSONObject(i);
                    if (c.getString("name").contains(q) || c.getString("adm2").contains(q)) found.put(place(c));
                }
                return StubServer.Response.ok(new JSONObject().put("cities", found));
            }
            case "/geo/ip":
                return StubServer.Response.ok(new JSONObject().put("city", place(cities.getJSONObject(0))));
            case "/weather": {
                JSONObject city = city(cities, r.query.getOrDefault("location", ""));
                if (city == null) return StubServer.Response.error(404, "no_city", "没有这个城市的天气");
                JSONArray daily = new JSONArray();
                JSONArray days = city.getJSONArray("daily");
                for (int i = 0; i < days.length(); i++)
                    daily.put(new JSONObject(days.getJSONObject(i).toString()).put("date", LocalDate.now().plusDays(i).toString()));
                return StubServer.Response.ok(new JSONObject().put("city", place(city)).put("now", city.getJSONObject("now"))
                        .put("daily", daily).put("updated_at", System.currentTimeMillis()));
            }
            default: {
                JSONObject body = r.json();
                String keyword = body.optString("keyword").trim();
                boolean located = body.has("lat") && body.has("lng");
                JSONArray places = new JSONArray(read("places.json")), items = new JSONArray();
                for (int i = 0; i < places.length() && !keyword.isEmpty(); i++) {
                    JSONObject p = places.getJSONObject(i);
                    if (!p.getString("name").contains(keyword) && !p.getString("category").contains(keyword)) continue;
                    JSONObject item = new JSONObject(p.toString());
                    if (located)
                        item.put("distance", Math.round(meters(body.getDouble("lat"), body.getDouble("lng"), p.getDouble("lat"), p.getDouble("lng"))));
                    items.put(item);
                }
                return StubServer.Response.ok(new JSONObject().put("items", items));
            }
        }
    }

    /** The city of an id, or the nearest one to "lon,lat". */
    private static JSONObject city(JSONArray cities, String location) throws Exception {
        String[] lonLat = location.split(",");
        JSONObject best = null;
        double bestMeters = Double.MAX_VALUE;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            if (c.getString("id").equals(location)) return c;
            if (lonLat.length != 2) continue;
            try {
                double m = meters(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0]), c.getDouble("lat"), c.getDouble("lon"));
                if (m < bestMeters) {
                    bestMeters = m;
                    best = c;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return best;
    }

    private static JSONObject place(JSONObject c) throws Exception {
        return new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("adm1", c.getString("adm1"))
                .put("adm2", c.getString("adm2")).put("lat", c.getDouble("lat")).put("lon", c.getDouble("lon"));
    }

    /** Great-circle distance in metres. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(StubServer.data(name).toPath()), StandardCharsets.UTF_8);
    }
}
