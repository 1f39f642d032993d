package app.voice;

/** Turns an app name heard in a command into the package of an installed app. */
public class NameResolver extends VoiceHolder {
    public NameResolver(VoiceController voice) {
        super(voice);
    }

    /** Exact label match, spacing, dots, dashes and case aside; null when none matches. */
    public String resolve(String name) {
        String key = VoiceController.normalizeName(name);
        if (key.isEmpty()) return null;
        for (String[] app : VoiceController.listApps()) {
            if (VoiceController.normalizeName(app[1]).equals(key)) return app[0];
        }
        return null;
    }
}
