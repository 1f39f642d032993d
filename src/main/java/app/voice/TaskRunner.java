/*
 * Runs one of several jobs chosen by kind, on a target object cast to the type that kind expects.
 * Most kinds call one refresh or release method on a view or helper. Kind 1 drives a
 * VoiceController retry, 9 repeats app scans until no rescan is pending, 10 reads the
 * SurfaceFlinger dump and reports the known packages that own a SurfaceView layer, and 12 polls a
 * minimap adaptation. Any other kind snapshots the task stack for a card engine. Kind 10 and the
 * default post their results to other handlers rather than returning them.
 */
package app.voice;

import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.action.StallWatchdog;
import app.dalrovo.OrientationHelper;
import app.engine.CardEngine;
import app.engine.FloatMapCardView;
import app.engine.FloatMapScanner;
import app.engine.FloatWindowManager;
import app.engine.MinimapTaskAdapter;
import app.engine.ProcessKiller;
import app.engine.TapExcludeTracker;
import app.engine.TaskStackSnapshot;
import app.launcher.AppUtils;
import app.launcher.LyricCache;
import app.launcher.ScheduledTask;
import app.widget.DestinationCard;
import app.widget.LyricCardView;
import app.widget.OfflineCard;
import app.widget.QuickSettingsPanel;
import app.widget.TripDistanceView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TaskRunner implements Runnable {
    /**
     * Selects the branch of run(). Each value expects a particular target type, and a mismatch
     * throws ClassCastException at the cast.
     */
    public final int kind;
    public final Object target;

    public TaskRunner(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ToneGenerator generator = (ToneGenerator) target;
                // Any failure from release is swallowed, so a generator that is already released
                // or broken cannot abort the calling thread.
                try {
                    generator.release();
                } catch (Throwable unused) {
                }
                break;
            }
            case 1:
                LyricCache cache = (LyricCache) target;
                // Branches on the controller's state: 2 reports silence, 1 stops listening and
                // schedules a retry, and any other state does nothing.
                if (((VoiceController) cache.state).state == 2) {
                    ((VoiceController) cache.state).onSilenceDetected(2);
                } else if (((VoiceController) cache.state).state == 1) {
                    ((VoiceController) cache.state).stopListening();
                    VoiceController controller = (VoiceController) cache.state;
                    controller.getClass();
                    // Sets a deadline 5 seconds ahead on the monotonic clock; for example,
                    // elapsedRealtime 100000 gives retryAfter 105000.
                    controller.retryAfter = SystemClock.elapsedRealtime() + 5000L;
                    Handler mainHandler = controller.mainHandler;
                    VoiceTask task = controller.retryTask;
                    // Removing first keeps a single pending copy of the retry. It is posted 50 ms
                    // after the deadline, so when it runs elapsedRealtime has already passed
                    // retryAfter.
                    mainHandler.removeCallbacks(task);
                    mainHandler.postDelayed(task, 5050L);
                }
                break;
            case 2:
                ((DestinationCard) target).rebuild();
                break;
            case 3:
                ((LyricCardView) target).refreshLyrics();
                break;
            case 4:
                ((OfflineCard) target).refreshStyle();
                break;
            case 5:
                ((QuickSettingsPanel) target).refreshStates();
                break;
            case 6:
                ((TripDistanceView) target).refreshTheme();
                break;
            case 7:
                ((OrientationHelper) target).removeOverlay();
                break;
            case 8:
                ((FloatMapCardView) target).refreshState();
                break;
            case 9:
                FloatMapScanner scanner = (FloatMapScanner) target;
                scanner.getClass();
                // Each pass scans once and then checks for a pending rescan request under the
                // scanner's lock.
                while (true) {
                    try {
                        scanner.scanInstalledApps();
                    } catch (Throwable th) {
                        // Failures are only logged, so the loop still reaches the flag check below
                        // and scanning is cleared.
                        AppUtils.logWarning("scan: ", th, "YecaiFloatScan");
                    }
                    synchronized (scanner) {
                        // A request set while the scan ran causes exactly one more pass. Only when
                        // none is pending does scanning become false and run return.
                        if (!scanner.rescanRequested) {
                            scanner.scanning = false;
                            return;
                        } else {
                            scanner.rescanRequested = false;
                        }
                    }
                }
            case 10: {
                Object obj;
                // Before the possibly slow dumpsys call, writes a busy marker with a fixed label
                // and the wall-clock time. commit saves it synchronously, so the marker is stored
                // before the call starts; it is removed after the call.
                SharedPreferences prefs = StallWatchdog.prefs;
                if (prefs != null) {
                    prefs.edit().putString("busy", "\u8bfb\u7cfb\u7edf\u56fe\u5c42\u8868").putLong("busyAt", System.currentTimeMillis()).commit();
                }
                // Starts false and becomes true only when the dump lacks layer output but reports
                // a permission denial.
                FloatWindowManager.enabled = false;
                String str = null;
                Process process = null;
                Thread watcher = null;
                try {
                    // Runs dumpsys SurfaceFlinger with stderr merged into stdout, so an error
                    // message such as a permission denial is read through the same stream.
                    Process p = new ProcessBuilder(new String[]{"/system/bin/dumpsys", "SurfaceFlinger"}).redirectErrorStream(true).start();
                    process = p;
                    // A watcher thread is started alongside the process and interrupted in finally
                    // once reading ends.
                    watcher = new Thread(new ProcessKiller(p, 0), "yecai-leak-dog");
                    watcher.start();
                    // Reads 16 KiB at a time into a buffer pre-sized to 256 KiB.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(262144);
                    byte[] buf = new byte[16384];
                    InputStream is = p.getInputStream();
                    try {
                        // Read until end of stream or until 4 MiB have been collected.
                        while (true) {
                            int n = is.read(buf);
                            if (n <= 0) {
                                break;
                            }
                            baos.write(buf, 0, n);
                            // Caps the capture. The check follows each write, so the total can
                            // exceed 4 MiB by at most one 16 KiB read.
                            if (baos.size() >= 4194304) {
                                break;
                            }
                        }
                    } catch (Throwable th2) {
                        // On a read failure the stream is closed, any close failure is attached as
                        // suppressed, and the error is rethrown to the outer catch, which only
                        // logs it.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Throwable th4) {
                                th2.addSuppressed(th4);
                            }
                        }
                        throw th2;
                    }
                    is.close();
                    String raw = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                    // Only output containing Output Layer is kept for parsing; otherwise str stays
                    // null.
                    if (!raw.contains("Output Layer")) {
                        FloatWindowManager.enabled = raw.contains("Permission Denial");
                    } else {
                        str = raw;
                    }
                } catch (Throwable th5) {
                    Log.w("YecaiLeak", "dumpsys SurfaceFlinger: " + th5);
                } finally {
                    // Runs on success and failure alike, so the watcher is interrupted and the
                    // process destroyed either way.
                    if (watcher != null) {
                        watcher.interrupt();
                    }
                    if (process != null) {
                        process.destroy();
                    }
                }
                SharedPreferences prefsAfter = StallWatchdog.prefs;
                if (prefsAfter != null) {
                    // apply writes asynchronously. The marker is cleared whether or not the dump
                    // succeeded.
                    prefsAfter.edit().remove("busy").remove("busyAt").apply();
                }
                final HashMap packages = (HashMap) target;
                if (str != null) {
                    // Collect known packages that own a SurfaceView background layer on display 0.
                    Collection keys = packages.keySet();
                    // LinkedHashSet drops duplicate packages and keeps the order in which they
                    // were first seen.
                    Set hashSet = new LinkedHashSet();
                    boolean inDisplayZero = false;
                    for (String line : str.split("\n")) {
                        // Each Display header starts a new section, and only the section whose
                        // header begins with Display 0 (physical is scanned.
                        if (line.startsWith("Display ")) {
                            inDisplayZero = line.startsWith("Display 0 (physical");
                        } else if (inDisplayZero && line.contains("Output Layer")) {
                            int start = line.indexOf("Background for SurfaceView[");
                            if (start >= 0) {
                                // 27 is the length of Background for SurfaceView[, so start now
                                // points at the first character of the name.
                                start += 27;
                                // 47 is the char code of '/' and 93 is ']'.
                                int slash = line.indexOf(47, start);
                                int br = line.indexOf(93, start);
                                int end = slash;
                                // The name ends at the slash if one comes before the closing
                                // bracket, otherwise at the bracket. For example, Background for
                                // SurfaceView[a.b/a.b.Main]#0 and Background for
                                // SurfaceView[a.b]#0 both give a.b. If neither character is found,
                                // end is -1 and the line is skipped.
                                if (end < 0 || br >= 0 && end >= br) {
                                    end = br;
                                }
                                if (end > start) {
                                    String pkg = line.substring(start, end);
                                    // Only packages already present as keys in the target map are
                                    // reported.
                                    if (keys.contains(pkg)) {
                                        hashSet.add(pkg);
                                    }
                                }
                            }
                        }
                    }
                    obj = hashSet;
                } else {
                    obj = null;
                }
                final Set set = (Set) obj;
                // Hands the result to the float window main handler together with the map. set is
                // null when the dump failed or lacked layer output, and empty when the dump was
                // read but no known package matched.
                FloatWindowManager.mainHandler.post(new DispatchTask(5, set, packages));
                break;
            }
            case 11:
                ((TapExcludeTracker) target).refresh();
                break;
            case 12: {
                MinimapTaskAdapter adapter = (MinimapTaskAdapter) target;
                if (adapter.adapting) {
                    // Expired once uptimeMillis reaches lockedUntil. For example, lockedUntil
                    // 10000 with now at 9600 gives false, so another check is posted.
                    boolean expired = SystemClock.uptimeMillis() >= adapter.lockedUntil;
                    adapter.applyAdaptation(expired);
                    if (adapter.adapting && !expired) {
                        // Polls every 500 ms until adaptation stops or the lock expires.
                        adapter.handler.postDelayed(adapter.restoreRunnable, 500L);
                        break;
                    }
                }
                break;
            }
            default: {
                // Handles any kind other than 0 to 12. The target is a ScheduledTask whose own
                // target is a CardEngine; a task-stack snapshot is taken on this thread and posted
                // with the task to the engine's handler.
                ScheduledTask task = (ScheduledTask) target;
                CardEngine engine = (CardEngine) task.target;
                TaskStackSnapshot snapshot = TaskStackSnapshot.snapshot(engine.appContext);
                engine.handler.post(new DispatchTask(8, task, snapshot));
                break;
            }
        }
    }
}
