/*
 * Comparator whose ordering is fixed by kind at construction. It covers long and int pairs, float
 * arrays, log entries, parse states, files, media items, user handles, songs, queue entries,
 * voices, candidates and accessibility windows. Each case casts both arguments to its own type, so
 * the sorted list must hold only that type. Cases that put newest or largest first do so by
 * comparing the right argument against the left.
 */
package app.launcher;

import android.os.UserHandle;
import android.speech.tts.Voice;
import android.view.accessibility.AccessibilityWindowInfo;

import app.action.Candidate;
import app.action.LauncherUtils;
import app.action.PendingQueue;
import app.action.SongInfo;
import app.settings.MediaItem;
import dropbox.report.LogEntry;
import dropbox.report.ParseState;

import java.io.File;
import java.util.Comparator;

/** 排序与比较, 由 kind 决定比较方式 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object l, Object r) {
        switch (kind) {
            // Descending by element 0, with ties broken by descending element 1. For example,
            // {5,2} sorts before {5,1}, which sorts before {3,9}.
            case 0:
                long[] pair = (long[]) l;
                long[] pair2 = (long[]) r;
                if (pair[0] != pair2[0]) {
                    return Long.compare(pair2[0], pair[0]);
                }
                return Long.compare(pair2[1], pair[1]);
            // Ascending by element 0.
            case 1:
                int[] intArray = (int[]) l;
                int[] intArray2 = (int[]) r;
                return intArray[0] - intArray2[0];
            // Newest log entry first.
            case 2:
                LogEntry logEntry = (LogEntry) l;
                LogEntry logEntry2 = (LogEntry) r;
                return Long.compare(logEntry2.time, logEntry.time);
            // Lower priority value first, then newest first within the same priority.
            case 3:
                ParseState parseState = (ParseState) l;
                ParseState parseState2 = (ParseState) r;
                LogEntry logEntry3 = parseState.source;
                int priority = logEntry3.priority;
                LogEntry logEntry4 = parseState2.source;
                int priority2 = logEntry4.priority;
                if (priority != priority2) {
                    return Integer.compare(priority, priority2);
                }
                return Long.compare(logEntry4.time, logEntry3.time);
            // Newest source time first.
            case 4:
                return Long.compare(((ParseState) r).source.time, ((ParseState) l).source.time);
            // File names compared ignoring case.
            case 5:
                File file = (File) l;
                File file2 = (File) r;
                return String.CASE_INSENSITIVE_ORDER.compare(file.getName(), file2.getName());
            // Most recently modified file first.
            case 6:
                return Long.compare(((File) r).lastModified(), ((File) l).lastModified());
            // Newest media item first.
            case 7:
                return Long.compare(((MediaItem) r).time, ((MediaItem) l).time);
            // Ascending by element 0.
            case 8:
                float[] floats = (float[]) l;
                float[] floats2 = (float[]) r;
                return Float.compare(floats[0], floats2[0]);
            // Ascending by the user id LauncherUtils derives from each handle.
            case 9:
                UserHandle user = (UserHandle) l;
                UserHandle user2 = (UserHandle) r;
                return Integer.compare(LauncherUtils.getUserId(user), LauncherUtils.getUserId(user2));
            // Smaller distanceError first, with negative values kept as they are.
            case 10:
                SongInfo recognizedSong2 = (SongInfo) l;
                SongInfo recognizedSong3 = (SongInfo) r;
                return Long.compare(recognizedSong2.distanceError, recognizedSong3.distanceError);
            // A negative distanceError is treated as Long.MAX_VALUE, so those songs sort after all
            // others. For example, errors 40, -1, 10 order as 10, 40, -1.
            case 11:
                SongInfo recognizedSong = (SongInfo) l;
                SongInfo recognizedSong4 = (SongInfo) r;
                long fixedCutoff = recognizedSong.distanceError;
                if (fixedCutoff < 0) {
                    fixedCutoff = Long.MAX_VALUE;
                }
                long songCutoff = recognizedSong4.distanceError;
                if (songCutoff < 0) {
                    songCutoff = Long.MAX_VALUE;
                }
                return Long.compare(fixedCutoff, songCutoff);
            case 12:
                long[] longs = (long[]) l;
                long[] longs2 = (long[]) r;
                return Long.compare(longs[0], longs2[0]);
            // Oldest modification first. LyricCache.trimOldFiles relies on this so the first
            // entries are the ones it deletes.
            case 13:
                File file5 = (File) l;
                File file6 = (File) r;
                return Long.compare(file5.lastModified(), file6.lastModified());
            // Same order as case 13; trimOldFilesByTime uses it.
            case 14:
                File file3 = (File) l;
                File file4 = (File) r;
                return Long.compare(file3.lastModified(), file4.lastModified());
            // Same rule as case 11: negative errors sort last.
            case 15:
                SongInfo recognizedSong5 = (SongInfo) l;
                SongInfo recognizedSong6 = (SongInfo) r;
                long fixedCutoff2 = recognizedSong5.distanceError;
                if (fixedCutoff2 < 0) {
                    fixedCutoff2 = Long.MAX_VALUE;
                }
                long songCutoff2 = recognizedSong6.distanceError;
                if (songCutoff2 < 0) {
                    songCutoff2 = Long.MAX_VALUE;
                }
                return Long.compare(fixedCutoff2, songCutoff2);
            // Same rule as case 11.
            case 16:
                SongInfo recognizedSong7 = (SongInfo) l;
                SongInfo recognizedSong8 = (SongInfo) r;
                long fixedCutoff3 = recognizedSong7.distanceError;
                if (fixedCutoff3 < 0) {
                    fixedCutoff3 = Long.MAX_VALUE;
                }
                long songCutoff3 = recognizedSong8.distanceError;
                if (songCutoff3 < 0) {
                    songCutoff3 = Long.MAX_VALUE;
                }
                return Long.compare(fixedCutoff3, songCutoff3);
            // Earliest time first.
            case 17:
                PendingQueue pendingQueue = (PendingQueue) l;
                PendingQueue pendingQueue2 = (PendingQueue) r;
                return Long.compare(pendingQueue.time, pendingQueue2.time);
            // Names compared ignoring case, like case 5.
            case 18:
                File file7 = (File) l;
                File file8 = (File) r;
                return file7.getName().compareToIgnoreCase(file8.getName());
            // Voice names compared case-sensitively.
            case 19:
                Voice voice = (Voice) l;
                Voice voice2 = (Voice) r;
                return voice.getName().compareTo(voice2.getName());
            // Largest cn0 first.
            case 20:
                Candidate candidate = (Candidate) l;
                Candidate candidate2 = (Candidate) r;
                return Float.compare(candidate2.cn0, candidate.cn0);
            // Any kind not listed lands here and sorts the highest window layer first.
            default:
                AccessibilityWindowInfo windowInfo = (AccessibilityWindowInfo) l;
                AccessibilityWindowInfo windowInfo2 = (AccessibilityWindowInfo) r;
                return Integer.compare(windowInfo2.getLayer(), windowInfo.getLayer());
        }
    }
}
