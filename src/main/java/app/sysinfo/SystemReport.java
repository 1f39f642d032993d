package app.sysinfo;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.action.ConfigParser;

public abstract class SystemReport {
    public static ConfigParser helpCache;
    public static long helpStamp = -1L;

    /** Where HelpUpdateTask keeps the newest help document. */
    public static File helpFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "help.txt");
    }

    /** The help document, parsed once per file change; an empty document before the first download. */
    public static synchronized ConfigParser getHelpText(Context context) {
        File file = helpFile(context);
        long stamp = file.isFile() ? file.lastModified() : 0L;
        if (helpCache == null || stamp != helpStamp) {
            String text = "";
            try {
                if (stamp != 0L) text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
            helpCache = ConfigParser.parseConfig(text);
            helpStamp = stamp;
        }
        return helpCache;
    }

    /** Rotation compensation was switched on under this very build. */
    public static boolean isRotationFixEnabled(Context context) {
        return Build.FINGERPRINT.equals(context.getApplicationContext()
                .getSharedPreferences("window_rotfix", 0).getString("on_fp", null));
    }

    /** Rotation compensation was tried under this build and did not help. */
    public static boolean isRotationFixBlocked(Context context) {
        return Build.FINGERPRINT.equals(context.getApplicationContext()
                .getSharedPreferences("window_rotfix", 0).getString("no_fp", null));
    }
}
