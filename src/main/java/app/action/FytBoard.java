/*
 * Delegates the uid check to MapLaunchHelper and keeps no state.
 */
package app.action;

/** 以系统身份（uid 1000，公签版）运行。 */
public abstract class FytBoard {
    public static boolean isSystemUid() {
        return MapLaunchHelper.isSystemUid();
    }
}
