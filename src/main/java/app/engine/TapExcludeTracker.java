/*
 * Attach, layout, scroll and pre-draw callbacks all funnel into refresh. When the view is visible,
 * refresh registers its screen rect under this tracker's serial; when it is hidden, refresh goes
 * through scheduleRetry to clear the old region. token and lastRect remember what was last
 * registered, so an unchanged rect on the same window sends nothing. Errors go through
 * handleError, which sets backoffUntil and posts retryRunnable for when it ends, while failed
 * clears are retried through updateRunnable.
 */
package app.engine;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import app.launcher.ScheduledTask;
import app.voice.TaskRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registers a SurfaceView's visible on-screen rect as its window's tap-exclude region
 * through the hidden IWindowSession.updateTapExcludeRegion (Android 9 only) and clears
 * it when the view is hidden. Reflection is resolved lazily and cached; failures back
 * off for five seconds and are logged at most that often.
 */
public final class TapExcludeTracker implements View.OnAttachStateChangeListener,
    ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener,
    ViewTreeObserver.OnPreDrawListener {
  /**
   * Shared across trackers so each one gets a distinct serial, which is used as the region id in
   * every update.
   */
  public static final AtomicInteger idSource = new AtomicInteger(0x59430000);
  private static final String TAG = "YecaiTapExclude";
  private static final long LOG_INTERVAL_MS = 5000L, CHECK_INTERVAL_MS = 200L;
  private static final int MAX_FAILURES = 3;

  public final String tag;
  public final int serial = idSource.getAndIncrement();
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final TaskRunner retryRunnable = new TaskRunner(this, 11);
  public final Rect visibleRect = new Rect(), lastRect = new Rect();
  public final int[] location = new int[2];
  public final ScheduledTask updateRunnable = new ScheduledTask(this, 17);
  public SurfaceView targetView;
  public ViewTreeObserver observer;
  /**
   * token is the window last registered; null means there is nothing to clear.
   */
  public Object windowSession, token;
  public Method getSessionMethod;
  public Method getWindowMethod;
  public Method updateRegionMethod;
  /**
   * lastErrorTime starts at -LOG_INTERVAL_MS so that an error at uptime 0 is still logged, since 0
   * minus -5000 reaches the interval.
   */
  public long backoffUntil, lastErrorTime = -LOG_INTERVAL_MS, nextCheck;
  public int failures;
  public boolean attached, active;

  public TapExcludeTracker(String tag) { this.tag = tag; }

  /**
   * Deactivating clears any registered region right away instead of waiting for a callback.
   */
  public void setActive(boolean active) {
    this.active = active;
    if (active) refresh();
    else {
      handler.removeCallbacks(retryRunnable);
      scheduleRetry();
    }
  }

  @Override public void onViewAttachedToWindow(View view) {
    if (view != targetView) return;
    attachObserver();
    refresh();
  }

  @Override public void onViewDetachedFromWindow(View view) {
    if (view != targetView) return;
    // Detaching ends activity and unregisters from the old tree before clearing; a later attach
    // registers with the new observer.
    active = false;
    handler.removeCallbacks(retryRunnable);
    removeObservers();
    scheduleRetry();
  }

  @Override public void onGlobalLayout() { refresh(); }

  @Override public boolean onPreDraw() {
    refresh();
    return true;
  }

  @Override public void onScrollChanged() { refresh(); }

  public void attachObserver() {
    if (targetView == null) return;
    ViewTreeObserver current = targetView.getViewTreeObserver();
    // Registering again on the same live observer would add duplicate listeners, so the method
    // returns early.
    if (observer == current && current.isAlive()) return;
    removeObservers();
    if (!current.isAlive()) return;
    observer = current;
    observer.addOnGlobalLayoutListener(this);
    observer.addOnScrollChangedListener(this);
    observer.addOnPreDrawListener(this);
  }

  public void removeObservers() {
    // A dead observer throws on removal, so in that case it is only dropped from the field.
    if (observer != null && observer.isAlive()) {
      observer.removeOnGlobalLayoutListener(this);
      observer.removeOnScrollChangedListener(this);
      observer.removeOnPreDrawListener(this);
    }
    observer = null;
  }

  public void refresh() {
    View view = targetView;
    // Every hidden case clears the region through scheduleRetry rather than updating it.
    if (!attached || !active || view == null || !view.isAttachedToWindow()
        || !view.isShown()) {
      handler.removeCallbacks(retryRunnable);
      scheduleRetry();
      return;
    }
    // A fully transparent ancestor hides the view as well.
    for (View current = view; current != null; ) {
      if (current.getAlpha() <= 0f) {
        handler.removeCallbacks(retryRunnable);
        scheduleRetry();
        return;
      }
      ViewParent parent = current.getParent();
      current = parent instanceof View ? (View) parent : null;
    }
    // getGlobalVisibleRect gives the clipped rect in root-view coordinates; it is shifted by the
    // root's screen position further down.
    if (!view.getGlobalVisibleRect(visibleRect) || visibleRect.isEmpty()) {
      handler.removeCallbacks(retryRunnable);
      scheduleRetry();
      return;
    }
    // Backoff is checked only after the hidden checks, so hiding the view still attempts a clear
    // during backoff.
    if (SystemClock.uptimeMillis() < backoffUntil) return;
    try {
      resolveReflection();
      Object window = getWindowMethod.invoke(view);
      if (window == null) {
        scheduleRetry();
        return;
      }
      View root = view.getRootView();
      root.getLocationOnScreen(location);
      // Example: a visible rect from 100,200 to 400,350, with the root at screen 0,50, is sent as
      // x 100, y 250, 300 by 150.
      visibleRect.offset(location[0], location[1]);
      // When the window has changed, the old region is cleared first; if that clear fails, no new
      // region is sent.
      if (token != null && token != window && !clearRegion()) return;
      if (token == window && lastRect.equals(visibleRect)) return;
      updateRegion(window, visibleRect.left, visibleRect.top,
          visibleRect.width(), visibleRect.height());
      token = window;
      lastRect.set(visibleRect);
      // Success resets failure tracking and drops any pending check or retry.
      failures = 0;
      nextCheck = 0L;
      handler.removeCallbacks(updateRunnable);
      handler.removeCallbacks(retryRunnable);
    } catch (Throwable t) {
      handleError(t);
    }
  }

  /**
   * A zero-sized region with the same serial replaces the old one. On failure the token is kept,
   * so the clear is tried again.
   */
  public boolean clearRegion() {
    if (token == null) return true;
    try {
      updateRegion(token, 0, 0, 0, 0);
      token = null;
      lastRect.setEmpty();
      return true;
    } catch (Throwable t) {
      handleError(t);
      return false;
    }
  }

  public void scheduleRetry() {
    // While a region remains and nextCheck has not passed, repeated calls do nothing, which limits
    // clear attempts to one per interval.
    if (token != null && SystemClock.uptimeMillis() < nextCheck) return;
    handler.removeCallbacks(updateRunnable);
    if (clearRegion()) {
      failures = 0;
      nextCheck = 0L;
      return;
    }
    // While failures is below MAX_FAILURES, another attempt is posted after 200 ms; otherwise the
    // next check waits for the backoff to end.
    if (failures < MAX_FAILURES) {
      nextCheck = SystemClock.uptimeMillis() + CHECK_INTERVAL_MS;
      handler.postDelayed(updateRunnable, CHECK_INTERVAL_MS);
    } else nextCheck = backoffUntil;
  }

  public void updateRegion(Object window, int x, int y, int width, int height)
      throws IllegalAccessException, InvocationTargetException {
    // The session is fetched lazily when absent; getSessionMethod is only set by
    // resolveReflection.
    if (windowSession == null) windowSession = getSessionMethod.invoke(null);
    updateRegionMethod.invoke(
        windowSession, window, serial, x, y, width, height);
  }

  public void resolveReflection() throws ClassNotFoundException,
      IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // On any other release this throws, and handleError turns that into a five-second backoff.
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P)
      throw new UnsupportedOperationException("Tap-exclude compatibility is Android 9 only");
    if (updateRegionMethod != null) return;
    Method sessionMethod = Class.forName("android.view.WindowManagerGlobal")
        .getMethod("getWindowSession");
    Method windowMethod = View.class.getDeclaredMethod("getWindow");
    windowMethod.setAccessible(true);
    Method updateMethod = Class.forName("android.view.IWindowSession")
        .getMethod("updateTapExcludeRegion",
            Class.forName("android.view.IWindow"), int.class, int.class,
            int.class, int.class, int.class);
    // The cached fields are assigned only after every lookup and the session call succeed. A
    // partial failure therefore leaves updateRegionMethod null, and everything is looked up again
    // next time.
    Object session = sessionMethod.invoke(null);
    if (session == null)
      throw new IllegalStateException("Window session unavailable");
    windowSession = session;
    updateRegionMethod = updateMethod;
    getSessionMethod = sessionMethod;
    getWindowMethod = windowMethod;
  }

  public void scheduleLayoutCheck() {
    handler.removeCallbacks(retryRunnable);
    if (targetView == null || !active || !attached
        || !targetView.isAttachedToWindow()) return;
    // The retry fires when the backoff ends, at least 1 ms later; right after handleError that is
    // 5000 ms.
    handler.postDelayed(retryRunnable,
        Math.max(1L, backoffUntil - SystemClock.uptimeMillis()));
  }

  public void handleError(Throwable t) {
    long now = SystemClock.uptimeMillis();
    backoffUntil = now + LOG_INTERVAL_MS;
    scheduleLayoutCheck();
    // Every error sets the backoff and schedules a retry, but logging happens at most once per
    // LOG_INTERVAL_MS.
    if (now - lastErrorTime < LOG_INTERVAL_MS) return;
    lastErrorTime = now;
    // Reflection wraps the real error in InvocationTargetException, so its cause is logged
    // instead.
    Throwable c = t instanceof InvocationTargetException && t.getCause() != null
        ? t.getCause() : t;
    Log.w(TAG, tag + " 宿主区域登记/清除失败（继续保留触摸转发）: " + c);
  }
}
