package app.voice;

/** Resolves the app of an "open" command; a part of the label is enough when no label matches. */
public final class AppResolver extends NameResolver {
    public AppResolver(VoiceController voice) {
        super(voice);
    }

    public String resolveApp(String name) {
        String pkg = resolve(name);
        String key = VoiceController.normalizeName(name);
        if (pkg != null || key.length() < 2) return pkg;
        // "高德" finds "高德地图"; the shortest such label wins.
        String best = null;
        int bestLen = Integer.MAX_VALUE;
        for (String[] app : VoiceController.listApps()) {
            String label = VoiceController.normalizeName(app[1]);
            if (label.contains(key) && label.length() < bestLen) {
                best = app[0];
                bestLen = label.length();
            }
        }
        return best;
    }
}
