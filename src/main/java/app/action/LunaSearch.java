/*
 * Wraps fetched track info into a LunaTrack.
 */
package app.action;

import java.io.IOException;

/** 按编号取汽水音乐的歌（DeviceHelper.fetchTrackInfo 读它的曲目页）。 */
public abstract class LunaSearch {
    public static LunaTrack findTrack(LyricSearchConfig config, String id) throws IOException {
        TaskCondition t = DeviceHelper.fetchTrackInfo(config, id);
        // Null when nothing was fetched; the lyric comes from the result's label.
        return t == null ? null : new LunaTrack(t.label);
    }
}
