package app.sysinfo;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import app.action.ActionDispatcher;
import app.action.ConfigParser;
import app.net.ApiClient;
import cn.elrerex.launcher.system.KeyMapService;

/**
 * kind 0: fetches the help document and keeps it when it is newer than {@code value};
 * 1: sends one more volume key ({@code value} is the key code);
 * 2: the next forced-play attempt ({@code value} is the attempt just made).
 */
public final class HelpUpdateTask implements Runnable {
    public final int kind;
    public final int value;
    public final Context context;

    /**
     * Argument order is (version, context), and the task is always kind 0.
     */
    public HelpUpdateTask(int version, Context context) {
        this(context, version, 0);
    }

    public HelpUpdateTask(Context context, int value, int kind) {
        this.context = context;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                try {
                    String text = ApiClient.getJson("/help?version=" + value, null).optString("text", "");
                    if (ConfigParser.readVersion(text) <= value) return;
                    File file = SystemReport.helpFile(context);
                    // The document is written to a side file and then renamed, so getHelpText
                    // never parses a half-written file. The new modification time makes it parse
                    // again.
                    File part = new File(file.getPath() + ".part");
                    try (FileOutputStream out = new FileOutputStream(part)) {
                        out.write(text.getBytes(StandardCharsets.UTF_8));
                    }
                    part.renameTo(file);
                } catch (Exception ignored) {
                    // No network or no newer document: the page keeps the one it has.
                }
                return;
            }
            case 1:
                KeyMapService.passKeyThrough(value, context);
                return;
            default:
                // Any kind other than 0 or 1 lands here, with the attempt number one higher than
                // value.
                ActionDispatcher.retryMediaPlay(value + 1, context);
        }
    }
}
