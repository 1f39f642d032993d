/*
 * Represents a failed API call: it carries the HTTP status, server error code, message and a
 * never-null response body, and lets callers ask whether the failure is an authentication failure.
 */
package app.net;

import org.json.JSONObject;

/**
 * API 调用失败异常：携带 HTTP 状态、服务端错误码、错误消息与响应体。
 */
public final class ApiException extends RuntimeException {
    public final int status;
    public final String errorCode;
    public final JSONObject body;

    public ApiException(int status, String errorCode, String message, JSONObject body) {
        super(message);
        this.status = status;
        this.errorCode = errorCode;
        // A null body is replaced by an empty object, so callers can read fields without a null
        // check.
        this.body = body == null ? new JSONObject() : body;
    }

    /** 认证失效：401 且错误码为 bad_token/no_token/need_login。 */
    public final boolean isAuthFailure() {
        // A 403 with bad_token still returns false, and so does a 401 with any other code.
        if (status != 401) return false;
        String code = errorCode;
        return "bad_token".equals(code) || "no_token".equals(code) || "need_login".equals(code);
    }
}
