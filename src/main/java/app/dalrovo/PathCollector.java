package app.dalrovo;

import java.util.Set;

/** OrientationHelper's path-set mode under the names the boot animation probe reads; the sets are live. */
public final class PathCollector {
    public final OrientationHelper sets;
    public final Set<String> dirs, fullPaths, resNames, dataPaths;

    /**
     * The four sets are the helper's own fields cast, not copies, so collectPaths fills them in
     * place.
     */
    public PathCollector(int token) {
        sets = new OrientationHelper(token);
        dirs = (Set<String>) sets.host;
        fullPaths = (Set<String>) sets.callback;
        resNames = (Set<String>) sets.windowManager;
        dataPaths = (Set<String>) sets.overlayView;
    }

    public void addFromBinary(byte[] script) {
        // The script goes to collectPaths unchanged; what it finds lands in the four sets above.
        sets.collectPaths(script);
    }
}
