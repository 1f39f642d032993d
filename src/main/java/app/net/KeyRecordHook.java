package app.net;

import app.action.EventCallback;
import app.settings.MultiCallback;

/** Hands keys the key-map service sees during key recording to the recorder (MultiCallback records them). */
public final class KeyRecordHook implements EventCallback {
    public final MultiCallback recorder;

    public KeyRecordHook(int kind) {
        // Each hook makes its own MultiCallback with the given kind, and events pass through
        // unchanged.
        recorder = new MultiCallback(kind);
    }

    @Override
    public void onEvent(String name, int keyCode) {
        recorder.onEvent(name, keyCode);
    }
}
