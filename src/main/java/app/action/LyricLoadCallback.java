/*
 * Serves as both result and error callback for lyric work, and as a background task, with taskType
 * choosing the role. Every callback compares query with owner.sessionKey and drops results for a
 * session that is no longer current. Type 1 applies an online fetch result and writes a status
 * message into the LyricController. Other types take a local lookup result. They honour a disabled
 * flag, then choose lyrics in this order: the player's own lyrics, then a local file, then an
 * online request. run() clears a cached lyric file for the key.
 */
package app.action;

import android.media.MediaMetadata;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BaseBundle;
import android.os.SystemClock;

import app.launcher.AppUtils;
import app.launcher.LyricCache;
import app.net.BackgroundTask;
import app.net.ErrorCallback;
import app.net.ResultCallback;

import java.io.File;
import java.util.Set;

public final class LyricLoadCallback implements BackgroundTask, ResultCallback, ErrorCallback
{
    public final int taskType;
    public final LyricController owner;
    public final String query;

    /**
     * ref is the session key at request time. type picks the branch taken in accept and onError.
     */
    public LyricLoadCallback(LyricController c, String ref, int type)
    {
        this.taskType = type;
        this.owner = c;
        this.query = ref;
    }

    @Override
    public void accept(Object payload)
    {
        switch (taskType)
        {
            case 1:
            {
                LyricResult r = (LyricResult) payload;
                // A result for an older session is dropped without touching the owner.
                if (!query.equals(owner.sessionKey)) return;
                // fetching is cleared before the hasLyrics check, so the flag is reset even when
                // the result is then ignored.
                owner.fetching = false;
                // Lyrics that arrived meanwhile, for example from the player, win over this online
                // result.
                if (owner.hasLyrics()) return;
                if (r.status == 0)
                {
                    LyricLines parsed = r.text != null ? LyricLines.parse(r.text) : null;
                    // Text that parses to no lines is reported the same way as a missing lyric.
                    if (parsed != null && !parsed.isEmpty())
                    {
                        owner.currentLyric = parsed;
                        owner.lyricSource = "在线歌词";
                        owner.sourceChecked = r.checked;
                        owner.onlineLyric = r.lyric;
                        owner.onlineSource = r.source;
                        owner.statusMessage = null;
                        // A successful fetch clears the message and resets missCount to zero.
                        owner.missCount = 0;
                    }
                    else
                    {
                        owner.statusMessage = owner.sourceNames() + "没有这首的歌词";
                    }
                }
                else if (r.status == 2)
                {
                    owner.statusMessage = "这首时长对不上（可能是现场版），没敢用";
                }
                else if (r.status == 9)
                {
                    owner.statusMessage = "在线歌词和播放器的对不上，没用";
                }
                else if (r.status == 3)
                {
                    // Starts as true, so if the connectivity query throws, the message assumes the
                    // network is up.
                    boolean hasNetwork = true;
                    try
                    {
                        ConnectivityManager cm = owner.context.getSystemService(ConnectivityManager.class);
                        NetworkCapabilities nc = cm != null ? cm.getNetworkCapabilities(cm.getActiveNetwork()) : null;
                        // The network counts as present only when the active network reports the
                        // validated capability, not just when it is connected.
                        hasNetwork = nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    }
                    catch (Throwable t) { }
                    owner.statusMessage = hasNetwork ? "连不上歌词服务，过一会儿自动再试" : "没联网，联网后自动补上";
                    // Only this status stamps lastFailTime, on the elapsedRealtime clock. Other
                    // statuses leave it as it was.
                    owner.lastFailTime = SystemClock.elapsedRealtime();
                }
                else
                {
                    owner.statusMessage = owner.sourceNames() + "没有这首的歌词";
                }
                // Every status that gets this far notifies listeners once. The early returns above
                // skip the notification.
                owner.notifyChanged();
                break;
            }
            default:
            {
                // flag carries the disabled setting. value holds lyrics from a local file, or
                // null.
                FlaggedValue info = (FlaggedValue) payload;
                if (!query.equals(owner.sessionKey)) return;
                owner.lyricDisabled = info.flag;
                // When disabled, listeners are told and no lyric source is tried.
                if (owner.isDisabled())
                {
                    owner.notifyChanged();
                    return;
                }

                // Try player-provided lyrics.
                String playerLyricText = null;
                MediaSessionHub st = owner.mediaState;
                // When this info object exists, only its lyrics are checked. The metadata is then
                // not read, even if the info has no lyric lines.
                PlaybackInfo ecarx = st.getEcarxInfo();
                if (ecarx != null)
                {
                    if (MediaSessionHub.lyricLineCount("ecarx.lyric", ecarx.lyrics) > 0)
                        playerLyricText = ecarx.lyrics;
                }
                else
                {
                    MediaMetadata meta = st.getMetadata();
                    if (meta != null)
                    {
                        BaseBundle bundle = MediaSessionHub.getMetadataBundle(meta);
                        Set<String> keys;
                        try
                        {
                            // Keys come from the raw bundle when it can be reached, otherwise from
                            // the MediaMetadata itself. A failure here leaves no player lyrics.
                            keys = bundle != null ? bundle.keySet() : meta.keySet();
                        }
                        catch (Throwable t)
                        {
                            keys = null;
                        }
                        if (keys != null)
                        {
                            // Keeps the key whose text scores the most lines under lyricLineCount.
                            // A text must score above zero to be chosen, and on a tie the first
                            // key seen is kept. Example: key A scores 3 and key B scores 12, so
                            // B's text is used.
                            int bestCount = 0;
                            for (String key : keys)
                            {
                                Object value;
                                try
                                {
                                    // Reading through the bundle returns any type. Without it only
                                    // text values can come back. Values that are not text are
                                    // skipped below.
                                    value = bundle != null ? bundle.get(key) : meta.getText(key);
                                }
                                catch (Throwable t)
                                {
                                    continue;
                                }
                                if (!(value instanceof CharSequence)) continue;
                                String text = value.toString();
                                int count = MediaSessionHub.lyricLineCount(key, text);
                                if (count > bestCount)
                                {
                                    bestCount = count;
                                    playerLyricText = text;
                                }
                            }
                        }
                    }
                }

                // If the trimmed text is accepted as a Bluetooth title candidate, it is not used
                // as lyrics.
                if (playerLyricText != null && owner.tryBtCandidate(playerLyricText.trim()))
                    playerLyricText = null;

                // Falls to the local file or an online search when there is no player text or it
                // parses to no lines.
                LyricLines playerParsed = playerLyricText != null ? LyricLines.parse(playerLyricText) : null;
                if (playerParsed != null && !playerParsed.isEmpty())
                {
                    // Player-provided lyrics take priority.
                    owner.playerLyric = playerLyricText.trim();
                    owner.useLyrics(playerParsed, "播放器自带歌词");
                }
                else if (info.value != null)
                {
                    owner.useLyrics(info.value, "本地歌词文件");
                }
                else
                {
                    owner.requestOnlineLyric();
                }
                break;
            }
        }
    }

    @Override
    public void onError(String message, Exception e)
    {
        // Type 2 reports a search error to the user. Every other type treats the error as a failed
        // local lookup and falls back to an online request.
        switch (taskType)
        {
            default:
                // Lookup failed: search online instead.
                if (!query.equals(owner.sessionKey)) return;
                owner.requestOnlineLyric();
                break;
            case 2:
                if (!query.equals(owner.sessionKey)) return;
                // fetching is cleared so another online request may start. The error message is
                // shown after a fixed prefix.
                owner.fetching = false;
                owner.statusMessage = AppUtils.concat("查歌词出错：", message);
                owner.notifyChanged();
                break;
        }
    }

    /**
     * Run as a background task: it deletes the cached file for the key and then marks the key
     * missing with code 9.
     */
    @Override
    public Object run()
    {
        // Delete the cached lyric file, then record the key with status 9.
        LyricController c = this.owner;
        String sk = this.query;
        LyricCache lc = c.lyricFetcher;
        // The delete holds the cache's lock. lc.state must be the cache directory as a File.
        synchronized (lc)
        {
            new File((File) lc.state, sk + ".json").delete();
        }
        // markMissing is called outside the lock and runs even if the delete found no file.
        c.lyricFetcher.markMissing(sk, 9);
        return Boolean.TRUE;
    }
}
