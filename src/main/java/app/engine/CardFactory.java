/*
 * Contract that lets CardEngine pick a card implementation by probing support and then create
 * cards for packages without naming concrete classes.
 */
package app.engine;

import app.launcher.LyricCache;

import android.content.Context;

/**
 * 卡片实现的工厂——引擎不直接 new 具体卡片，按探测结果选工厂创建。
 */
public interface CardFactory {
    /** 该设备是否支持此实现 */
    boolean isSupported(Context context);

    /** 能力等级，大于 0 时可把应用投进卡片窗口 */
    int priority();

    /**
     * count, size and activeCount all fall back to priority() unless overridden.
     */
    default int count() { return priority(); }

    default int size() { return priority(); }

    default int activeCount() { return priority(); }

    /** 日志用名称 */
    String name();

    /** 为某包名创建卡片 */
    Card createCard(Context context, String pkg, LyricCache host, int order);
}
