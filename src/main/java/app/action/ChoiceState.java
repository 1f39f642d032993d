/*
 * Every check compares against the fixed CURRENT_VERSION_CODE of 130.
 */
package app.action;

/** 一个更新频道（正式版 / 测试版）给的新版信息，由 LauncherUtils.fetchChannel 填好并核对过。 */
public class ChoiceState {
    /** 本机这一版的版本号。 */
    public static final long CURRENT_VERSION_CODE = 130L;

    public String versionName = "", packageName = "", sha256 = "", apkUrl = "", changelog = "";
    public long versionCode, fileSize, minVersionCode;
    /** 取到测试版时记下的正式版版本号。 */
    public long latestCode;
    public boolean isBeta;

    /** 比本机新。 */
    public boolean isNewer() {
        return versionCode > CURRENT_VERSION_CODE;
    }

    public boolean hasUpdate() {
        return isNewer();
    }

    /** 本机低于最低可用版本：必须更新。 */
    public boolean isForced() {
        // For example, minVersionCode 131 forces an update, but 130 does not.
        return minVersionCode > CURRENT_VERSION_CODE;
    }

    /** 推迟的更新还算不算数：要比本机新；测试版只在测试频道里算，唯一的调用方是在关测试频道时问的。 */
    public boolean isValid() {
        // A beta build never counts here, however new it is.
        return isNewer() && !isBeta;
    }
}
