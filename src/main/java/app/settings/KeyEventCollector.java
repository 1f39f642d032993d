/*
 * Collects events reported during recording into state shared with the dialog through one-element
 * arrays and a set. That state is the start time of the current burst, the representative event,
 * and the type labels seen. A new burst clears all three. Each event, kept or not, then runs
 * onDone.
 */
package app.settings;

import android.os.SystemClock;

import app.action.KeyLogHelper;
import app.action.TriggerSpec;
import app.launcher.UiUpdateTask;

import java.util.LinkedHashSet;
import java.util.function.Consumer;

/** app.settings.KeyEventCollector — 录制弹窗的收集回调:距上次超过 1500ms 就清空重来;每个事件的类型标签入 {@link #seenKeys},只保留 type 码最小的代表事件。 */
public final class KeyEventCollector implements Consumer<TriggerSpec> {
    public final long[] lastTimesMs;
    public final TriggerSpec[] lastEvents;
    public final LinkedHashSet<String> seenKeys;
    public final UiUpdateTask onDone;

    public KeyEventCollector(long[] lastTimesMs, TriggerSpec[] lastEvents, LinkedHashSet<String> seenKeys, UiUpdateTask onDone) {
        this.lastTimesMs = lastTimesMs;
        this.lastEvents = lastEvents;
        this.seenKeys = seenKeys;
        this.onDone = onDone;
    }

    @Override
    public void accept(TriggerSpec e) {
        long now = SystemClock.uptimeMillis();
        // lastTimesMs changes only here, so the 1500 ms is counted from the burst's first event.
        // Events 0, 1000 and 1600 ms after it make the third one start a new burst.
        if (now - lastTimesMs[0] > 1500) {
            lastTimesMs[0] = now;
            lastEvents[0] = null;
            seenKeys.clear();
        }
        // The LinkedHashSet keeps each label once, in arrival order.
        seenKeys.add(KeyLogHelper.tagLabel(e.type));
        TriggerSpec prev = lastEvents[0];
        // 取 type 码最小的为代表;同码时带 |KEYCODE_ 的 log 事件胜过不带的,其余同码取首个
        if (prev == null || e.typeCode() < prev.typeCode()
            || (e.typeCode() == prev.typeCode()
                && "log".equals(e.type) && e.name.contains("|KEYCODE_")
                && !("log".equals(prev.type) && prev.name.contains("|KEYCODE_")))) {
            lastEvents[0] = e;
        }
        // Runs after every event, whether or not it replaced the representative.
        onDone.run();
    }
}
