package app.launcher;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import app.action.ChoiceState;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.desktop.LayoutConfig;
import app.desktop.WidgetSpec;
import app.net.AccountStore;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.ErrorCallback;
import app.net.ResultCallback;
import app.shell.ResizeCompat;
import cn.elrerex.launcher.YecaiApp;

import org.json.JSONObject;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;

/**
 * Background jobs and their callbacks that need only a context; kind picks the job:
 * 0 sends saved crash reports, 1 turns on the compat (force-resizable) mode, 2 and 3 take the
 * automatic update check's result and error, 6 sets the clock from NTP, 7 and 8 free memory,
 * 9 and 10 report the quick-settings clean.
 */
public final class TaskHandler implements BackgroundTask, ResultCallback, ErrorCallback {
    public final int kind;
    public final Context context;

    public TaskHandler(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object run() throws Exception {
        // Any kind but 0, 1 and 6 frees memory and keeps the packages keptPackages lists.
        switch (kind) {
            case 0:
                sendCrashReports(context);
                return null;
            case 1:
                return ResizeCompat.setForceResizable(context, true);
            case 6:
                return syncClock(context);
            default:
                return LauncherUtils.freeMemoryMb(context, keptPackages(context));
        }
    }

    @Override
    public void accept(Object result) {
        // Any kind but 2 expects result to be a non-null Long holding megabytes.
        switch (kind) {
            case 2: {
                // The flag is cleared first, so a null or no-update result still ends the check.
                UpdateChecker.isChecking = false;
                ChoiceState update = (ChoiceState) result;
                // Every result, null included, is recorded before any filtering below.
                UpdateChecker.recordCheck(context, update);
                if (update == null || !update.hasUpdate()) return;
                // In the test below, && binds before ||: a snooze holds only for its own version
                // code and only until snoozeUntil, while a skip has no end.
                SharedPreferences prefs = UpdateChecker.prefs(context);
                // Without automatic prompts, or with this version skipped or snoozed, only a
                // forced update is shown.
                if (!update.isForced() && (!prefs.getBoolean("upd.auto", true)
                        || prefs.getLong("upd.skipCode", 0L) == update.versionCode
                        || prefs.getLong("upd.snoozeCode", 0L) == update.versionCode
                        && System.currentTimeMillis() < prefs.getLong("upd.snoozeUntil", 0L))) {
                    return;
                }
                // When activityRef gives no activity, the update waits in deferredUpdate.
                Activity activity = UpdateChecker.activityRef.get();
                if (activity != null) {
                    UpdateChecker.showUpdateDialog(activity, update);
                } else {
                    UpdateChecker.deferredUpdate = update;
                }
                return;
            }
            default: {
                long freed = (Long) result;
                // Zero or less reads as nothing to clean.
                Toast.makeText(context, freed > 0L ? "释放了 " + freed + " MB" : "没有可清理的后台", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onError(String message, Exception e) {
        switch (kind) {
            case 3:
                // Kept for the about page; the periodic check tries again in half an hour.
                UpdateChecker.isChecking = false;
                UpdateChecker.prefs(context).edit().putString("upd.lastErr", message).apply();
                return;
            default:
                Toast.makeText(context, "清理失败：" + message, Toast.LENGTH_SHORT).show();
        }
    }

    /** The app itself, its dock and window apps and the music app keep running. */
    static HashSet keptPackages(Context context) {
        // Holds package names; a duplicate collapses into one entry.
        HashSet keep = new HashSet();
        keep.add(context.getPackageName());
        // Reads the recipe through YecaiApp.instance.ruleEngine, so both must be set when this
        // runs.
        LayoutConfig config = YecaiApp.instance.ruleEngine.getRecipe();
        keep.addAll(config.visibleDockApps());
        // Empty slots are null, and only package slots add a name.
        for (WidgetSpec spec : config.slots) {
            if (spec != null && spec.isPackage()) keep.add(spec.pkg);
        }
        // A null or empty music app adds nothing.
        if (config.musicApp != null && !config.musicApp.isEmpty()) keep.add(config.musicApp);
        return keep;
    }

    /**
     * Asks the NTP servers in turn and sets the system clock; the text says by how much it was
     * off. Setting the clock needs the platform signature, else SecurityException.
     */
    static String syncClock(Context context) throws Exception {
        Exception last = null;
        for (String server : MapLaunchHelper.ntpServers) {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Each server gets 3 s. A timeout throws, and the loop moves on to the next
                // server.
                socket.setSoTimeout(3000);
                // 48 bytes is the basic NTP packet; the same buffer then takes the reply.
                byte[] buf = new byte[48];
                // LI 0, version 3, mode 3 (client).
                buf[0] = 0x1B;
                InetAddress address = InetAddress.getByName(server);
                long sentAt = System.currentTimeMillis();
                // Port 123 is the NTP port.
                socket.send(new DatagramPacket(buf, buf.length, address, 123));
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                socket.receive(reply);
                long receivedAt = System.currentTimeMillis();
                // The reply's transmit timestamp starts at byte 40.
                long serverTime = MapLaunchHelper.readNtpTime(buf, 40);
                // A zero time counts as no answer, so the next server is tried.
                if (serverTime == 0) continue;
                // The server time is taken at the middle of the round trip.
                long offset = serverTime + (receivedAt - sentAt) / 2 - receivedAt;
                // The offset is added to the current time, so time spent since the receive is
                // kept.
                context.getSystemService(AlarmManager.class).setTime(System.currentTimeMillis() + offset);
                // Rounded to whole seconds: 4000 ms gives 4, −1499 ms gives −1.
                return "已校时（" + server + "，差了 " + Math.round(offset / 1000.0) + " 秒）";
            } catch (SecurityException e) {
                throw e;
            } catch (Exception e) {
                last = e;
            }
        }
        // last is null only when there are no servers or every reply carried a zero time.
        throw last != null ? last : new Exception("时间服务器都没回");
    }

    /** Kind 0: sends each saved report as feedback and deletes it once the server took it. */
    static void sendCrashReports(Context context) throws Exception {
        File[] files = App.crashDir(context).listFiles();
        // listFiles gives null when the directory is missing or cannot be read.
        if (files == null) return;
        for (File file : files) {
            JSONObject body = new JSONObject();
            body.put("text", "崩溃报告");
            body.put("contact", "");
            body.put("diag", LyricCache.readText(file));
            body.put("flavor", "qcom");
            body.put("version_name", "2.1.7");
            body.put("version_code", 130);
            body.put("device_model", AccountStore.getDeviceModel());
            body.put("android", Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）");
            // A throwing request ends the job before the delete, so this file and the ones after
            // it stay for the next run.
            ApiClient.request("POST", "/feedback", body, null);
            file.delete();
        }
    }
}
