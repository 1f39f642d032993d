package app.shell;

/** 一个正在工作的播放器（AudioPlaybackConfiguration 的几项）。 */
public final class PlayerInfo {
    /**
     * playVolumeRamp matches players by this id against getPlayerInterfaceId.
     */
    public int playerId;
    public int uid;
    public int state;
    public int sessionId;
    /**
     * state and usage keep the raw platform values, with no mapping.
     */
    public int usage;
}
