/*
 * Wraps the map package chosen for a voice command, which may be null.
 */
package app.action;

/** 语音要操作的地图：value 是包名（没有可用地图时为 null）。 */
public final class ResolvedMap {
    public final Object value;

    public ResolvedMap(Object value) {
        this.value = value;
    }
}
