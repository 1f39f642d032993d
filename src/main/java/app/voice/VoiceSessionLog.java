/*
 * Keeps a short text log of voice interactions. beginUtterance opens a line stamped with the time
 * and a label for the trigger kind. appendStep adds replies, and finishUtterance closes the line
 * and moves it into history. buildSummary joins the counters, the finished lines and any open
 * line. Every method is synchronized on the instance.
 */
package app.voice;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class VoiceSessionLog {

    public final ArrayDeque<String> history = new ArrayDeque<>();
    public StringBuilder current;
    public int wakeCount;
    public int nonWakeCount;

    public synchronized String buildSummary() {
        ArrayList<String> lines = new ArrayList<>(history);
        // An open utterance appears in the summary with an in-progress marker but is not moved
        // into history.
        if (current != null) lines.add(current + " → （还在进行）");
        String head = "这次开机唤醒词认出 " + wakeCount + " 次"
                + (nonWakeCount > 0 ? "（另有 " + nonWakeCount + " 次认出的不是唤醒词）" : "");
        if (lines.isEmpty()) return head + "；还没用过语音";
        return head + "；最近：" + String.join("；", lines);
    }

    public synchronized void finishUtterance(String reply) {
        if (current == null) return;
        current.append(" → ").append(reply);
        // Only the six newest finished lines are kept; older ones drop from the front.
        history.addLast(current.toString());
        while (history.size() > 6) history.removeFirst();
        current = null;
    }

    public synchronized void recordEvent(long eventTimeMillis, String triggerKind, String reply) {
        beginUtterance(triggerKind, eventTimeMillis);
        finishUtterance(reply);
    }

    public synchronized void beginUtterance(String triggerKind, long eventTimeMillis) {
        // An open utterance is closed with an interruption reply before the new one starts, so it
        // still reaches history.
        if (current != null) finishUtterance("被下一句打断");
        StringBuilder line = new StringBuilder(
                new SimpleDateFormat("HH:mm:ss", Locale.CHINA)
                        .format(new Date(eventTimeMillis))).append(' ');
        String label;
        // triggerKind must not be null, because a switch on a null String throws
        // NullPointerException. Unknown kinds get a generic label that includes the raw kind.
        switch (triggerKind) {
            case "wake":     label = "唤醒"; break;
            case "debug":    label = "调试"; break;
            case "settings": label = "设置页「试一下」"; break;
            case "dock":     label = "点 Dock 语音键"; break;
            case "followup": label = "连续对话"; break;
            case "task":     label = "自动化"; break;
            default:         label = "点语音（" + triggerKind + "）"; break;
        }
        current = line.append(label);
    }

    public synchronized void appendStep(String reply) {
        if (current != null) current.append(" → ").append(reply);
    }
}
