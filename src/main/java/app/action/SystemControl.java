/*
 * Has privilege exactly when FytBoard reports the system UID.
 */
package app.action;

/** 以系统身份运行时能直接改系统设置（如音量），不用借无障碍服务。 */
public abstract class SystemControl {
    public static boolean hasPrivilege() {
        return FytBoard.isSystemUid();
    }
}
