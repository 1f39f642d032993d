/*
 * Runs one network call chosen by opType and returns its result. Redeem, share and geo search
 * return the JSON from ApiClient. The QR case returns a BitmapSlot whose icon is the decoded image
 * and whose index holds the validity minutes.
 */
package app.net;

import android.graphics.BitmapFactory;
import android.util.Base64;

import app.pet.BitmapSlot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 执行一次网络请求（兑换码、分享、地点搜索、生成宠物二维码）。
 * opType 0=兑换、1=分享、2=地点搜索、其它=生成二维码（此时 arg 为令牌，token 为类型）。
 */
public final class ApiRequest implements BackgroundTask {
    public final String arg;
    public final String token;
    public final int opType;

    public ApiRequest(int opType, String arg, String token) {
        this.opType = opType;
        this.arg = arg;
        this.token = token;
    }

    @Override
    public Object run() throws JSONException {
        switch (opType) {
            case 0: {
                JSONObject body = new JSONObject();
                // arg must be non-null here; surrounding whitespace is trimmed from the code.
                body.put("code", arg.trim());
                return ApiClient.request("POST", "/redeem", body, token);
            }
            case 1:
                return ApiClient.getJson("/shares/" + ApiClient.encode(arg), token);
            case 2:
                return ApiClient.getJson("/geo/search?q=" + ApiClient.encode(arg), token);
            default: {
                // In this branch the fields swap roles: token carries the QR kind and arg is sent
                // as the auth token.
                String kind = token;
                JSONObject body = new JSONObject();
                try {
                    body.put("kind", kind);
                } catch (JSONException ignored) {
                }
                JSONObject data = ApiClient.request("POST", "/pet/gen/qr", body, arg);
                BitmapSlot qr = new BitmapSlot();
                data.optString("url");
                // 在 index 字段传递有效期（分钟）
                qr.index = data.optInt("minutes", 15);
                byte[] bytes = Base64.decode(data.optString("qr"), Base64.DEFAULT);
                // A missing qr field decodes to an empty array, and decodeByteArray then returns
                // null, leaving icon null.
                qr.icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                return qr;
            }
        }
    }
}
