/*
 * Plain stand-in for the voice services (no recogniser, dialogue or voice is rebuilt): POST /voice/asr answers the
 * text that a run or a test sets in `heard` (empty when none), /voice/chat a reply that names the text and carries
 * no action, /voice/tts a short silent WAV whose length follows the text. Each needs a signed-in member.
 */
package stubs;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class VoiceService implements StubServer.Service {
    private final StubServer server;
    /** What the recogniser "hears"; set by a run or a test. */
    public volatile String heard = "";

    VoiceService(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response serve(StubServer.Request r) {
        String path = r.api();
        if (path == null || !path.startsWith("/voice/") || !r.method.equals("POST")) return null;
        String account = server.user(r);
        if (account == null) return StubServer.Response.badToken();
        if (server.memberUntil(account) < System.currentTimeMillis())
            return StubServer.Response.error(403, "not_member", "语音是会员功能");
        switch (path) {
            case "/voice/asr":
                return StubServer.Response.ok(json("text", heard));
            case "/voice/chat":
                return StubServer.Response.ok(json("say", "听到了：" + r.json().optString("text")));
            case "/voice/tts":
                return new StubServer.Response(200, "audio/wav", wav(r.json().optString("text").length()));
            default:
                return null;
        }
    }

    private static JSONObject json(String key, String value) {
        try {
            return new JSONObject().put(key, value).put("action", "");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 16 kHz mono 16-bit silence, a fifth of a second per character (at least one fifth). */
    static byte[] wav(int chars) {
        int data = Math.max(1, chars) * 16000 * 2 / 5;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }
}
