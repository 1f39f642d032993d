/*
 * Maps app package names to category labels. resolveCategory tries a caller-supplied override map
 * first, then the static table, then the platform ApplicationInfo.category, then a system-app
 * check, and returns null when none of them gives a label. The static table is filled at class
 * load and callers can extend it with registerPackages. isSystemApp combines a package-prefix test
 * with the PackageManager system flags. Both lookups use the package name after
 * LauncherUtils.stripUserSuffix.
 */
package app.action;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.HashMap;

/**
 * 应用分类：内置包名映射，调用方可按包名覆盖。
 */
public abstract class AppCategories {

    /**
     * Eight labels. driveCategoryNames below holds five of these same strings and leaves out "聊天",
     * "购物" and "游戏".
     */
    public static final String[] navCategoryNames = {
            "导航", "音乐", "视频", "聊天", "购物", "游戏", "工具", "系统"};
    public static final String[] driveCategoryNames = {
            "导航", "音乐", "视频", "工具", "系统"};

    // ── 包名 → 默认分类映射 ──
    public static final HashMap<String, String> packageCategories;

    /**
     * Uses HashMap.put, so registering a package again replaces its earlier category. The last
     * call wins, including over the defaults set in the static block.
     */
    public static void registerPackages(String cat, String... pkgs) {
        for (String pkg : pkgs) packageCategories.put(pkg, cat);
    }

    /** 判断是否为系统应用（前缀匹配 + FLAG_SYSTEM / FLAG_UPDATED_SYSTEM_APP 检测） */
    public static boolean isSystemApp(Context context, String pkgName) {
        // The prefix and flag checks both use the stripped name, so a name carrying what that
        // helper strips is judged like the bare package name.
        String internal = LauncherUtils.stripUserSuffix(pkgName);
        String[] prefixes = {"com.miui.", "com.xiaomi.", "com.android.", "com.mi.", "com.google.android."};
        for (String prefix : prefixes) {
            // A prefix match returns true without any PackageManager lookup, so such packages
            // count as system even when they are not installed.
            if (internal.startsWith(prefix)) return true;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(internal, 0);
            // FLAG_UPDATED_SYSTEM_APP is included so that system apps which received an update
            // still count here.
            return (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (Exception e) {
            // Any failure, such as a package that is not installed, yields false instead of
            // propagating.
            return false;
        }
    }

    /**
     * 解析应用分类——优先级：用户覆盖 &gt; 包名映射 &gt; ApplicationInfo.category &gt; 系统应用 "系统" &gt; null。
     */
    public static String categoryOf(Context context, String pkgName, HashMap<String, String> userOverrides) {
        // Thin alias, so both entry points give the same result.
        return resolveCategory(context, pkgName, userOverrides);
    }

    public static String resolveCategory(Context context, String pkgName, HashMap<String, String> userOverrides) {
        String internal = LauncherUtils.stripUserSuffix(pkgName);
        if (userOverrides != null) {
            String ovr = userOverrides.get(internal);
            // An empty override string is ignored, and resolution falls through to the built-in
            // table.
            if (ovr != null && !ovr.isEmpty()) return ovr;
        }
        String mapped = packageCategories.get(internal);
        if (mapped != null) return mapped;
        try {
            // Only six platform categories map to labels. Any other value, or a failed lookup,
            // falls through to the system check.
            int cat = context.getPackageManager().getApplicationInfo(internal, 0).category;
            if (cat == ApplicationInfo.CATEGORY_GAME) return "游戏";
            if (cat == ApplicationInfo.CATEGORY_AUDIO) return "音乐";
            if (cat == ApplicationInfo.CATEGORY_VIDEO) return "视频";
            if (cat == ApplicationInfo.CATEGORY_SOCIAL) return "聊天";
            if (cat == ApplicationInfo.CATEGORY_MAPS) return "导航";
            if (cat == ApplicationInfo.CATEGORY_PRODUCTIVITY) return "工具";
        } catch (Exception ignored) {
        }
        if (isSystemApp(context, internal)) return "系统";
        return null;
    }

    // ── 默认包名映射 ──
    static {
        // The final map is created once here, at class initialization. registerPackages writes
        // into it.
        packageCategories = new HashMap<>();
        registerPackages("导航", "com.autonavi.minimap", "com.autonavi.amapauto", "com.autonavi.amapautolite", "com.baidu.BaiduMap", "com.baidu.naviauto", "com.tencent.map", "com.tencent.wecarnavi", "com.sogou.map.android.maps", "com.huawei.maps.app", "com.google.android.apps.maps");
        registerPackages("音乐", "com.netease.cloudmusic", "com.netease.cloudmusic.iot", "com.tencent.qqmusic", "com.tencent.qqmusiccar", "com.tencent.qqmusicpad", "com.kugou.android", "com.kugou.android.lite", "com.kugou.android.auto", "cn.kuwo.player", "cn.kuwo.kwmusiccar", "cn.kuwo.kwmusichd", "cn.kuwo.kwmusiccas", "com.luna.music", "com.luna.music.car", "cmccwm.mobilemusic", "com.miui.player", "com.spotify.music", "com.apple.android.music", "com.ximalaya.ting.android", "fm.qingting.qtradio", "com.yibasan.lizhifm", "com.shinyv.cnr", "com.kuaiyin.player");
        registerPackages("视频", "tv.danmaku.bili", "tv.danmaku.bilibilihd", "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.smile.gifmaker", "com.kuaishou.nebula", "com.qiyi.video", "com.qiyi.video.pad", "com.tencent.qqlive", "com.tencent.qqlivepad", "com.youku.phone", "com.hunantv.imgo.activity", "com.miui.video", "com.ss.android.article.video", "air.tv.douyu.android", "com.duowan.kiwi");
        registerPackages("聊天", "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.minihd.qq", "com.sina.weibo", "com.alibaba.android.rimet", "com.ss.android.lark", "com.tencent.wework");
        registerPackages("购物", "com.taobao.taobao", "com.tmall.wireless", "com.jingdong.app.mall", "com.xunmeng.pinduoduo", "com.sankuai.meituan", "me.ele", "com.xiaomi.shop", "com.eg.android.AlipayGphone");
    }

}
