/*
 * Finds hardware key triggers from three sources besides ordinary key events: media-session keys,
 * broadcasts, and system log lines. It either reports them to a recording screen or runs the key
 * bindings that match them. setLogListener starts or stops recording, resets the shared log
 * buffers and calls refreshSources, which brings the media listener, broadcast receiver and log
 * thread in line with the enabled bindings in config. Log lines go through parseLogLine, which
 * pulls out a key code and calls reportFinding while recording, or dispatchLogEvent otherwise.
 * appendLog and parseLogLine both lock on logQueue to guard the log buffers and flood counters.
 */
package app.action;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.KeyMapService;

import app.dalrovo.StringConcatUtil;
import app.desktop.KeyBinding;
import app.desktop.LayoutConfig;
import app.launcher.AppUtils;
import app.launcher.DispatchTask;
import app.launcher.LyricCache;
import app.launcher.MultiCallback;
import app.launcher.TaskRunner;
import app.settings.IntSumFunction;
import app.net.KeyRecordHook;
import app.shell.ProcessInputStream;
import app.shell.ResizeCompat;

import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 录键与按键来源监听。
 *
 * 普通按键之外还有三路来源：
 *   · media — 通过反射调 MediaSessionManager.setOnMediaKeyListener 收媒体键。
 *   · bc   — 按配置里要用的 action 动态注册 receiver；另可用 dumpsys 读广播历史。
 *   · log  — 逐行解析系统日志，从里面认出键码。
 * 这三路都只在系统 UID 下开。
 */
public abstract class KeyLogHelper {

  /**
   * Source tag kept in KeyBinding.src and TriggerSpec for media-session keys; tagLabel,
   * describeKeyItem and refreshSources compare against it with equals.
   */
  static final String SRC_MEDIA = "media";

  /**
   * Source tag for broadcast triggers; for these bindings sig starts with the action name, and
   * refreshSources drops anything after the first newline.
   */
  static final String SRC_BC = "bc";

  /**
   * Source tag for log triggers, whose sig is "tag|keycode" as built in parseLogLine.
   */
  static final String SRC_LOG = "log";

  /**
   * Set by setLogListener; refreshSources does nothing while it is null, and dispatchMediaKey and
   * receiver registration read it.
   */
  public static Context appContext;

  /**
   * Non-null only while the recording screen is open; volatile because the log and scan threads
   * read it too.
   */
  public static volatile MultiCallback logListener;

  /** 按键日志流和状态监听已经挂上（每个进程一次）。 */
  public static boolean logStarted;

  /** 媒体键按下后等长按的任务；抬起或再按时撤掉。 */
  public static Runnable dumpCache;

  /** 这次按下已经有接收方认领了。 */
  public static boolean receiverActive;

  /**
   * Listens for exactly the actions in registeredActions; refreshSources replaces it whole rather
   * than editing its filter.
   */
  public static TriggerReceiver keyReceiver;

  /**
   * The proxy given to setOnMediaKeyListener; refreshSources reads its nullness as "media listener
   * installed".
   */
  public static Object mediaKeyListener;

  /**
   * refreshSources compares this with the actions it needs now and re-registers only when the two
   * sets differ.
   */
  public static HashSet<String> registeredActions = new HashSet<>();
  /** 当前键位配置，没有时不派发映射。 */
  public static LayoutConfig config;
  // ===== logcat 流 =====

  public static Thread keyLogThread;

  /** 系统日志流的输入，停流时关掉。 */
  public static volatile ProcessInputStream keyLogWriter;

  // ===== 广播扫描线程 =====

  public static Thread bcScanThread;

  /** 记一笔认到的键；录键界面开着才投递到主线程。 */
  public static void reportFinding(TriggerSpec f) {
    // The "认到 " prefix makes appendLog put this line in the capped logQueue rather than the
    // 30-line pendingLogs.
    appendLog("认到 " + tagLabel(f.type) + "：" + f.detail + (f.summary.isEmpty() ? "" : "（" + f.summary + "）"));
    MultiCallback l = logListener;
    // Only when a listener is set does the finding go to the main thread, wrapped in TaskRunner
    // with code 24.
    if (l != null) mainHandler.post(new TaskRunner(f, 24));
  }

  /** 录键时临时打开了按键映射服务，结束时要按配置恢复。 */
  public static boolean mapServiceOpened;

  /**
   * Internal sources show their sigLabel, or the source name when it is empty; other bindings show
   * the key-code label, with a media-key suffix for media bindings.
   */
  public static String describeKeyItem(KeyBinding k) {
    if (k.isInternalSource()) return k.sigLabel.isEmpty() ? tagLabel(k.src) : k.sigLabel;

    String base = KeyMapService.keyCodeLabel(k.keyCode);
    return SRC_MEDIA.equals(k.src) ? StringConcatUtil.concat(base, "（媒体键）") : base;
  }

  /**
   * Returns a canonical code string or null. For example, "keycode_home" gives "KEYCODE_HOME",
   * "0x1A" gives "26", "42" stays "42", and "abc" or a bare "0x" gives null.
   */
  public static String normalizeKeyCode(String raw) {
    if (raw.regionMatches(true, 0, "KEYCODE_", 0, 8)) return raw.toUpperCase(Locale.US);

    try {
      if (raw.regionMatches(true, 0, "0x", 0, 2)) return String.valueOf(Long.parseLong(raw.substring(2), 16));

      // This only checks that the text parses; the raw text is returned unchanged, so "-5" comes
      // back as "-5" and callers must reject negatives.
      Long.parseLong(raw);
      return raw;
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Most lines logQueue keeps; the oldest is dropped first.
   */
  private static final int LOG_CAP = 120;

  /**
   * Ring buffer for high-volume lines (log, new-broadcast and finding prefixes); it also serves as
   * the lock for the log buffers and tagFloodCounts.
   */
  public static final ArrayDeque<String> logQueue = new ArrayDeque<>();

  /**
   * Holds all other lines, up to 30; anything past that is dropped.
   */
  public static final ArrayList<String> pendingLogs = new ArrayList<>();

  public static void appendLog(final String line) {
    // With no listener only "录键" lines get through, so the end-of-recording line that
    // setLogListener writes after clearing logListener is still kept.
    if (logListener == null && !line.startsWith("录键")) return;

    // %tT formats the millis as local HH:MM:SS, so a line becomes e.g. "14:03:09 日志 …".
    final String stamped = String.format(Locale.US, "%tT ", System.currentTimeMillis()) + line;
    synchronized (logQueue) {
      if (line.startsWith("日志 ") || line.startsWith("新广播 ") || line.startsWith("认到 ")) {
        logQueue.addLast(stamped);
        while (logQueue.size() > LOG_CAP) logQueue.removeFirst();

      } else if (pendingLogs.size() < 30) pendingLogs.add(stamped);

    }
  }

  /**
   * Dotted names with at least three parts, the first starting lowercase; "com.example.app"
   * matches, "a.b" does not.
   */
  public static final Pattern packagePattern = Pattern.compile("\\b[a-z][a-z0-9_]*(?:\\.[A-Za-z0-9_]+){2,}\\b");

  /**
   * Case-insensitive hints that mark a dotted name as key-related, so sanitize keeps it instead of
   * masking it.
   */
  public static final Pattern keyHintPattern = Pattern.compile(
      "(?i)key|btn|button|swc|steer|wheel|mcu|media|knob|remote|cmd|command|panel|ctrl|control|hardkey");

  /**
   * Last dispatch time per "src|sig" key, for the 400 ms debounce; entries are only added or
   * updated here.
   */
  public static final HashMap<String, Long> lastLogTimes = new HashMap<>();

  public static final LyricCache keyStats = new LyricCache();

  public static int lastKeyCode = -1;

  public static final ArrayList<KeyBinding> sessionLog = new ArrayList<>();

  public static final ArrayList<KeyBinding> keyHistory = new ArrayList<>();

  /**
   * Length of the last dumpsys output read by readBroadcastRecords; volatile so other threads see
   * the latest value.
   */
  public static volatile int dumpLength;

  public static final String[] ignoredActionPrefixes = {
      "android.intent.action.TIME",
      "android.intent.action.BATTERY",            // 电量
      "android.location.",                        // 定位
      "android.net.",                             // 网络状态
      "android.intent.action.SCREEN_",            // 亮灭屏
      "android.intent.action.CLOSE_SYSTEM_DIALOGS",
      "android.intent.action.USER_",
      "android.intent.action.PACKAGE_",
      "android.intent.action.CONFIGURATION_CHANGED",
      "android.intent.action.SIG_STR",            // 蜂窝信号
      "android.intent.action.ACTION_POWER",       // 电源插拔
      "android.intent.action.DROPBOX",
      "android.media.VOLUME_CHANGED_ACTION",      // 音量变
      "android.media.STREAM_",
      "android.media.MASTER_",
      "android.media.RINGER_MODE",
      "android.media.AUDIO_BECOMING_NOISY",
      "android.bluetooth.adapter.action.STATE",
      "android.hardware.usb.",
      "AUTONAVI_STANDARD_BROADCAST",
      "com.android.server.action.NETWORK_STATS",
      "android.os.action.POWER_SAVE",             // 省电模式
      "android.os.action.DEVICE_IDLE",
      "android.intent.action.PROXY_CHANGE",
      "android.app.action.NEXT_ALARM",
      "android.app.action.INTERRUPTION",
      "android.intent.action.ANY_DATA_STATE",  // 数据状态
      "android.intent.action.SERVICE_STATE",   // 蜂窝服务变
      "android.intent.action.DOWNLOAD_",       // 下载状态
      "android.intent.action.MEDIA_SCANNER",   // 媒体库扫描
      "android.intent.action.MEDIA_MOUNTED",   // 挂载
      "permission.intent.action.PERMISSION_EVENT",  // 权限事件
      "android.bluetooth.",                    // 蓝牙
      "TrafficLightMode",
      "notify_mcu_syn_time",                   // mcu 时间同步
      // 推送 SDK
      "cn.jpush.", "com.igexin.", "com.getui.", "com.tencent.android.tpush.", "com.xiaomi.push.",
      "com.huawei.push.", "com.umeng.", "com.vivo.push.", "com.meizu.cloud.pushsdk.",

  };

  /**
   * Group 1 is the hex record id; group 2 is the action, read up to a space or '}'. "u-?\d+" also
   * accepts a negative user id.
   */
  public static final Pattern broadcastRecordPattern = Pattern.compile("BroadcastRecord\\{([0-9a-f]+) u-?\\d+ ([^ }]+)");

  /**
   * Captures the whole body between "Bundle[{" and "}]" on an extras line.
   */
  public static final Pattern extrasPattern = Pattern.compile("^\\s*extras: Bundle\\[\\{(.*)\\}\\]\\s*$");

  /**
   * Matches a key name at the start or after ", " and followed by '='; the match start sits on the
   * ", ".
   */
  public static final Pattern extraKeyPattern = Pattern.compile("(?:^|, )([A-Za-z0-9_.$:\\-]+)=");

  /**
   * Returns one NamedValues per record, with title set to the record id, summary to the action and
   * values to its first extras map; returns null when dumpsys fails or reports Permission Denial.
   */
  public static ArrayList<NamedValues> readBroadcastRecords() {
    // 先带 -s 跑；输出里没有 BroadcastRecord 记录就去掉 -s 重跑。
    String s = runCommand("/system/bin/dumpsys", "activity", "broadcasts", "history", "-s");

    if (s == null) return null;

    if (!s.contains("BroadcastRecord{")) {
      s = runCommand("/system/bin/dumpsys", "activity", "broadcasts", "history");

      if (s == null) return null;

    }
    // Set only when output was read, so a null return leaves the previous length.
    dumpLength = s.length();
    ArrayList<NamedValues> out = new ArrayList<>();
    NamedValues cur = null;

    for (String line : s.split("\n")) {
      Matcher m = broadcastRecordPattern.matcher(line);

      if (m.find()) {
        cur = new NamedValues();
        cur.title = m.group(1);
        cur.summary = m.group(2);
        out.add(cur);

        continue;
      }
      // Lines before the first record header belong to no record and are skipped.
      if (cur == null) continue;

      // 每条记录只取第一个 extras 行
      m = extrasPattern.matcher(line);

      if (!m.find()) continue;

      LinkedHashMap<String, String> values = cur.values;

      // A non-empty map means this record already took its extras line, so later ones are ignored.
      if (!values.isEmpty()) continue;

      final String body = m.group(1);
      Matcher km = extraKeyPattern.matcher(body);
      ArrayList<int[]> spans = new ArrayList<>();
      ArrayList<String> keys = new ArrayList<>();
      while (km.find()) {
        spans.add(new int[] {
            km.start(), km.end()
          });

        keys.add(km.group(1));
      }
      for (int i = 0; i < spans.size(); i++) {
        // Each value runs from the end of its "key=" to the start of the next key match. For
        // example, "a=1, b=x, y" gives a="1" and b="x, y", because ", y" has no '=' after it.
        int end = i + 1 < spans.size() ? spans.get(i + 1)[0] : body.length();
        values.put(keys.get(i), body.substring(spans.get(i)[1], end));
      }
    }

    return out;
  }

  /** 录键时能用的额外来源名，列进开始那条日志。 */
  public static ArrayList<String> buildModeLabels() {
    // Media and broadcast labels are listed only under the system UID; the log label follows the
    // same rule.
    ArrayList<String> out = new ArrayList<>();

    if (MapLaunchHelper.isSystemUid()) {
      out.add("媒体键");
      out.add("车机广播");

    }
    Context ctx = ResizeCompat.appContext;

    if (MapLaunchHelper.isSystemUid()) out.add("系统日志");

    return out;
  }

  /**
   * Drops repeats of the same source and trigger within 400 ms by uptimeMillis. Only events that
   * pass record their time, so events at 1000, 1300 and 1450 ms give 1000 (passes), 1300 (dropped)
   * and 1450 (passes, 450 ms after 1000).
   */
  public static void dispatchLogEvent(String src, String sig) {
    // 400ms 内同一来源、同一触发只放一次。
    final long now = android.os.SystemClock.uptimeMillis();
    final String key = src + '|' + sig;
    synchronized (lastLogTimes) {
      Long t = lastLogTimes.get(key);
      if (t != null && now - t < 400) return;

      lastLogTimes.put(key, now);
    }
    // The debounce time is already recorded even when no config is loaded.
    LayoutConfig c = config;
    if (c == null) return;

    ArrayList<KeyBinding> tasks = new ArrayList<>();
    // Only enabled bindings whose src and sig both match exactly are chosen.
    for (KeyBinding k : c.keyMaps) if (k.enabled && src.equals(k.src) && sig.equals(k.sig)) tasks.add(k);

    if (tasks.isEmpty()) return;

    KeyLogHelper.tagLabel(src);

    tasks.size();
    // The matches run later on the main thread through DeferredTask.
    mainHandler.post(new DeferredTask(0, tasks));
  }

  /**
   * Matches the brief logcat form "D/Tag   : message"; the lazy tag stops at the first colon, and
   * trailing spaces are trimmed by the caller.
   */
  public static final Pattern logcatLinePattern = Pattern.compile("^[VDIWEFS]/([^:]*?)\\s*: (.*)$");

  /**
   * Lines describing key release or repeat (repeatcount 1–9) are not treated as key hits, so one
   * press gives one hit.
   */
  public static final Pattern releasePattern = Pattern.compile(
      "(?i)action_up|\\baction\\s*[=:]\\s*(?:1|up)\\b|\\bdown\\s*[=:]\\s*false|isdown\\s*[=:]\\s*false|\\bkey ?up\\b|\\breleased?\\b|repeatcount\\s*[=:]\\s*[1-9]");

  /**
   * Group 1 is the field name, group 2 the value, and group 3 a '|' right after the value, which
   * makes the caller skip that match.
   */
  public static final Pattern keyCodePattern = Pattern.compile(
      "(?i)(key_?code|event code|deal_?mcu_?key|mcu_?key|key_?value|key_?id|\\bkey)\\s*[:=]\\s*(KEYCODE_[A-Za-z0-9_]+|0x[0-9A-Fa-f]+|-?\\d+)(\\|)?");

  public static final Pattern keyCodeNamePattern = Pattern.compile("(?i)\\b(KEYCODE_[A-Z0-9_]+)\\b");

  /**
   * Audit lines, notification dumps and "Key{" lines are never searched for key codes.
   */
  public static final Pattern noisePattern = Pattern.compile("avc: |audit\\(|StatusBarNotification|Key\\{");

  /**
   * Counts of non-hit lines per tag during a recording; cleared when recording starts.
   */
  public static final HashMap<String, Integer> tagFloodCounts = new HashMap<>();

  /**
   * Number of lines left out of the log by the three-per-tag limit.
   */
  public static int floodCount;

  public static void parseLogLine(String line) {
    Matcher m = logcatLinePattern.matcher(line);

    if (!m.find()) return;

    String tag = m.group(1).trim();
    String msg = m.group(2);
    // The app's own tags are skipped so its own log output cannot come back as a trigger.
    if (tag.startsWith("Yecai")) return;

    String hitKey = null;
    // Release and noise lines can still be logged below but never yield a key.
    if (msg != null && !msg.isEmpty() && !releasePattern.matcher(msg).find() && !noisePattern.matcher(msg).find()) {
      Matcher km = keyCodePattern.matcher(msg);

      while (km.find()) {
        if (km.group(3) != null) continue;

        String code = normalizeKeyCode(km.group(2));

        if (code == null) continue;
        if (!code.startsWith("KEYCODE_")) {
          long v = Long.parseLong(code);

          // Negative values are rejected; a field named just "key" is also rejected above 4095. So
          // "key=5000" is skipped but "keycode=5000" is kept.
          if (v < 0 || "key".equalsIgnoreCase(km.group(1)) && v > 4095) continue;

        }
        hitKey = code;

        break;
      }
      if (hitKey == null) {
        Matcher nm = keyCodeNamePattern.matcher(msg);

        // Falls back to any bare KEYCODE_ name in the message when no field match was found.
        if (nm.find()) hitKey = normalizeKeyCode(nm.group(1));

      }
    }
    if (logListener != null) {
      if (hitKey == null) {
        synchronized (logQueue) {
          // While recording, each tag with no key hit is logged at most 3 times. Further lines are
          // only counted in floodCount. This shares the logQueue lock with appendLog.
          int n = tagFloodCounts.merge(tag, 1, new IntSumFunction());

          if (n > 3) {
            floodCount++;
            return;
          }
        }
      }
      // Hit lines are always logged; the message is masked first and the key is added after an
      // arrow.
      appendLog("日志 " + tag + ": " + maskSensitive(msg) + (hitKey == null ? "" : "  → " + hitKey));
    }
    if (hitKey == null) return;

    // The trigger signature pairs tag and key, e.g. "Tag|26", which dispatchLogEvent compares with
    // KeyBinding.sig.
    String sig = tag + '|' + hitKey;
    if (logListener != null) {
      String keyName;

      if (hitKey.startsWith("KEYCODE_")) {
        int code = KeyEvent.keyCodeFromString(hitKey);
        // An unknown name gives code 0 from keyCodeFromString, so the label comes from mapKeyName
        // with the 8-character "KEYCODE_" prefix removed.
        keyName = code > 0 ? KeyMapService.keyCodeLabel(code) : KeyMapService.mapKeyName(hitKey.substring(8));
      } else keyName = "键 " + hitKey;

      String label = "系统日志 " + tag + " · " + keyName;
      String detail = AppUtils.newBuilderWith(tag, "：").append(sanitize(msg)).toString();
      reportFinding(new TriggerSpec(0, SRC_LOG, "", sig, label, detail));
    } else dispatchLogEvent(SRC_LOG, sig);

  }

  public static final Pattern timeFieldPattern = Pattern.compile(
      "(?i)time|stamp|clock|seq|serial|elapsed|uptime|date|count|nonce|uuid");

  /**
   * Masks media-metadata values, replaces non-key, non-android package names with a placeholder,
   * and cuts the result at 240 characters plus an ellipsis; null gives "".
   */
  public static String sanitize(String msg) {
    if (msg == null) return "";

    // A value runs up to ',', ';', '}' or ']', so "title=Song A, x=1" becomes "title=…, x=1".
    msg = msg.replaceAll("(?i)\\b(title|artist|album|song|singer|name|lyric)\\s*[=:]\\s*[^,;}\\]]+", "$1=…");
    Matcher m = packagePattern.matcher(msg);
    StringBuffer sb = new StringBuffer();

    while (m.find()) {
      String name = m.group();

      boolean interesting = keyHintPattern.matcher(name).find() || name.startsWith("android.");
      // quoteReplacement makes the kept name go in literally rather than being read as a
      // replacement pattern.
      m.appendReplacement(sb, interesting ? Matcher.quoteReplacement(name) : "‹包名›");
    }
    m.appendTail(sb);
    return sb.length() > 240 ? sb.substring(0, 240) + "…" : sb.toString();
  }

  public static String maskSensitive(String msg) {
    if (msg == null) return "";

    // Bracketed text, double- and single-quoted text and runs of characters outside printable
    // ASCII each collapse to an ellipsis before sanitize runs. For example, "k=3 [ab] \"x\""
    // becomes "k=3 […] \"…\"".
    return sanitize(msg.replaceAll("\\[[^\\]]*\\]", "[…]").replaceAll("\"[^\"]*\"", "\"…\"").replaceAll("'[^']*'", "'…'").replaceAll(
        "[^\\x20-\\x7E]+", "…"));
  }

  public static String tagLabel(String type) {
    // A switch on a null String throws NullPointerException, so type must not be null.
    switch (type) {
      case SRC_BC:
        return "车机广播";

      case SRC_LOG:
        return "系统日志";
      case SRC_MEDIA:
        return "媒体键";
      default:
        // 其余来源都当普通按键
        return "普通按键";
    }
  }

  /**
   * Posts to the main looper; handler is the same object under a second name.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper()), handler = mainHandler;

  public static void applyItems(int keyCode, ArrayList<KeyBinding> items) {
    boolean hasPass = false;
    // 有一项要放行就先把原键发出去，再执行动作。
    for (KeyBinding ki : items) hasPass |= ki.pass;
    if (hasPass) dispatchMediaKey(keyCode);

    KeyMapService.runActions(appContext, items);
  }

  /**
   * A non-null listener starts a recording session and null ends it; either way the sources are
   * refreshed at the end.
   */
  public static void setLogListener(SettingsActivity activity, MultiCallback listener) {
    appContext = activity.getApplicationContext();
    logListener = listener;

    if (listener != null) {
      // Buffers and flood counters reset under the same lock parseLogLine uses.
      synchronized (logQueue) {
        logQueue.clear();
        pendingLogs.clear();
        tagFloodCounts.clear();
        floodCount = 0;
      }
      logStartTime = android.os.SystemClock.uptimeMillis();
      appendLog("录键开始：" + Build.MODEL + " 安卓 " + Build.VERSION.RELEASE + "，能用：普通按键" + (KeyMapService.isConnected() ? "" : "（无障碍没开）") + "、" + String.join("、", buildModeLabels()));
      mapServiceOpened = false;

      // The mapping service is switched on only under the system UID when it is neither connected
      // nor enabled; mapServiceOpened lets the stop path restore the configured state.
      if (MapLaunchHelper.isSystemUid() && !KeyMapService.isConnected() && !KeyMapService.isServiceEnabled(appContext)) {
        if (KeyMapService.writeEnabledServices(appContext, true)) {
          mapServiceOpened = true;
          appendLog("按键映射服务：录键时临时打开");
          mainHandler.postDelayed(new DispatchTask(19), 2000L);
        }
      }
      KeyMapService.remoteHandler = new KeyRecordHook(10);
      if (MapLaunchHelper.isSystemUid()) {
        // Any earlier scan thread is interrupted before the new one starts, so only one is
        // referenced at a time.
        Thread t = bcScanThread;
        bcScanThread = null;

        if (t != null) t.interrupt();

        t = new Thread(new DispatchTask(20), "yecai-bc-scan");
        t.setDaemon(true);
        bcScanThread = t;
        t.start();
      }
    }
    else {
      // The duration is rounded to whole seconds, e.g. 12.6 s becomes 13; a zero start time means
      // no session was open, so nothing is written.
      if (logStartTime > 0) appendLog("录键结束：开了 " + Math.round((android.os.SystemClock.uptimeMillis() - logStartTime) / 1000f) + " 秒");

      logStartTime = 0;
      KeyMapService.remoteHandler = null;
      Thread t = bcScanThread;
      bcScanThread = null;

      if (t != null) t.interrupt();

      if (mapServiceOpened) {
        mapServiceOpened = false;
        LayoutConfig c = config;
        // With no loaded config, the recipe from the app's rule engine is used to restore service
        // state.
        if (c == null) {
          YecaiApp app = YecaiApp.instance;
          if (app != null) c = app.ruleEngine.getRecipe();

        }
        if (c != null) KeyMapService.syncEnabledState(appContext, c);
      }
    }
    refreshSources();
  }

  /**
   * Uptime at recording start, or 0 when not recording.
   */
  public static long logStartTime;

  public static void refreshSources() {
    if (appContext == null) return;

    // Recording forces the media and log sources on; otherwise enabled bindings with triggers
    // decide.
    boolean media = logListener != null;
    boolean log = media;

    HashSet<String> bcNeed = new HashSet<>();
    LayoutConfig c = config;

    if (c != null) {
      for (KeyBinding k : c.keyMaps) {
        if (!k.enabled || !k.hasTrigger()) continue;

        if (SRC_MEDIA.equals(k.src)) media = true;
        else if (SRC_LOG.equals(k.src)) log = true;
        else if (SRC_BC.equals(k.src)) {
          String act = k.sig;

          int nl = act.indexOf('\n');

          if (nl >= 0) act = act.substring(0, nl);

          bcNeed.add(act);
        }
      }
    }
    // Media listening needs the system UID whatever the bindings want.
    media = media && MapLaunchHelper.isSystemUid();
    // 媒体键监听靠反射调隐藏 API，失败只记一条警告。
    if (media != (mediaKeyListener != null)) try {
      MediaSessionManager msm = appContext.getSystemService(MediaSessionManager.class);
      Class<?> listenerCls = Class.forName("android.media.session.MediaSessionManager$OnMediaKeyListener");
      Method setter = MediaSessionManager.class.getMethod("setOnMediaKeyListener", listenerCls, Handler.class);

      if (media) {
        Object listener = java.lang.reflect.Proxy.newProxyInstance(listenerCls.getClassLoader(), new Class<?>[] {
            listenerCls
          }, new ProxyCallbackHandler(1));

        setter.invoke(msm, listener, mainHandler);
        mediaKeyListener = listener;
      } else {
        // Passing null removes the installed listener.
        setter.invoke(msm, null, null);

        mediaKeyListener = null;
      }
    } catch (Throwable t) {
      Log.w("YecaiKeySrc", "媒体键监听" + (media ? "开" : "关") + "不了: " + t);

      // A failed removal still forgets the listener; a failed install leaves it null.
      if (!media) mediaKeyListener = null;

    }
    // 车机广播：要订的 action 集合变了才重新注册；不是系统 UID 就全部退订。
    if (!MapLaunchHelper.isSystemUid()) bcNeed = new HashSet<>();

    if (!bcNeed.equals(registeredActions)) {
      if (keyReceiver != null) {
        try {
          appContext.unregisterReceiver(keyReceiver);
        } catch (Throwable ignored) {
        }
        keyReceiver = null;
      }
      // A copy is stored so later edits to bcNeed cannot change the registered set.
      registeredActions = new HashSet<>(bcNeed);

      if (!bcNeed.isEmpty()) {
        IntentFilter filter = new IntentFilter();

        for (String a : bcNeed) filter.addAction(a);

        keyReceiver = new TriggerReceiver(5);
        MapLaunchHelper.registerReceiverCompat(appContext, keyReceiver, filter, true);
        bcNeed.size();
      }
    }
    // 系统日志流只给系统 UID 开。
    boolean logNeed = false;
    if (log) {
      Context ctx = ResizeCompat.appContext;
      logNeed = MapLaunchHelper.isSystemUid();
    }
    // Presence and liveness of the thread stand for "log stream running".
    boolean logAlive = keyLogThread != null && keyLogThread.isAlive();
    if (logNeed != logAlive) {
      if (!logNeed) {
        Thread t = keyLogThread;
        keyLogThread = null;
        // Stopping clears both fields, interrupts the thread and closes the stream it reads,
        // ignoring close errors.
        ProcessInputStream w = keyLogWriter;

        keyLogWriter = null;

        if (t != null) t.interrupt();

        if (w != null) try {
          w.close();
        } catch (Throwable ignored) {
        }
      } else {
        // The reader thread is a daemon, so it does not keep the process alive.
        Thread t = new Thread(new DispatchTask(18), "yecai-keylog");
        t.setDaemon(true);
        keyLogThread = t;
        t.start();
      }
    }
  }

  public static void dispatchMediaKey(int keyCode) {
    // 放行原键：发一次完整的 down→up 给系统媒体键分发。
    final long now = android.os.SystemClock.uptimeMillis();
    // The replay is recorded in keyStats before sending.
    keyStats.addEntry(keyCode, now, now);

    try {
      AudioManager am = appContext.getSystemService(AudioManager.class);
      KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
      am.dispatchMediaKeyEvent(down);
      // The up event comes from changeAction, so it keeps the down event's key code and times.
      am.dispatchMediaKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));

    } catch (Throwable t) {
      AppUtils.logWarning("媒体键放行不了: ", t, "YecaiKeySrc");
    }
  }

  /** 跑一条命令读回输出（stderr 并入）；输出含 Permission Denial 或出错都返回 null。 */
  public static String runCommand(String... argv) {
    Process p = null;
    try {
      p = new ProcessBuilder(argv).redirectErrorStream(true).start();
      StringBuilder b = new StringBuilder();

      try (BufferedReader r = new BufferedReader(new java.io.InputStreamReader(p.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
        // Reading stops once 1,500,000 characters are collected; the check runs before each line,
        // so the last line can go past it.
        for (String line; (line = r.readLine()) != null && b.length() < 1_500_000; ) b.append(line).append('\n');

      }
      String s = b.toString();

      return s.contains("Permission Denial") ? null : s;
    } catch (Throwable t) {
      Log.w("YecaiKeySrc", "跑 " + argv[0] + " 失败: " + t);

      return null;
    } finally {
      // The process is destroyed in every case, which also ends a command still running after the
      // output was cut short.
      if (p != null) p.destroy();
    }
  }
}
