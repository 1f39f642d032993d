/*
 * Answers the system-privilege question by forwarding it to MapLaunchHelper.
 */
package app.action;

/** 公签版（系统身份）才有的能力。 */
public abstract class SystemInfo {
    public static boolean isSystemPrivileged() {
        return MapLaunchHelper.isSystemPrivileged();
    }
}
