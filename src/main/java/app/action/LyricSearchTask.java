/*
 * Searches several lyric sources for one song on a background thread and merges their candidates
 * into one list. The first source is always asked. The other two are asked only when the request's
 * neteaseEnabled or qqEnabled flag is set.
 */
package app.action;

import java.util.ArrayList;

import app.net.BackgroundTask;

public final class LyricSearchTask implements BackgroundTask
{
    public final LyricSearchConfig request;
    public final String title;
    public final String artist;
    public final long durationMs;

    public LyricSearchTask(LyricSearchConfig r, String t, String a, long d)
    {
        this.request = r;
        this.title = t;
        this.artist = a;
        this.durationMs = d;
    }

    @Override
    public final Object run() throws Exception
    {
        LyricSearchConfig r = this.request;
        String t = this.title;
        String a = this.artist;
        long d = this.durationMs;
        ArrayList<SongInfo> res = new ArrayList<>();
        // Keeps only the first exception, so one source failing does not stop the others.
        LyricException se = null;
        try
        {
            res.addAll(LyricsFetcher.searchCandidateList(r, t, a, d));
        }
        catch (LyricException e)
        {
            se = e;
        }
        if (r.neteaseEnabled)
        {
            try
            {
                res.addAll(NeteaseSearch.searchMatches(r, t, a, d));
            }
            catch (LyricException e)
            {
                if (se == null) se = e;
            }
        }
        if (r.qqEnabled)
        {
            try
            {
                res.addAll(LyricFetcher.searchSongs(r, t, a, d));
            }
            catch (LyricException e)
            {
                if (se == null) se = e;
            }
        }
        // Throws only when nothing was found and at least one source failed. Example: the first
        // source throws and a later one returns two songs, so the two are returned. If no source
        // throws, an empty list is returned as it is.
        if (res.isEmpty() && se != null)
            throw new Exception("连不上歌词服务，请检查网络");
        return res;
    }
}
