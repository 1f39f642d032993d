package app.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/** 卡片统一接口：新增卡片类型实现此接口即可接入引擎 */
public interface Card {
    View createView(Context context);
    void prepare();
    void setScale(float s);
    void setActive(boolean active);
    void start();
    void setPriority(int priority);
    /** 设置快照位图 */
    void setSnapshot(Bitmap bm);
    String getTitle();
    Bitmap getSnapshot();
    /** 请求截取当前画面 */
    void requestSnapshot(SnapshotCallback callback);
    /**
     * allowDuplicate lets the implementation accept an event equal to the previous one.
     */
    void onEvent(TaskStackSnapshot event, long eventTime, boolean allowDuplicate);
    void detach();
    void release();
    int getState();
    int getDisplayId();
    String getPackageName();

    // 可选 — 有默认实现
    default boolean isReady() { return false; }
    default void onFocusChanged(boolean focused) {}
    /** Makes the card's display draw its picture again; false when it can't. */
    default boolean refreshSurface() { return false; }
    default boolean canSnapshot() { return true; }
    default void onIdle() {}
    default void onPause() {}
    default void onResume() {}

    /**
     * Default runs the action directly with no error handling.
     */
    default void runSafely(Runnable action) { action.run(); }

    /** Runs the action once the card has drawn; the default runs it at once. */
    default void runWhenDrawn(Runnable action) { action.run(); }
    default String getError() { return null; }
    /** Frozen cards keep their last frame while a preview covers them. */
    default void setFrozen(boolean frozen) {}
    /** Hands the app over to the main display; false when the card can't. */
    default boolean expand() { return false; }
    /** Takes the app back from the main display. */
    default void collapse() { onIdle(); }
    default void reset() { onIdle(); }
    /** Loads the app again, as the window's reload button does; by default it starts over. */
    default void reload() { release(); start(); }
    default int state() { return getState(); }
}
