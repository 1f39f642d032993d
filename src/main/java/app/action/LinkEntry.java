/*
 * Defaults are empty strings and allowed true, so missing membership fields leave a tool
 * downloadable.
 */
package app.action;

/** 服务器上一个工具的最新版：版本、安装包地址和校验值、更新说明，会员工具另有能不能下和剩余天数。 */
public final class LinkEntry {
    public String packageName = "", versionName = "", apkUrl = "", sha256 = "", changelog = "";
    public long versionCode, fileSize;
    public boolean allowed = true;
    public int needDays, daysLeft;
}
