/*
 * Plain stand-in for the voice services (no recogniser, dialogue or voice is rebuilt): POST /voice/asr answers the
 * text that a run or a test sets in `heard` (empty when none), /voice/tts a short silent WAV whose length follows the
 * text. /voice/chat (no conversation) does the command part: a command word of the program's own command index that
 * the text holds gives that action; 打开 and a name give the request's catalog entry of that name (`settings`, the
 * entry as its arg), else `open` with the name as the app; other text gives the catalog entry whose words it holds;
 * text that names none gets a reply naming it, with no action. Each needs a signed-in member.
 */
package stubs;

import app.voice.CommandIndex;
import app.voice.SpeechUtils;
import app.voice.Utterance;

import org.json.JSONArray;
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
    public StubServer.Response serve(StubServer.Request r) throws Exception {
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
                return StubServer.Response.ok(chat(r.json().optString("text"), r.json().optJSONArray("catalog")));
            case "/voice/tts":
                return new StubServer.Response(200, "audio/wav", wav(r.json().optString("text").length()));
            default:
                return null;
        }
    }

    /**
     * The action, arg and say for the text: a command word, then 打开 and a name (a catalog entry of that name, else
     * the app), then the catalog's entry whose words (name parts, then hints after ｜) the text holds, the longest.
     */
    static JSONObject chat(String said, JSONArray catalog) throws org.json.JSONException {
        String text = said.replaceAll("\\s+", "");
        CommandIndex index = CommandIndex.buildCommandIndex(null, null);
        java.util.List<?> phrases = (java.util.List<?>) index.phrases, entries = (java.util.List<?>) index.entries;
        for (int i = 0; i < phrases.size(); i++) {
            Utterance u = (Utterance) entries.get(i);
            if (SpeechUtils.COMMANDS.contains(u.type) && text.contains((String) phrases.get(i)))
                return new JSONObject().put("action", u.type).put("arg", "").put("say", u.text);
        }
        boolean open = text.startsWith("打开") && text.length() > 2;
        String entry = null, best = "";
        for (int i = 0; catalog != null && i < catalog.length(); i++) {
            String[] parts = catalog.optString(i).replaceFirst("^..：", "").split("｜", 2);
            String words = open ? parts[0] : parts[0] + (parts.length > 1 ? " " + parts[1] : "");
            for (String word : words.split(" → | · | "))
                if (open ? text.substring(2).equals(word) : word.length() >= 2 && word.length() > best.length() && text.contains(word)) {
                    entry = catalog.optString(i);
                    best = word;
                }
        }
        if (entry != null) return new JSONObject().put("action", "settings").put("arg", entry).put("say", "打开" + best);
        if (open) return new JSONObject().put("action", "open").put("arg", text.substring(2)).put("say", text);
        return json("say", "听到了：" + said);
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
