/*
 * Describes one installable helper tool: its id, package, digest, texts and the conditions for
 * running it. Callers use isUnlocked to check access, isRunnable to check that the device meets
 * the root, accessibility and version needs, and getVersionWarning to get the text shown when the
 * API level is too low.
 */
package app.action;

import app.launcher.AppUtils;

public final class ToolInfo
{
    public final String toolId;
    public final String packageName;
    public final String sha256;
    public final String title;
    public final String description;
    public final boolean needsRoot;
    public final int priority, installMode;
    public final boolean needsAccessibility;
    /**
     * Both fields are set after construction. A minApi of 0 means there is no version limit.
     */
    public int minApi;
    public boolean premium;

    /**
     * The five-argument form gives needsRoot false, priority 0 and needsAccessibility false.
     */
    public ToolInfo(String id, String pkgName, String sha, String name, String desc)
    {
        this(id, pkgName, sha, name, desc, false, 0, false);
    }

    /**
     * The leading int only selects this overload. It marks the tool as needing root.
     */
    public ToolInfo(int dummy, String id, String pkgName, String sha, String name, String desc)
    {
        this(id, pkgName, sha, name, desc, true, 0, false);
    }

    public ToolInfo(String id, String pkgName, String sha, String name, String desc,
             boolean rootFlag, int prio, boolean accFlag)
    {
        this.toolId = id;
        this.packageName = pkgName;
        this.sha256 = sha;
        this.title = name;
        this.description = desc;
        this.needsRoot = rootFlag;
        // priority and installMode always hold the same value.
        this.priority = this.installMode = prio;
        this.needsAccessibility = accFlag;
    }

    public final boolean isUnlocked()
    {
        // A tool is unlocked by a positive priority or by the premium flag.
        return priority > 0 || premium;
    }

    public final boolean isRunnable()
    {
        if (needsRoot && !MapLaunchHelper.isNotSystemUid()) return false;
        if (needsAccessibility && !MapLaunchHelper.isZteMyos()) return false;
        // Only root tools are blocked by a version warning. A tool that does not need root passes
        // this step even on a lower API.
        return getVersionWarning() == null || !needsRoot;
    }

    public final String getVersionWarning()
    {
        if (minApi > 0 && MapLaunchHelper.sdkInt() < minApi)
        {
            String ver;
            // API levels 27 to 31 map to their release names. Other levels are shown by number.
            // Example: minApi 29 on API 28 returns the warning that Android 10 or higher is
            // needed.
            switch (minApi)
            {
                case 27: ver = "8.1"; break;
                case 28: ver = "9"; break;
                case 29: ver = "10"; break;
                case 30: ver = "11"; break;
                case 31: ver = "12"; break;
                default: ver = AppUtils.concatIntBetween(minApi, "（API ", "）");
            }
            return AppUtils.concat(new StringBuilder("需要安卓 "), ver, " 或更高");
        }
        return null;
    }
}
