/*
 * Sends JSON, zip and raw-byte requests to a fixed base URL through HttpURLConnection, adding a
 * Bearer header whenever a token is given. Every request method handles its outcome the same way:
 * a status of 400 or above becomes an ApiException carrying the server's error code and message,
 * and I/O failures become an ApiException with status 0 and code network. Before throwing an auth
 * failure, each method hands the token it sent to unauthorizedListener if one is set. getJson and
 * postJson are thin wrappers over request, and the byte methods return raw bodies under a size
 * cap.
 */
package app.net;

import app.launcher.ResultPoster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端 HTTP 请求的公共工具：发送请求、解析 JSON 与错误信息，鉴权失败时通知监听者。
 * 全部走 HttpURLConnection。
 */
public abstract class ApiClient {

    /**
     * Each method concatenates this directly with path, so path must begin with a slash and carry
     * any query values already escaped through encode.
     */
    public static final String baseUrl = "https://api.cloud.example/api/v1";
    // 鉴权失败时收到本次请求所用 token 的回调。
    public static volatile ResultPoster unauthorizedListener;

    public static JSONObject getJson(final String path, final String token) {
        // GET passes a null body, so request opens no output stream and sends no Content-Type.
        return request("GET", path, null, token);
    }

    public static JSONObject postJson(final String path, final String token, final JSONObject body) {
        // A null body is replaced by {}, so a POST always carries a JSON payload and a
        // Content-Length.
        return request("POST", path, body == null ? new JSONObject() : body, token);
    }

    /**
     * Uploads raw zip bytes with a longer 60 s read timeout. Unlike request, a response body that
     * isn't JSON is swallowed into an empty object, so the HTTP status alone still decides between
     * success and error.
     */
    public static JSONObject putZip(final String path, final byte[] data, final String token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(baseUrl + path)).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "Yecai/2.1.7");
            if (token != null)
                conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/zip");
            conn.setFixedLengthStreamingMode(data.length);
            try (final OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }
            int code = conn.getResponseCode();
            // For error statuses the body is on getErrorStream, which can be null; readStream maps
            // null to an empty string.
            String body = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            JSONObject json;
            try {
                json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            if (code >= 400) {
                JSONObject err = json.optJSONObject("error");
                String msg = err != null ? err.optString("message", "") : "";
                // Example: a 429 with no server message gets the rate-limit text; a 503 with no
                // message gets the generic text containing 503, and its code becomes http_503.
                if (msg.isEmpty()) msg = code == 429 ? "操作太频繁，请稍后再试" : "服务器返回错误（" + code + "）";
                ApiException ex = new ApiException(code, err != null ? err.optString("code") : "http_" + code, msg, err);
                // The volatile field is read once, so the null check and the call see the same
                // listener even if another thread changes it in between.
                ResultPoster l = unauthorizedListener;
                // The listener receives the token this request sent, which may differ from any
                // token stored since.
                if (l != null && ex.isAuthFailure()) l.postResult(token);
                throw ex;
            }
            return json;
        } catch (IOException e) {
            // ApiException is unchecked, since no method declares it, so the one thrown above
            // passes this catch. Only socket, stream and URL errors become status 0 with code
            // network.
            throw new ApiException(0, "network", "连不上服务器，请检查网络", null);
        } finally {
            // Runs on success and on every throw, so the connection is always disconnected.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * POSTs JSON and returns the raw response bytes. It uses a short 2.5 s connect timeout, a read
     * timeout chosen by the caller, and no Accept header. Error bodies are parsed leniently:
     * invalid JSON just leaves e null.
     */
    public static byte[] postBytes(final int timeoutMs, final String path, final String token, final JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(baseUrl + path)).openConnection();
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Yecai/2.1.7");
            if (token != null)
                conn.setRequestProperty("Authorization", "Bearer " + token);
            // The body is encoded once so that its byte length can fix the streaming length; a
            // null body is sent as {}.
            byte[] payload = (body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                String err = readStream(conn.getErrorStream());
                JSONObject e = null;
                try {
                    if (!err.isEmpty())
                        e = new JSONObject(err).optJSONObject("error");
                } catch (JSONException ignored) { }
                String msg = e != null ? e.optString("message", "") : "";
                // Unlike request and putZip, there is no special text for 429 here.
                if (msg.isEmpty()) msg = "服务器返回错误（" + code + "）";
                ApiException ex = new ApiException(code, e != null ? e.optString("code") : "http_" + code, msg, e);
                ResultPoster l = unauthorizedListener;
                if (l != null && ex.isAuthFailure()) l.postResult(token);
                throw ex;
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int read;
                while ((read = is.read(buf)) > 0) {
                    out.write(buf, 0, read);
                    // The cap is checked after each chunk, so reading stops once the total passes
                    // 8,388,608 bytes. That IOException is then reported as a network error.
                    if (out.size() > 8 * 1024 * 1024) throw new IOException("too big");
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new ApiException(0, "network", "连不上服务器，请检查网络", null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Because no method is set and no output is enabled, this is a plain GET with no Accept
     * header.
     */
    public static byte[] downloadBytes(final int timeoutMs, final String path, final String token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(baseUrl + path)).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("User-Agent", "Yecai/2.1.7");
            if (token != null)
                conn.setRequestProperty("Authorization", "Bearer " + token);
            int code = conn.getResponseCode();
            if (code >= 400) {
                String err = readStream(conn.getErrorStream());
                JSONObject e = null;
                try {
                    if (!err.isEmpty())
                        e = new JSONObject(err).optJSONObject("error");
                } catch (JSONException ignored) { }
                String msg = e != null ? e.optString("message", "") : "";
                if (msg.isEmpty()) msg = "服务器返回错误（" + code + "）";
                ApiException ex = new ApiException(code, e != null ? e.optString("code") : "http_" + code, msg, e);
                ResultPoster l = unauthorizedListener;
                if (l != null && ex.isAuthFailure()) l.postResult(token);
                throw ex;
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int read;
                while ((read = is.read(buf)) > 0) {
                    out.write(buf, 0, read);
                    // The cap here is 16,777,216 bytes, twice that of postBytes.
                    if (out.size() > 16 * 1024 * 1024) throw new IOException("too big");
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new ApiException(0, "network", "连不上服务器，请检查网络", null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Core JSON call with an 8 s connect timeout and a 12 s read timeout. A null body means no
     * output stream and no Content-Type.
     */
    public static JSONObject request(final String method, final String path, final JSONObject body, final String token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(baseUrl + path)).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "Yecai/2.1.7");
            if (token != null)
                conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(payload.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
            }
            int code = conn.getResponseCode();
            String text = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Parsing happens before the status check. So a body that isn't JSON, even on an error
            // status, ends as bad_response with status 0 rather than as an HTTP error.
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (code >= 400) {
                JSONObject err = json.optJSONObject("error");
                String msg = err != null ? err.optString("message", "") : "";
                if (msg.isEmpty())
                    msg = code == 429 ? "操作太频繁，请稍后再试" : "服务器返回错误（" + code + "）";
                ApiException ex = new ApiException(code, err != null ? err.optString("code") : "http_" + code, msg, err);
                ResultPoster l = unauthorizedListener;
                if (l != null && ex.isAuthFailure()) l.postResult(token);
                throw ex;
            }
            return json;
        } catch (IOException e) {
            throw new ApiException(0, "network", "连不上服务器，请检查网络", null);
        } catch (JSONException e) {
            // JSONException from org.json is unchecked, so it is caught explicitly to turn
            // malformed bodies into an ApiException.
            throw new ApiException(0, "bad_response", "服务器返回的数据不对", null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Form-encodes a value as UTF-8, so a space becomes +. On any exception the input is returned
     * unchanged.
     */
    public static String encode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; null yields an empty string. The
     * try-with-resources closes the passed stream.
     */
    public static String readStream(final InputStream is) throws IOException {
        if (is == null) return "";
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) > 0)
                out.write(buf, 0, read);
            return out.toString("UTF-8");
        }
    }
}
