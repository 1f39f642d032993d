/*
 * log passes each message unchanged to DebugLog; started and tag are bare statics left to callers.
 */
package app.action;

/** 开机头几分钟的声音状态记录：同样记进 DebugLog；tag 是上一条，相同的不重复记。 */
public abstract class BootSoundLog {
    public static boolean started;
    public static String tag;

    public static void log(String msg) {
        DebugLog.log(msg);
    }
}
