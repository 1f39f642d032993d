/*
 * Holds the split-screen presets for landscape, portrait and a small extra list, and builds the
 * split trees those layouts use. Lookups go by each preset's name field: findPreset scans all
 * three lists, and findPresetForOrientation scans one orientation list and then the extra list.
 * The alias table maps landscape ids to portrait ids, and the description table maps ids to
 * display text. buildLayoutTree nests leaves numbered 0 to 4 in row and col splits, and
 * copyRowWeights carries the two weights of one such split over to another.
 */
package layout;

import app.action.MapLaunchHelper;

import java.util.Arrays;
import java.util.List;

/** 分屏预设目录与布局树构造。 */
public abstract class LayoutPresets
{
    /** 横屏预设。 */
    public static final List<SegmentInfo> mainPresets =
        Arrays.asList(new SegmentInfo("main_side", "主副", "地图 + 一个副窗", -1, false, new app.launcher.LayoutPresets(4)),
                      new SegmentInfo("main_two", "一主两副", "地图 + 两个副窗", -1, false, new app.launcher.LayoutPresets(6)),
                      new SegmentInfo("thirds", "三等分", "三个一样大", -1, false, new app.launcher.LayoutPresets(11)),
                      new SegmentInfo("single_bar", "单画 + 组件条", "一个窗口占满，下方组件", 3, false, new app.launcher.LayoutPresets(12)),
                      new SegmentInfo("focus", "专注", "一个窗口占满", -1, false, new app.launcher.LayoutPresets(13)),
                      new SegmentInfo("three_bar", "三窗 + 组件条", "上 3/4 三窗，下 1/4 组件", 3, false, new app.launcher.LayoutPresets(14)),
                      new SegmentInfo("main_side_bar", "主副 + 组件条", "地图大，下方组件", 3, false, new app.launcher.LayoutPresets(16)),
                      new SegmentInfo("quad", "四宫格", "4 个窗口，高配机器用", -1, false, new app.launcher.LayoutPresets(17)),
                      new SegmentInfo("sidebar", "侧边组件 + 主窗", "组件竖排在左", 3, false, new app.launcher.LayoutPresets(18)),
                      new SegmentInfo("stage", "台前调度", "大主屏 + 一排实时缩略图", -1, true, new app.launcher.LayoutPresets(19)),
                      new SegmentInfo("stage_bar", "台前调度 + 组件条", "下方一整排组件", 3, true, new app.launcher.LayoutPresets(15)));
    /** 其余预设：按 id 前缀 "p_" 区分方向。 */
    public static final List<SegmentInfo> splitPresets =
        Arrays.asList(new SegmentInfo("halves", "对半", "左右各一半", -1, false, new app.launcher.LayoutPresets(20)),
                      new SegmentInfo("p_widgets", "组件优先", "上面组件，下面两个窗口", 3, false, new app.launcher.LayoutPresets(21)));

    public static final int[] ratioSplits = {2, 3};

    /** 竖屏预设。 */
    public static final List<SegmentInfo> portraitPresets =
        Arrays.asList(new SegmentInfo("p_main_side", "上下主副", "地图在上，副窗在下", -1, false, new app.launcher.LayoutPresets(22)),
                      new SegmentInfo("p_main_two", "上主下两副", "下方两个小窗并排", -1, false, new app.launcher.LayoutPresets(23)),
                      new SegmentInfo("p_three", "三层", "三个窗口一样高，高配机器用", -1, false, new app.launcher.LayoutPresets(24)),
                      new SegmentInfo("p_map_bar", "单画 + 组件条", "一个窗口占满，下方组件", 3, false, new app.launcher.LayoutPresets(25)),
                      new SegmentInfo("p_focus", "专注", "一个窗口占满（只支持横屏的应用会留黑边）", -1, false, new app.launcher.LayoutPresets(26)),
                      new SegmentInfo("p_three_bar", "三层 + 组件条", "三个窗口一样高，下方组件", 3, false, new app.launcher.LayoutPresets(27)),
                      new SegmentInfo("p_main_side_bar", "主副 + 组件条", "地图、副窗，底部一条组件", 3, false, new app.launcher.LayoutPresets(5)),
                      new SegmentInfo("p_quad", "四宫格", "四等分，接单用；高配机器", -1, false, new app.launcher.LayoutPresets(7)),
                      new SegmentInfo("p_bar_top", "组件条在上 + 主窗", "上方一排组件，下面一个窗口", 3, false, new app.launcher.LayoutPresets(8)),
                      new SegmentInfo("p_stage", "台前调度", "大主屏 + 一排实时缩略图", -1, true, new app.launcher.LayoutPresets(9)),
                      new SegmentInfo("p_stage_bar", "台前调度 + 组件条", "下方一整排组件", 3, true, new app.launcher.LayoutPresets(10)));

    /** 横屏预设 id → 竖屏预设 id。 */
    public static final String[][] portraitAliases = {
        {"main_side", "p_main_side"},
        {"main_two", "p_main_two"},
        {"thirds", "p_three"},
        {"single_bar", "p_map_bar"},
        {"focus", "p_focus"},
        {"three_bar", "p_three_bar"},
        {"main_side_bar", "p_main_side_bar"},
        {"quad", "p_quad"},
        {"sidebar", "p_bar_top"},
        {"stage", "p_stage"},
        {"stage_bar", "p_stage_bar"},
        {"halves", "p_main_side"}
    };

    /** 按 id 依次在横屏、竖屏、其余预设里查找；找不到返回 null。 */
    public static SegmentInfo findPreset(String id)
    {
        // Names are compared with equals on the preset side, so a null id matches no entry and the
        // method ends at null.
        for (SegmentInfo p : mainPresets) if (p.name.equals(id)) return p;
        for (SegmentInfo p : portraitPresets) if (p.name.equals(id)) return p;
        for (SegmentInfo p : splitPresets) if (p.name.equals(id)) return p;
        return null;
    }

    /** 旧的大写预设名转为预设 id；null 或未知取值回退 main_side。 */
    public static String normalizePresetName(String name) {
        // Matching is exact and case-sensitive, so an already lower-case id such as "thirds" also
        // takes the default and becomes "main_side".
        if (name == null) return "main_side";
        switch (name) {
            case "THIRDS":
                return "thirds";
            case "FOCUS":
                return "focus";
            case "MAIN_TWO":
                return "main_two";
            case "HALVES":
                return "halves";
            default:
                return "main_side";
        }
    }

    /** id 是否为台前调度预设。 */
    public static boolean isStagePreset(String id) {
        // Unknown ids give false. In the shown lists, true is passed as the fifth constructor
        // argument only for stage and stage_bar and their p_ counterparts.
        SegmentInfo p = findPreset(id);
        return p != null && p.enabled;
    }

    /** 两个节点都是非叶、非 row 的两子项分割，且第二子项都是叶时，把 from 的权重复制给 to。 */
    public static void copyRowWeights(SplitNode from, SplitNode to) {
        if (from == null || to == null || from.isLeaf() || to.isLeaf()) {
            return;
        }
        // This is the shape of the outer bar split from buildLayoutTree, a col of the inner tree
        // and leaf 3, so weights can move between two such trees.
        if (from.isRow() || to.isRow() || from.weights.length != 2
                || to.weights.length != 2 || !from.children.get(1).isLeaf()
                || !to.children.get(1).isLeaf()) {
            return;
        }
        // The two weights are copied in place into to's array, so from {4,1} turns to's {3,1} into
        // {4,1}; to keeps its own children.
        System.arraycopy(from.weights, 0, to.weights, 0, 2);
    }

    /**
     * In the extra list the p_ prefix has to match the orientation, so "halves" is found only for
     * landscape and "p_widgets" only for portrait. For example, ("halves", true) misses both loops
     * and gets p_main_side.
     */
    public static SegmentInfo findPresetForOrientation(String name, boolean portrait) {
        List list = portrait ? portraitPresets : mainPresets;
        for (SegmentInfo p : (List<SegmentInfo>) list) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        for (SegmentInfo p : splitPresets) {
            if (p.name.equals(name) && p.name.startsWith("p_") == portrait) {
                return p;
            }
        }
        // 找不到时退回该方向第一项
        return (SegmentInfo) list.get(0);
    }

    /**
     * Ids without an alias row give null, and that includes any portrait id such as "p_quad".
     * Targets can repeat: "halves" and "main_side" both map to "p_main_side".
     */
    public static String toPortraitName(String landscapeName) {
        for (String[] pair : portraitAliases) {
            if (pair[0].equals(landscapeName)) return pair[1];
        }
        return null;
    }

    /** 预设说明表：0=预设 id，1=标题（可为 null），2=说明。 */
    public static final String[][] presetDescriptions = {
        {"main_side", null, "地图 + 一格"},
        {"main_two", null, "地图 + 两格"},
        {"thirds", null, "三格一样大"},
        {"halves", null, "左右各一半"},
        {"single_bar", null, "地图占满，下方组件"},
        {"focus", null, "一格占满"},
        {"three_bar", "三格 + 组件条", "上 3/4 三格，下 1/4 组件"},
        {"quad", null, "地图 + 三格"},
        {"sidebar", "侧边组件 + 地图", "组件竖排在左"},
        {"p_main_side", null, "地图在上，下面一格"},
        {"p_main_side_bar", null, "地图、一格，底部一条组件"},
        {"p_main_two", null, "地图在上，下面两小格"},
        {"p_three", null, "三层一样高"},
        {"p_quad", null, "四等分"},
        {"p_widgets", null, "上面组件，下面两格"},
        {"p_focus", null, "一格占满（只支持横屏的应用会留黑边）"},
        {"p_map_bar", null, "地图占满，下方组件"},
        {"p_three_bar", "三格 + 组件条", "三格一样高，下方组件"},
        {"p_bar_top", "组件条在上 + 地图", "上方一排组件，下面地图"},
    };

    /** 预设的说明行；isSystemPrivileged 时不给说明，表外预设返回 null。 */
    public static String[] findPresetDescription(SegmentInfo p) {
        if (MapLaunchHelper.isSystemPrivileged()) return null;
        // The whole row is returned, so callers read index 1 for the optional title and index 2
        // for the text. Presets without a row, such as main_side_bar and the stage presets, get
        // null.
        for (String[] row : presetDescriptions) if (row[0].equals(p.name)) return row;
        return null;
    }

    /** 按窗格数构造布局树。outerRow：副窗以 row 排列、与槽 0 组成 col；否则副窗以 col 排列、与槽 0 组成 row。
     *  barFirst：副窗组在槽 0 之前。bar：外层再加槽 3 的 col，barLarge 时比例 4:1，否则 3:1。*/
    public static SplitNode buildLayoutTree(int panes, boolean bar, boolean barLarge, boolean outerRow,
            boolean barFirst) {
        SplitNode inner;
        if (outerRow) {
            // Side panes use leaf ids 1 and 2, plus 4 when panes is above 2, so id 3 stays free
            // for the bar leaf. Any panes value of 2 or less, including 0 or negatives, still
            // yields two side leaves.
            inner = panes <= 2
                    ? SplitNode.split("row", new float[]{1, 1},
                            new SplitNode[]{SplitNode.leaf(1), SplitNode.leaf(2)})
                    : SplitNode.split("row", new float[]{1, 1, 1},
                            new SplitNode[]{SplitNode.leaf(1), SplitNode.leaf(2), SplitNode.leaf(4)});
            // The weights swap along with the child order, so slot 0 keeps the 3-part share
            // whichever side it sits on.
            inner = barFirst
                    ? SplitNode.split("col", new float[]{1, 3}, new SplitNode[]{inner, SplitNode.leaf(0)})
                    : SplitNode.split("col", new float[]{3, 1}, new SplitNode[]{SplitNode.leaf(0), inner});
        } else {
            inner = panes <= 2
                    ? SplitNode.split("col", new float[]{1, 1},
                            new SplitNode[]{SplitNode.leaf(1), SplitNode.leaf(2)})
                    : SplitNode.split("col", new float[]{1, 1, 1},
                            new SplitNode[]{SplitNode.leaf(1), SplitNode.leaf(2), SplitNode.leaf(4)});
            inner = barFirst
                    ? SplitNode.split("row", new float[]{1, 4}, new SplitNode[]{inner, SplitNode.leaf(0)})
                    : SplitNode.split("row", new float[]{4, 1}, new SplitNode[]{SplitNode.leaf(0), inner});
        }
        if (!bar) return inner;
        // Worked example: panes 3, bar true, barLarge false, outerRow false and barFirst false
        // give col[3,1](row[4,1](leaf 0, col[1,1,1](1,2,4)), leaf 3). The bar gets 1/4, and slot 0
        // gets 4/5 of the remaining 3/4.
        return barLarge
                ? SplitNode.split("col", new float[]{4, 1}, new SplitNode[]{inner, SplitNode.leaf(3)})
                : SplitNode.split("col", new float[]{3, 1}, new SplitNode[]{inner, SplitNode.leaf(3)});
    }
}
