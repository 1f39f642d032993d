/*
 * Manages the binding to the external voice app. connect checks the app's signing certificate,
 * binds its service and queues callbacks until VoiceConnection reports the connection. rebindTask
 * and wakeCheckTask act as timeouts on the main-looper handler. When the system refuses the bind,
 * wakeVoice launches the app's wake activity at most once per 60 s and schedules a follow-up
 * check. service, binding, pendingTasks and connectionState are shared with VoiceConnection, which
 * writes them from its callbacks.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;

import app.launcher.HomeFlagSupplier;
import voice.ipc.VoiceProxy;
import voice.ipc.VoiceService;

/**
 * 连接「野菜语音」应用的封装：校验签名、绑定服务、断开、把它叫醒。
 */
public final class VoiceManager {
  // -------- 野菜语音本身 --------

  /** 与「野菜语音」绑定服务的 {@code Action}。 */
  private static final String BIND_ACTION = "cn.elrerex.voice.BIND";
  /** 野菜语音的应用包名。 */
  private static final String VOICE_PKG = "cn.elrerex.voice";
  /** 野菜语音唤醒界面的完整类名。 */
  private static final String WAKE_ACTIVITY = VOICE_PKG + ".WakeActivity";

  /** 可信签名证书的 SHA-256，对不上的包一律不用。 */
  private static final String VOICE_SIGN_SHA256 =
      "8298e95a07b652e23c200f46ebcfd4693d369b5d3e0ba937ae7e7b657a67651a";

  /** 拉起野菜语音唤醒界面后，多久再跑一次检查。 */
  private static final long WAKE_CHECK_DELAY_MS = 400;
  /** 发起绑定或断开后，多久跑一次 {@link #rebindTask}。 */
  private static final long BIND_RETRY_DELAY_MS = 1500;
  /** 最近一次拉起野菜语音的时刻，单位毫秒。用来防抖。 */
  public long lastWakeTime = -60_000;
  /** 拉野菜语音的防抖间隔，单位毫秒。 */
  private static final long WAKE_COOLDOWN_MS = 60_000;

  /** 还不知道野菜语音的状态。 */
  private static final int CS_UNKNOWN = -1;

  // -------- 杂项 --------

  public final Context context;
  /**
   * Every retry and follow-up check is posted onto the main looper.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final HomeFlagSupplier config;
  public final VoiceTask fallbackTask;

  // -------- 野菜语音的连接 --------

  /** 绑定后拿到的野菜语音服务。为 {@code null} 时说明通道闲置或已断开。 */
  public VoiceService service;
  /** 是否正在绑定，防止重复绑定。 */
  public boolean binding;
  /**
   * Callbacks waiting for the service. connect skips a callback already in the list, and
   * VoiceConnection runs and clears the list on connect.
   */
  public final ArrayList<Runnable> pendingTasks = new ArrayList<>();
  /** 野菜语音 getStatus() 报告的状态，{@code -1} 为未知。 */
  public int connectionState = CS_UNKNOWN;

  // -------- 延迟任务复用 --------

  public final VoiceTimeoutTask rebindTask = new VoiceTimeoutTask(this, 0);
  /**
   * The kind 0 and kind 1 timeout tasks are single reused instances, so removeCallbacks with the
   * same instance cancels a pending post. The kind 2 check in wakeVoice is a new instance each
   * time and is not cancelled this way.
   */
  public final VoiceTimeoutTask wakeCheckTask = new VoiceTimeoutTask(this, 1);

  public final VoiceConnection connection = new VoiceConnection(this);

  public VoiceManager(Context context, HomeFlagSupplier config, VoiceTask fallbackTask) {
    // The application context is kept, so binding and activity starts do not hold a shorter-lived
    // context.
    this.context = context.getApplicationContext();
    this.config = config;
    this.fallbackTask = fallbackTask;
  }

  /**
   * 检查 {@code pkg} 的签名证书是不是可信的那一张。
   *
   * @return 对得上时为 {@code true}。
   */
  public static boolean isVoiceAppTrusted(Context ctx, String pkg) {
    try {
      // Any failure, including a package that is not installed, ends in the catch and returns
      // false.
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
      Signature[] history = null;
      if (pi != null) {
        SigningInfo info = pi.signingInfo;
        if (info != null) {
          // With several current signers, the APK content signers are checked. Otherwise the
          // certificate history is checked, which includes earlier rotated certificates. A match
          // with any one of them is enough.
          history = info.hasMultipleSigners()
              ? info.getApkContentsSigners() : info.getSigningCertificateHistory();
        }
      }
      if (history == null) {
        return false;
      }
      // 有多个签名时，逐个比对
      for (Signature s : history) {
        // Each certificate is hashed with SHA-256 and written as 64 lowercase hex characters for
        // comparison with the stored constant.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] raw = digest.digest(s.toByteArray());
        StringBuilder nowHash = new StringBuilder(64);
        for (byte b : raw) {
          // Masking with 0xF after the shift keeps each nibble in 0..15 even for negative bytes.
          // For example, the byte -1 gives the characters f and f.
          nowHash.append(Character.forDigit((b >> 4) & 0xF, 16));
          nowHash.append(Character.forDigit((b & 0xF), 16));
        }
        String h = nowHash.toString();
        if (VOICE_SIGN_SHA256.equals(h)) {
          return true;
        }
      }
      Log.w("YecaiVoice", pkg + " 的证书对不上，不用它");
    } catch (Exception e) {
      // 读不到签名就是不信。
    }
    return false;
  }

  // -------- 叫野菜语音起身 --------

  /**
   * 断开绑定，拉起野菜语音的唤醒界面。一分钟内拉过的话，推迟到冷却结束后再检查。
   */
  public void wakeVoice() {
    // The old binding is dropped first so a later connect can bind again.
    unbind();
    // lastWakeTime starts at -60000, so the first call is never in cooldown. For example, with a
    // last wake at 10000 and now at 30000, the check is posted after 10000 + 60000 - 30000 + 100 =
    // 40100 ms, just past the cooldown.
    long now = SystemClock.elapsedRealtime();
    // 冷却中：推迟到冷却结束后再跑检查
    if (now - lastWakeTime < WAKE_COOLDOWN_MS) {
      handler.removeCallbacks(wakeCheckTask);
      handler.postDelayed(wakeCheckTask, (lastWakeTime + WAKE_COOLDOWN_MS) - now + 100);
      return;
    }
    // 语音没开就不拉
    if (!config.getAsBoolean()) return;
    // The time is recorded before startActivity, so a launch that throws still starts a new
    // cooldown. When voice is switched off, nothing is recorded.
    lastWakeTime = now;
    try {
      context.startActivity(new Intent()
          .setClassName(VOICE_PKG, WAKE_ACTIVITY)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
      // A new kind 2 check runs 400 ms after the launch.
      handler.postDelayed(new VoiceTimeoutTask(this, 2), WAKE_CHECK_DELAY_MS);
    } catch (Exception e) {
      Log.w("YecaiVoice", "叫不起野菜语音", e);
    }
  }

  // -------- 绑定通道的生命周期 --------

  /**
   * 返回已连上的野菜语音服务。还没连上时返回 {@code null}：把 {@code onReady} 记下等连上后运行，
   * 并在签名可信时发起绑定；系统拒绝绑定就去拉起野菜语音。
   */
  public VoiceService connect(Runnable onReady) {
    // A cached service is returned only while its binder is alive. Otherwise the service is
    // dropped and a new bind may start.
    if (service != null && ((VoiceProxy) service).remote.isBinderAlive()) return service;
    service = null;
    // The callback is queued even when the bind is skipped below, so it still runs after a later
    // successful connect.
    if (onReady != null && !pendingTasks.contains(onReady)) pendingTasks.add(onReady);
    // No bind starts while one is already in flight, or when the installed app's certificate does
    // not match.
    if (binding || !isVoiceAppTrusted(context, VOICE_PKG)) {
      return null;
    }
    binding = true;
    SystemClock.elapsedRealtime();
    try {
      Intent intent = new Intent(BIND_ACTION).setPackage(VOICE_PKG);
      // BIND_AUTO_CREATE lets the system start the service if it is not running.
      boolean ok = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
      if (!ok) {
        Log.w("YecaiVoice", "绑定野菜语音被系统拒绝（可能被冻住了）");
        wakeVoice();
        return null;
      }
      handler.removeCallbacks(rebindTask);
      // rebindTask runs 1500 ms later as a timeout for this bind. VoiceConnection cancels it on
      // success.
      handler.postDelayed(rebindTask, BIND_RETRY_DELAY_MS);
    } catch (Exception e) {
      // binding is reset here only on an exception. After a refused bind, the unbind inside
      // wakeVoice clears it.
      binding = false;
      Log.w("YecaiVoice", "绑定野菜语音失败", e);
    }
    return null;
  }

  /** Drops the current binding and binds again. */
  public void reconnect() {
    unbind();
    connect(null);
  }

  /**
   * Resets the binding state and ignores unbindService errors, such as when nothing is bound.
   * pendingTasks is left as it is.
   */
  public void unbind() {
    handler.removeCallbacks(rebindTask);
    binding = false;
    service = null;
    try {
      context.unbindService(connection);
    } catch (Exception ignored) {
    }
  }

}
