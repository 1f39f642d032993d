/*
 * Holds two fixed word sets that mark a phrase as switching something on or off; the class is
 * abstract and carries only these constants.
 */
package app.settings;

import java.util.Arrays;
import java.util.HashSet;

public abstract class ToggleWords {
    public static final HashSet<String> ON_WORDS = new HashSet<>(Arrays.asList(new String[] { "开", "开启", "显示", "锁定", "固定", "念" }));
    public static final HashSet<String> OFF_WORDS = new HashSet<>(Arrays.asList(new String[] { "关", "关闭", "隐藏", "不显示", "不锁", "可以拖", "不念" }));
}
