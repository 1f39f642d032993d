/*
 * Builds, normalizes and parses the desktop's LayoutConfig through static methods that keep no
 * state of their own; the public arrays are lookup tables. createDefaultLayout makes a first-run
 * config from the apps found in an AppRepository. parseLayout turns a saved JSON object into a
 * fresh config, clamping or whitelisting each field and falling back to defaults. assignSideSlots
 * moves a layout onto the main/side presets by switching the trees, then calling assignMediaSlots
 * and fillSideWidgets, which read the new trees' slot lists. fillPresetSlots restores boot-bound
 * apps. The font helpers convert old absolute sizes into a base plus relative multipliers.
 */
package app.desktop;

import app.action.ActionCatalog;
import app.action.AppRepository;
import app.action.LabelledText;
import app.action.MapLaunchHelper;
import app.engine.FloatMapManager;
import app.pet.CarStore;
import app.pet.PetRegistry;
import app.ui.ThemeColors;
import app.ui.WallpaperRenderer;
import app.voice.VoiceSearchHelper;
import layout.Arrangement;
import layout.CanvasLayout;
import layout.SegmentInfo;
import layout.LayoutPresets;
import layout.SplitNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 野菜桌面 · 默认布局、版式规整与存档解析（只操纵 LayoutConfig 的静态函数）。
 */
public abstract class DesktopLayouts {

    /**
     * Written into both weights and baseWeights of the default landscape tree's first two entries,
     * giving them a 6:1 ratio.
     */
    public static final float[] defaultWeights = {6.0F, 1.0F};
    /**
     * Candidate map packages passed to repo.firstInstalled in createDefaultLayout; the result
     * fills slot 0, or slot 0 falls back to the clock widget when it is null.
     */
    public static final String[] mapPackages = {"com.autonavi.amapauto", "com.autonavi.amapautolite", "com.autonavi.minimap",
            "com.baidu.naviauto", "com.baidu.BaiduMap", "com.tencent.map", "com.google.android.apps.maps", "net.osmand",
            "net.osmand.plus"};
    /**
     * Candidate music packages; createDefaultLayout only adds the one repo.firstInstalled returns
     * to the dock, never to a slot.
     */
    public static final String[] musicPackages = {"com.tencent.qqmusiccar", "com.tencent.qqmusic", "com.kugou.android",
            "com.netease.cloudmusic", "cn.kuwo.kwmusiccar", "cn.kuwo.player", "com.kugou.android.lite",
            "com.spotify.music", "com.google.android.apps.youtube.music"};
    /**
     * Candidate video packages, used the same way as the music list: only the one
     * repo.firstInstalled returns goes into the dock.
     */
    public static final String[] videoPackages = {"com.ss.android.ugc.aweme", "tv.danmaku.bili", "com.smile.gifmaker",
            "com.tencent.qqlive", "com.qiyi.video", "com.youku.phone", "com.google.android.youtube"};
    /**
     * First candidates used to fill the dock toward six entries; each is offered only when
     * repo.isInstalled reports it, and it goes through addPreferredApp.
     */
    public static final String[] browserPackages = {"com.android.settings", "com.android.chrome", "com.android.browser",
            "com.via.browser", "com.tencent.mm"};
    /**
     * Snap targets for snapFontStep and applyFontScales; a value within 2.5% of a step snaps to
     * it, e.g. 113 snaps to 115 because |113-115| = 2 ≤ 2.875.
     */
    public static final int[] fontSteps = {90, 100, 115, 130};
    /**
     * Same steps as fontSteps but with the 100 entry set to 0, which migrateSlotScale skips,
     * because values near 100% are already returned as 0 (follow) before the step loop.
     */
    public static final int[] slotFontSteps = {90, 0, 115, 130};
    /**
     * Order in which widget keys are handed to empty side slots; fillSideWidgets and the last
     * fallback of assignMediaSlots take the first key not yet used.
     */
    public static final String[] sidePanelKeys = {"media", "lyrics", "weather", "clock", "shortcuts", "dest", "parking"};

    /** 开机固定：把已装的绑定应用放回各自格位（小组件格、信息条格不动）；返回是否有格位被改写。 */
    public static boolean fillPresetSlots(LayoutConfig st, Predicate<String> installed) {
        // Nothing is touched and false is returned when boot fixing is off or no bindings are
        // stored.
        if (!st.bootFixed || st.bootApps.isEmpty()) return false;
        // fixed keeps slot→package choices in bootApps iteration order; fixedSet holds the same
        // packages for quick membership tests in the later passes.
        LinkedHashMap<Integer, String> fixed = new LinkedHashMap<>();
        HashSet<String> fixedSet = new HashSet<>();
        for (Map.Entry<Integer, String> e : ((Map<Integer, String>) st.bootApps).entrySet()) {
            int idx = e.getKey();
            String pkg = e.getValue();
            // Indices outside the slots array and blank packages are skipped, so later
            // st.slots[idx] accesses stay in range.
            if (idx < 0 || idx >= st.slots.length || pkg == null || pkg.isEmpty()) continue;
            if (fixedSet.contains(pkg)) continue; // 同一应用只认首个格位
            // An uninstalled package is not restored, and its slot keeps whatever it holds now.
            if (!installed.test(pkg)) continue;
            WidgetSpec s = st.slots[idx];
            // A slot that currently holds a widget or an info bar keeps it, and that binding is
            // ignored for this run.
            if (s != null && (s.isWidget() || s.isBar())) continue;
            fixed.put(idx, pkg);
            fixedSet.add(pkg);
        }
        if (fixed.isEmpty()) return false;
        boolean changed = false;
        // Second pass removes other copies of each fixed package so it ends up only in its bound
        // slot: plain package slots are emptied, and info bars have the package taken out through
        // removeWidget.
        for (int i = 0; i < st.slots.length; i++) {
            if (fixed.containsKey(i)) continue;
            WidgetSpec s = st.slots[i];
            if (s == null) continue;
            if (s.isPackage() && fixedSet.contains(s.pkg)) {
                st.slots[i] = new WidgetSpec(); changed = true;
            } else if (s.isBar()) {
                WidgetSpec cur = s;
                for (String pkg : fixedSet) cur = cur.removeWidget(pkg);
                // A change is detected by reference: the slot is rewritten and counted only when
                // removeWidget hands back a different object.
                if (cur != s) { st.slots[i] = cur; changed = true; }
            }
        }
        // Third pass writes each binding; a slot that already holds exactly that package is left
        // as is and does not count as a change.
        for (Map.Entry<Integer, String> e : fixed.entrySet()) {
            WidgetSpec s = st.slots[e.getKey()];
            if (s == null || !s.isPackage() || !e.getValue().equals(s.pkg)) {
                st.slots[e.getKey()] = WidgetSpec.forPackage(e.getValue());
                changed = true;
            }
        }
        return changed;
    }

    /** 非 0 时夹到 30~400；0 = 跟随。 */
    public static int clampPercent(int v) { return v <= 0 ? 0 : Math.max(30, Math.min(400, v)); }

    /**
     * Example: 0 or any negative value gives the follow label, and 120 gives "120%".
     */
    public static String percentLabel(int pct) { return pct <= 0 ? "跟随" : pct + "%"; }

    /**
     * Rebuilds the bindings from the current slots: each package slot i maps to its package, and
     * widget, bar or empty slots leave no entry. Clearing first drops bindings for slots that no
     * longer hold a package. A package in two slots is recorded under both indices, and
     * fillPresetSlots later keeps only the first it meets.
     */
    public static void rebuildBootApps(LayoutConfig st) {
        st.bootApps.clear();
        for (int i = 0; i < st.slots.length; i++) {
            WidgetSpec s = st.slots[i];
            if (s != null && s.isPackage()) st.bootApps.put(i, s.pkg);
        }
    }

    /** 无存档时的默认布局：三栏版式，地图/媒体/萌宠/信息条四格，并按已装应用预填 dock。 */
    public static LayoutConfig createDefaultLayout(AppRepository repo) {
        LayoutConfig st = new LayoutConfig();
        // Landscape starts from the "three_bar" preset; its name becomes layoutId, and the
        // portrait preset is derived from the same name below.
        SegmentInfo preset = LayoutPresets.findPresetForOrientation("three_bar", false);
        st.layoutId = preset.name;
        st.landscapeLayout = preset.range.buildLayout();
        // Both the current and base weights are overwritten, so the tree also returns to 6:1 if it
        // is reset to its base weights.
        st.landscapeLayout.weights[0] = st.landscapeLayout.baseWeights[0] = defaultWeights[0];
        st.landscapeLayout.weights[1] = st.landscapeLayout.baseWeights[1] = defaultWeights[1];
        SegmentInfo pPreset = LayoutPresets.findPresetForOrientation(
                LayoutPresets.toPortraitName(preset.name), true);
        st.portraitLayoutId = pPreset.name;
        st.portraitLayout = pPreset.range.buildLayout();
        // 首个已装地图；满足条件时改用 FloatMapManager 的高德包并开悬浮球
        String mapPkg = repo.firstInstalled(mapPackages);
        // When isNotSystemUid is true, a package from FloatMapManager.AMAP_PACKAGES replaces the
        // general map choice if one is installed, and the floating ball is turned on even when
        // none is.
        if (MapLaunchHelper.isNotSystemUid()) {
            String mm = repo.firstInstalled(FloatMapManager.AMAP_PACKAGES);
            if (mm != null) mapPkg = mm;
            st.ballOn = true;
        }
        String music = repo.firstInstalled(musicPackages);
        String video = repo.firstInstalled(videoPackages);
        // An installed map takes slot 0 and locks it; without one, slot 0 becomes the clock widget
        // and stays unlocked.
        if (mapPkg != null) { st.slots[0] = WidgetSpec.forPackage(mapPkg); st.locked[0] = true; }
        else st.slots[0] = WidgetSpec.ofWidget("clock");               // 无地图降格时钟
        st.slots[1] = WidgetSpec.ofWidget("media");
        st.slots[2] = WidgetSpec.ofWidget("pet:xiaoye");
        // Slot 3 becomes an info bar with four entries; the second argument is null.
        st.slots[3] = WidgetSpec.ofBar(Arrays.asList("weather", "quick:wifi,bt,vol", "satellite", "monitor"), null);
        st.bootAutoStart = true;
        st.petLyrics = true;
        // The dock starts with map, music and video in that order; addAppIfAbsent ignores nulls
        // and duplicates, so missing categories leave no gap.
        addAppIfAbsent(st, mapPkg);
        addAppIfAbsent(st, music);
        addAppIfAbsent(st, video);
        // dock 补足到 6 个：先已装的候选应用，再按应用列表顺序
        ArrayList<LabelledText> all = repo.snapshot();
        // Browser candidates come first and stop at six; addPreferredApp may store a same-named
        // app with a higher carScore instead of the candidate itself.
        for (String b : browserPackages) { if (st.dockApps.size() >= 6) break; if (repo.isInstalled(b)) addPreferredApp(st, repo, all, b); }
        // Then entries of the repository snapshot are offered in order until the dock holds six.
        // Duplicates and same-named apps are rejected, so many entries can pass without adding
        // anything.
        for (int i = 0; i < all.size() && st.dockApps.size() < 6; i++) {
            addPreferredApp(st, repo, all, all.get(i).key);
        }
        return st;
    }

    /** 改为主副栏版式：主应用（地图优先）放到槽 0 并锁定，其余包格换成小组件，再补齐副栏。 */
    public static void assignSideSlots(LayoutConfig st, PermissionWizard wizard) {
        // needed decides whether the method changes anything at all.
        boolean needed = false;
        // A non-canvas tree in either orientation that sits on a stage preset forces the
        // conversion.
        for (boolean s : new boolean[]{false, true}) {
            if (!st.isCanvasLayout(s) && LayoutPresets.isStagePreset(st.layoutKey(s))) { needed = true; break; }
        }
        if (!needed) {
            // 非舞台版式：只有存在可替换的包格/信息条时才处理
            ArrayList<Integer> merged = mergedSlotList(st);
            // Primary slot comes from findPrimarySlot: a map package first, then one accepted by
            // the wizard's predicate.
            int primary = findPrimarySlot(st, merged, wizard);
            for (int idx : merged) {
                WidgetSpec s = st.slots[idx];
                // Work is needed when some package slot other than the primary exists, or a bar
                // still holds resolved app names. A config whose only package is the primary map,
                // with bars holding only widgets, returns unchanged.
                if (s != null && (s.isPackage() && idx != primary || s.isBar() && !s.resolvedNames().isEmpty())) { needed = true; break; }
            }
            if (!needed) return;
        }
        // Search order: slots in either tree first, then every other index, so a main app sitting
        // in a slot outside both trees can still be found.
        ArrayList<Integer> slots = mergedSlotList(st);
        for (int i = 0; i < st.slots.length; i++) if (!slots.contains(i)) slots.add(i);
        String mainPkg = null;
        // mainPkg is the first map package in that order, or else the first package the wizard's
        // predicate accepts; this search covers more slots than findPrimarySlot.
        for (int idx : slots) if (isSlotFilled(st, idx) && FloatMapManager.isMapPackage(st.slots[idx].pkg)) { mainPkg = st.slots[idx].pkg; break; }
        if (mainPkg == null) for (int idx : slots) if (isSlotFilled(st, idx) && ((Predicate<String>) wizard.sp).test(st.slots[idx].pkg)) { mainPkg = st.slots[idx].pkg; break; }
        // sideSrcIdx is the lowest array index holding mainPkg, found in array order rather than
        // search order.
        int sideSrcIdx = -1;
        if (mainPkg != null) {
            for (int i = 0; i < st.slots.length; i++) {
                if (isSlotFilled(st, i) && mainPkg.equals(st.slots[i].pkg)) { sideSrcIdx = i; break; }
            }
        }
        SegmentInfo mainPreset = LayoutPresets.findPreset("main_side");
        SegmentInfo pPreset = LayoutPresets.findPreset("p_main_side");
        // Both orientations move to the main_side presets; this comes before assignMediaSlots and
        // fillSideWidgets because they read slot lists from the current trees.
        st.setLayoutFields(false, mainPreset.name, mainPreset.range.buildLayout());
        st.setLayoutFields(true, pPreset.name, pPreset.range.buildLayout());
        if (mainPkg != null) {
            // The first copy of the main app is emptied so it is not in two slots; remaining
            // copies become non-primary package slots, which assignMediaSlots then replaces.
            if (sideSrcIdx >= 0 && sideSrcIdx != 0) st.slots[sideSrcIdx] = new WidgetSpec();
            st.slots[0] = WidgetSpec.forPackage(mainPkg);
            st.locked[0] = true;
        }
        applyDefaultSides(st);
        assignMediaSlots(st, wizard);
        // The predicate taken from wizard.ctx decides which package slot fillSideWidgets treats as
        // the primary one and skips.
        Predicate<String> sideFilter = (Predicate<String>) wizard.ctx;
        fillSideWidgets(st, false, sideFilter);
        fillSideWidgets(st, true, sideFilter);
    }

    /** 把应用依次填进快捷栏的空位（已有的跳过，没有空位即停）。 */
    public static void fillMissingSlots(LayoutConfig st, boolean side, ArrayList<String> pkgs) {
        // Works on a copy of the current quick cells, where "" marks a free cell; each placed
        // package is written into the copy so the next one takes a different cell.
        ArrayList<String> side2 = new ArrayList<>(st.quickCells(side));
        for (String pkg : pkgs) {
            if (side2.contains(pkg)) continue;
            // Stops entirely when no cell is free. Example: cells [a, "", b, ""] with packages [b,
            // c, d, e]: b is skipped, c goes to cell 1, d to cell 3, and e is dropped.
            int free = side2.indexOf("");
            if (free < 0) return;
            st.setQuickApp(side, free, pkg);
            side2.set(free, pkg);
        }
    }

    /**
     * Limits the number of shown destinations to 0..8, e.g. 12 becomes 8 and -1 becomes 0,
     * matching the cap of eight parsed destinations.
     */
    public static int clampDestShow(int v) { return Math.max(0, Math.min(8, v)); }

    /** 主应用格：先找地图，再找 mainFilter 认可的应用；都没有返回 -1。 */
    public static int findPrimarySlot(LayoutConfig st, ArrayList<Integer> slots, PermissionWizard wizard) {
        // Maps are checked across the whole list first, so a map in a later slot beats an accepted
        // app in an earlier one; -1 means neither test matched.
        for (int idx : slots) if (isSlotFilled(st, idx) && FloatMapManager.isMapPackage(st.slots[idx].pkg)) return idx;
        for (int idx : slots) if (isSlotFilled(st, idx) && ((Predicate<String>) wizard.sp).test(st.slots[idx].pkg)) return idx;
        return -1;
    }

    /** 空格依次填入尚未出现的副栏小组件（主应用格除外）。 */
    public static void fillSideWidgets(LayoutConfig st, boolean th, Predicate<String> installed) {
        // Canvas layouts are left untouched.
        if (st.isCanvasLayout(th)) return;
        // primarySrc defaults to 0, so slot 0 is skipped even when no package slot passes the
        // filter.
        int primarySrc = 0;
        for (Integer idx : st.currentTree(th).slotList()) {
            WidgetSpec s = st.slots[idx];
            if (s != null && s.isPackage() && installed.test(s.pkg)) { primarySrc = idx; break; }
        }
        // Starts from the keys already present in this orientation, bars included, so no key is
        // handed out twice.
        Set<String> usedChips = collectSlotPackages(st, th);
        for (Integer idx : st.currentTree(th).slotList()) {
            if (idx == primarySrc) continue;
            WidgetSpec s = st.slots[idx];
            // Only null or empty specs are filled.
            if (s != null && !s.isEmptySpec()) continue;
            String next = null;
            for (String cand : sidePanelKeys) {
                if (!usedChips.contains(cand)) { next = cand; break; }
            }
            // Once all seven keys are in use, the remaining empty slots stay empty. Example: tree
            // slots 0 (map), 1 (media), 2 and 3 empty: slot 2 gets lyrics and slot 3 gets weather.
            if (next == null) return;
            usedChips.add(next);
            st.slots[idx] = WidgetSpec.ofWidget(next);
        }
    }

    /** 舞台版式换成主副栏预设；返回换了几个方向。 */
    public static int applyDefaultSides(LayoutConfig st) {
        // Counts the orientations switched, 0 to 2; canvas trees and non-stage presets are
        // skipped.
        int sided = 0;
        for (boolean th : new boolean[]{false, true}) {
            if (st.isCanvasLayout(th)) continue;
            if (!LayoutPresets.isStagePreset(st.layoutKey(th))) continue;
            SegmentInfo target = LayoutPresets.findPreset(th ? "p_main_side" : "main_side");
            st.setLayoutFields(th, target.name, target.range.buildLayout());
            sided++;
        }
        return sided;
    }

    /** 非主应用的包格与信息条里的应用换成小组件，应用移进快捷栏；返回处理的格数。 */
    public static int assignMediaSlots(LayoutConfig st, PermissionWizard wizard) {
        ArrayList<Integer> slots = mergedSlotList(st);
        int primarySrc = findPrimarySlot(st, slots, wizard);
        // Replaceable slots use the same test as assignSideSlots: non-primary package slots and
        // bars holding resolved app names.
        ArrayList<Integer> replaceable = new ArrayList<>();
        for (int idx : slots) {
            WidgetSpec s = st.slots[idx];
            if (s == null) continue;
            if (s.isPackage() && idx != primarySrc || s.isBar() && !s.resolvedNames().isEmpty()) replaceable.add(idx);
        }
        // The predicate from wizard.onChange decides whether a displaced app counts as music when
        // a widget key is chosen.
        Predicate<String> music = (Predicate<String>) wizard.onChange;
        // Returns 0 before anything changes when no slot qualifies.
        if (replaceable.isEmpty()) return 0;
        // Keys in use are gathered from both orientations, so a key shown in either one is not
        // reused.
        Set<String> used = collectSlotPackages(st, false);
        used.addAll(collectSlotPackages(st, true));
        ArrayList<String> mgr = new ArrayList<>();
        for (int idx : replaceable) {
            WidgetSpec s = st.slots[idx];
            String pkg = null;
            // Every resolved app is removed from the bar and queued for the quick bars, and the
            // first one is remembered. A bar with other content left stays in place without a new
            // key; a bar left empty becomes a widget chosen from its first app.
            if (s != null && s.isBar()) {
                for (String app : s.resolvedNames()) {
                    s = s.removeWidget(app);
                    mgr.add(app);
                    if (pkg == null) pkg = app;
                }
                if (!s.isEmptySpec()) { st.slots[idx] = s; continue; }
            }
            else if (s != null && s.isPackage()) {
                pkg = s.pkg; mgr.add(pkg);
            }
            else continue;
            String chip = null;
            // Key choice: a music app takes media, then lyrics; any other app, or music once both
            // are used, takes shortcuts; then the first unused sidePanelKeys entry; clock last,
            // even if already used. Example: three music slots get media, lyrics, shortcuts.
            if (music.test(pkg) && !used.contains("media")) chip = "media";
            else if (music.test(pkg) && !used.contains("lyrics")) chip = "lyrics";
            else if (!used.contains("shortcuts")) chip = "shortcuts";
            else {
                for (String cand : sidePanelKeys) {
                    if (!used.contains(cand)) { chip = cand; break; }
                }
            }
            if (chip == null) chip = "clock";
            used.add(chip);
            st.slots[idx] = WidgetSpec.ofWidget(chip);
        }
        // Displaced apps go to the quick bars of both orientations in the order they were taken
        // out; apps already present are skipped and overflow is dropped.
        fillMissingSlots(st, false, mgr);
        fillMissingSlots(st, true, mgr);
        // The count includes bars that kept other content and so received no key.
        return replaceable.size();
    }

    /** 解析存档 JSON 为新的 LayoutConfig；既无 slots 也无 layout 时不是存档，抛 JSONException。 */
    public static LayoutConfig parseLayout(JSONObject o) throws JSONException {
        if (!o.has("slots") && !o.has("layout")) throw new JSONException("不是野菜桌面的存档文件");
        LayoutConfig st = new LayoutConfig();
        // 横竖版式：对象为整棵树，否则按预设名取
        Object lo = o.opt("layout");
        // An object under "layout" is a full tree with id defaulting to "custom"; otherwise the
        // value is a preset name, normalized and then built for landscape.
        if (lo instanceof JSONObject) {
            st.landscapeLayout = SplitNode.fromJson((JSONObject) lo);
            st.layoutId = o.optString("layoutId", "custom");
        } else {
            st.layoutId = LayoutPresets.normalizePresetName(o.optString("layout", null));
            st.landscapeLayout = LayoutPresets.findPresetForOrientation(st.layoutId, false).range.buildLayout();
        }
        // Without a portrait tree, portrait always falls back to p_main_side instead of being
        // derived from the landscape preset.
        Object plo = o.opt("portraitLayout");
        if (plo instanceof JSONObject) {
            st.portraitLayout = SplitNode.fromJson((JSONObject) plo);
            st.portraitLayoutId = o.optString("portraitLayoutId", "custom");
        } else {
            st.portraitLayoutId = "p_main_side";
            st.portraitLayout = LayoutPresets.findPresetForOrientation("p_main_side", true).range.buildLayout();
        }
        // 自由画布、画布底稿与预设树；单项坏掉只丢该项
        {
            JSONObject cv = o.opt("canvas") instanceof JSONObject ? (JSONObject) o.opt("canvas") : null;
            // Each canvas is parsed in its own try, and applyCanvas runs inside it only when its
            // "On" flag is set; a JSONException from either drops just that canvas.
            if (cv != null) try { st.landscapeCanvas = CanvasLayout.fromJson(cv); if (o.optBoolean("canvasOn", false)) st.applyCanvas(st.landscapeCanvas, false); } catch (JSONException bad) { st.landscapeCanvas = null; }
            cv = o.opt("portraitCanvas") instanceof JSONObject ? (JSONObject) o.opt("portraitCanvas") : null;
            if (cv != null) try { st.portraitCanvas = CanvasLayout.fromJson(cv); if (o.optBoolean("portraitCanvasOn", false)) st.applyCanvas(st.portraitCanvas, true); } catch (JSONException bad) { st.portraitCanvas = null; }
            cv = o.opt("canvasBase") instanceof JSONObject ? (JSONObject) o.opt("canvasBase") : null;
            try { st.landscapeCanvasBase = cv != null ? CanvasLayout.fromJson(cv) : null; } catch (JSONException bad) { st.landscapeCanvasBase = null; }
            cv = o.opt("portraitCanvasBase") instanceof JSONObject ? (JSONObject) o.opt("portraitCanvasBase") : null;
            try { st.portraitCanvasBase = cv != null ? CanvasLayout.fromJson(cv) : null; } catch (JSONException bad) { st.portraitCanvasBase = null; }
            // Preset banks are read entry by entry, so a broken bank loses only itself.
            readCanvasPresets(o.optJSONObject("presetTrees"), st.presetTrees);
            readCanvasPresets(o.optJSONObject("portraitPresetTrees"), st.portraitPresetTrees);
            st.canvasAuto = o.optBoolean("canvasAuto", false);
            st.portraitCanvasAuto = o.optBoolean("portraitCanvasAuto", false);
        }
        // Without a stored flag, isPortraitPaired decides from the config built so far, so this
        // has to follow the tree parsing above.
        st.portraitFollow = o.has("portraitFollow") ? o.optBoolean("portraitFollow", true) : LayoutConfig.isPortraitPaired(st);
        {
            JSONArray sl = o.optJSONArray("slots");
            // Extra saved slots beyond the array length are ignored. Missing ones keep the
            // LayoutConfig defaults.
            if (sl != null) for (int i = 0; i < st.slots.length && i < sl.length(); i++) st.slots[i] = WidgetSpec.fromJson(sl.optJSONObject(i));
            // Entries are slot indices; out-of-range or non-numeric values (read as -1) are
            // ignored, and listed slots are only ever set to locked here, never unlocked.
            JSONArray lk = o.optJSONArray("locked");
            if (lk != null) for (int i = 0; i < lk.length(); i++) { int v = lk.optInt(i, -1); if (v >= 0 && v < st.locked.length) st.locked[v] = true; }
        }
        // 标准模式：active 只认 float/pip；另一模式解析失败回 null
        {
            JSONObject sm = o.optJSONObject("stdModes");
            if (sm != null) {
                String am = sm.optString("active", "");
                // Only "float" or "pip" is kept as active mode; the other snapshot is parsed only
                // when a mode is active, and JSON or runtime failures leave it null.
                st.activeMode = "float".equals(am) || "pip".equals(am) ? am : "";
                JSONObject other = sm.optJSONObject("other");
                if (other != null && !st.activeMode.isEmpty()) try { st.standardMode = StandardModeSnapshot.fromJson(other); } catch (JSONException | RuntimeException bad) { st.standardMode = null; }
            }
        }
        // 坞：老格式为数组，新格式为对象；坞项≤16、家项≤64、全屏≤200
        JSONArray dockArr = null;
        // A plain array is the old dock format holding just the app list; an object also carries
        // count, mode, home, full and keep-alive settings.
        Object dock = o.opt("dock");
        if (dock instanceof JSONArray) dockArr = (JSONArray) dock;
        else if (dock instanceof JSONObject) {
            JSONObject dj = (JSONObject) dock;
            dockArr = dj.optJSONArray("apps");
                // The count goes through pickInt with fallback 6 and the ITEM_COUNTS table; any
                // mode other than "main" becomes "window".
                st.dockCount = LayoutConfig.pickInt(dj.optInt("count", 6), 6, LayoutConfig.ITEM_COUNTS);
                st.dockMode = "main".equals(dj.optString("mode", "window")) ? "main" : "window";
                JSONObject home = dj.optJSONObject("home");
                // Home positions outside 0..63 are dropped.
                if (home != null) for (Iterator<String> it = home.keys(); it.hasNext(); ) { String k = it.next(); int v = home.optInt(k, -1); if (v >= 0 && v < 64) st.homeApps.put(k, v); }
                JSONArray fl = dj.optJSONArray("full");
                // Up to 200 full-screen apps are read, each removed from homeApps so no app stays
                // in both; this needs home to be read first.
                if (fl != null) for (int i = 0; i < fl.length() && i < 200; i++) { String pk = fl.optString(i, ""); if (!pk.isEmpty()) { st.fullApps.add(pk); st.homeApps.remove(pk); } }
                // keepAlive is clamped to 0..2, default 1.
                st.keepAlive = Math.max(0, Math.min(2, dj.optInt("keepAlive", 1)));
        }
        // 空串是占位，照收
        if (dockArr != null) for (int i = 0; i < dockArr.length() && i < 16; i++) { String pk = dockArr.optString(i, ""); if (pk.isEmpty() || !st.dockApps.contains(pk)) st.dockApps.add(pk); }
        // 快捷栏：只收 p:/l: 开头的键
        JSONObject qb = o.optJSONObject("quickBars");
        // Only keys prefixed "p:" or "l:" become quick bars; each keeps up to 16 cells, and empty
        // strings stay as free cells that fillMissingSlots can use.
        if (qb != null) for (Iterator<String> it = qb.keys(); it.hasNext(); ) {
            String k = it.next(); JSONObject bj = qb.optJSONObject(k);
            if (bj == null || !(k.startsWith("p:") || k.startsWith("l:"))) continue;
            ItemQueue bt = new ItemQueue();
                // The cell count goes through pickInt with fallback 5 and the SIZES_D table.
                bt.maxItems = LayoutConfig.pickInt(bj.optInt("count", 5), 5, LayoutConfig.SIZES_D);
                JSONArray cells = bj.optJSONArray("cells");
                if (cells != null) for (int i = 0; i < cells.length() && i < 16; i++) bt.items.add(cells.optString(i, ""));
            st.quickBars.put(k, bt);
        }
        JSONObject sg = o.optJSONObject("stage");
        if (sg != null) {
            // Thumbnail count, bottom placement and flip flags are read here because the tree
            // check below compares against them.
            st.thumbs = LayoutConfig.pickInt(sg.optInt("thumbs", 3), 3, LayoutPresets.ratioSplits); st.bottomDock = sg.optBoolean("bottom", true);
            st.landBottom = sg.optBoolean("landBottom", false);
            st.flip = sg.optBoolean("flip", false); st.landFlip = sg.optBoolean("landFlip", false);
            // live is clamped to 0..2.
            st.live = Math.max(0, Math.min(2, sg.optInt("live", 0)));
        }
        // 舞台版式：树与缩略格数/方向不符时按预设重建，沿用行权重
        for (boolean th : new boolean[]{false, true}) {
                // For stage presets, the tree is rebuilt from its preset when Arrangement.parse
                // fails or its thumb count, order flag or mirror flag differ from the stage
                // settings; row weights are copied from the old tree into the new one first.
                if (!LayoutPresets.isStagePreset(st.layoutKey(th))) continue;
                Arrangement arr = Arrangement.parse(st.currentTree(th));
                if (arr == null || arr.positions.length != st.thumbs || (arr.ordered != st.bottomFlag(th)) || arr.mirrored != (th ? st.flip : st.landFlip)) {
                    SplitNode gk = st.buildTree(LayoutPresets.findPreset(st.layoutKey(th)));
                    if (th) { LayoutPresets.copyRowWeights(st.portraitLayout, gk); st.portraitLayout = gk; }
                    else { LayoutPresets.copyRowWeights(st.landscapeLayout, gk); st.landscapeLayout = gk; }
                }
        }
        // switchLayout(false) runs only after both trees are final.
        if (st.portraitFollow) st.switchLayout(false);
        // 抽屉文件夹：id 不得含 @ 且不重复；动作项、已在别处的应用不收；空文件夹丢弃
        JSONObject dr = o.optJSONObject("drawer");
        JSONArray fd = dr != null ? dr.optJSONArray("folders") : null;
        // At most 60 folders are read; ids that are empty, contain "@" or repeat an earlier folder
        // are skipped, and names go through normalizeTitle and uniqueFolderName.
        if (fd != null) for (int i = 0; i < fd.length() && st.folders.size() < 60; i++) {
            JSONObject fo = fd.optJSONObject(i);
            String id = fo != null ? fo.optString("id", "") : "";
            if (id.isEmpty() || id.contains("@") || st.findFolder(id) != null) continue;
            ItemGroup f = new ItemGroup(id, st.uniqueFolderName(LayoutConfig.normalizeTitle(fo.optString("name", "")), null));
            JSONArray fapps = fo.optJSONArray("apps");
            for (int j = 0; fapps != null && j < fapps.length(); j++) {
                String pk = fapps.optString(j, "");
                // A package is kept only when it is not an action, not already in this folder and
                // not in an earlier folder; a folder left with no apps is discarded.
                if (!pk.isEmpty() && !LayoutConfig.isAction(pk) && !f.items.contains(pk) && st.folderContaining(pk) == null) f.items.add(pk);
            }
            if (!f.items.isEmpty()) st.folders.add(f);
        }
        JSONObject ad = o.optJSONObject("appDpi");
        // Per-app DPI values of 0 or less are dropped, others clamped to 100..500, e.g. 80 becomes
        // 100 and 600 becomes 500.
        if (ad != null) for (Iterator<String> it = ad.keys(); it.hasNext(); ) { String k = it.next(); int d = ad.optInt(k, 0); if (d > 0) st.appDpi.put(k, Math.max(100, Math.min(500, d))); }
        int wd = o.optInt("windowDpi", 0);
        // 0 means no window DPI override.
        st.windowDpi = wd > 0 ? Math.max(100, Math.min(500, wd)) : 0;
        st.windowSequential = o.optBoolean("windowSequential", false);
        st.bootFixed = o.optBoolean("bootFixed", false);
        JSONObject ba = o.optJSONObject("bootApps");
        if (ba != null) for (Iterator<String> it = ba.keys(); it.hasNext(); ) {
            // Keys must parse as integers and fall in 0..63 with a non-empty package, otherwise
            // the entry is skipped.
            String k = it.next(); int i = -1; try { i = Integer.parseInt(k); } catch (NumberFormatException e) { continue; }
            String pk = ba.optString(k, "");
            if (i >= 0 && i < 64 && !pk.isEmpty()) st.bootApps.put(i, pk);
        }
        JSONObject bt = o.optJSONObject("touch");
        // Touch slop scale is clamped to 0.5..4, default 1.
        if (bt != null) st.slopScale = (float) Math.max(0.5, Math.min(4.0, bt.optDouble("slopScale", 1.0)));
        // widgets 先取出：appearance.islandMode 缺省时参考 widgets.islandLyrics
        JSONObject wg = o.optJSONObject("widgets");

        JSONObject ap = o.optJSONObject("appearance");
        if (ap != null) {
                st.theme = LayoutConfig.pickString(ap.optString("theme", "auto"), "auto", WallpaperRenderer.modeKeys);
                st.amapDayNight = ap.optBoolean("amapDayNight", false);
                int ac = ap.optInt("accent", 0); // 0=关；非 0 按不透明色映射
                // 0 keeps the accent off; any other value has its alpha forced opaque before
                // mapping, e.g. 0x00123456 is looked up as 0xFF123456.
                st.accent = ac == 0 ? 0 : ThemeColors.mapPresetColor(ac & 0xFFFFFF | 0xFF000000);
            st.islandTop = LayoutConfig.clampTo(ap.optInt("islandTop", 44), 0, 160);
            st.islandMaxWidth = LayoutConfig.clampTo(ap.optInt("islandMaxWidth", 460), 160, 760);
            st.islandFont = LayoutConfig.clampTo(ap.optInt("islandFont", 14), 11, 24);
                String icl = ap.optString("islandInk", null);
                // Ink and background accept a known key or a hex color string, otherwise they fall
                // back to their defaults.
                st.islandInk = icl != null && (Arrays.asList(WallpaperRenderer.inkKeys).contains(icl) || WallpaperRenderer.isHexColor(icl)) ? icl : "ink";
                String ibg = ap.optString("islandBg", null);
                st.islandBg = ibg != null && (Arrays.asList(WallpaperRenderer.bgKeys).contains(ibg) || WallpaperRenderer.isHexColor(ibg)) ? ibg : "black";
            st.islandAlpha = LayoutConfig.clampTo(ap.optInt("islandAlpha", 100), 0, 100);
                st.islandEdge = LayoutConfig.pickString(ap.optString("islandEdge", "line"), "line", WallpaperRenderer.borderKeys);
            // 0 or negative means no fixed width; other values are clamped to 160..760.
            st.islandFixedWidth = ap.optInt("islandFixedWidth", 0); st.islandFixedWidth = st.islandFixedWidth <= 0 ? 0 : LayoutConfig.clampTo(st.islandFixedWidth, 160, 760);
            st.islandTwoLines = ap.optBoolean("islandTwoLines", false);
            // Stored coordinates are fractions; clampIslandCoord turns NaN or negative values into
            // -1 (unset) and caps the rest at 1.
            st.islandX = clampIslandCoord(ap.optDouble("islandX", -1)); st.islandY = clampIslandCoord(ap.optDouble("islandY", -1));
            st.portraitIslandX = clampIslandCoord(ap.optDouble("portraitIslandX", -1)); st.portraitIslandY = clampIslandCoord(ap.optDouble("portraitIslandY", -1));
                st.orientation = LayoutConfig.pickString(ap.optString("orientation", "auto"), "auto", LayoutConfig.ORIENTATIONS);
                String dp = ap.optString("dockPosition", "left");
                // Landscape dock position defaults to left and portrait to bottom; each side
                // accepts only the listed other values.
                st.dockPosition = "right".equals(dp) || "bottom".equals(dp) || "none".equals(dp) ? dp : "left";
                String pdp = ap.optString("portraitDockPosition", "bottom");
                st.portraitDockPosition = "right".equals(pdp) || "left".equals(pdp) || "none".equals(pdp) ? pdp : "bottom";
                st.dockSize = LayoutConfig.pickInt(ap.optInt("dockSize", 72), 72, LayoutConfig.SIZES_A);
                st.gap = LayoutConfig.pickInt(ap.optInt("gap", 8), 8, LayoutConfig.SIZES_B);
                st.statusBar = ap.optBoolean("statusBar", true);
                st.statusBarHeight = LayoutConfig.pickInt(ap.optInt("statusBarHeight", 42), 42, LayoutConfig.SIZES_C);
                st.statusSignal = ap.optBoolean("statusSignal", true);
                st.statusNet = ap.optBoolean("statusNet", true);
                st.statusGps = ap.optBoolean("statusGps", true);
                st.statusWifi = ap.optBoolean("statusWifi", true);
                st.statusBattery = ap.optBoolean("statusBattery", true);
                st.statusLunar = ap.optBoolean("statusLunar", false);
                st.statusWeather = ap.optBoolean("statusWeather", false);
                st.statusClock = LayoutConfig.pickString(ap.optString("statusClock", "auto"), "auto", LayoutConfig.AUTO_ON_OFF);
                st.fullscreen = ap.optBoolean("fullscreen", true);
                // 未存 hideNav 时跟随 fullscreen
                st.hideNav = ap.has("hideNav") ? ap.optBoolean("hideNav", true) : st.fullscreen;
                // Without a stored island mode, the default is "lyrics" when widgets.islandLyrics
                // is true and "tips" otherwise, which is why the widgets object is fetched before
                // this section.
                st.islandMode = LayoutConfig.pickString(ap.optString("islandMode", wg != null && wg.optBoolean("islandLyrics", false) ? "lyrics" : "tips"), "tips", LayoutConfig.ISLAND_MODES);
                st.wallpaperDay = ap.optString("wallpaperDay", "builtin:0");
            st.wallpaperNight = readWallpaperNight(ap);
            // Night dim is an index clamped to the range of SPACING_LABELS.
            st.wallpaperNightDim = Math.max(0, Math.min(LayoutConfig.SPACING_LABELS.length - 1, ap.optInt("wallpaperNightDim", 1)));
                st.wallpaperDim = Math.max(0, Math.min(60, ap.optInt("wallpaperDim", 20)));
                st.wallMusicFit = LayoutConfig.pickString(ap.optString("wallMusicFit", "blur"), "blur", LayoutConfig.BLUR_MODES);
                st.wallMusicFallback = ap.optString("wallMusicFallback", "builtin:0");
            JSONObject car = ap.optJSONObject("carousel");
            if (car != null) {
                JSONObject cd = car.optJSONObject("day"), cn = car.optJSONObject("night");
                // readStringList clears each id list first; minutes go through pickInt with
                // fallback 15 and the REFRESH_MINUTES table.
                if (cd != null) { readStringList(cd.optJSONArray("ids"), st.carouselDayIds); st.carouselDayMin = LayoutConfig.pickInt(cd.optInt("min", 15), 15, LayoutConfig.REFRESH_MINUTES); st.carouselShuffleDay = cd.optBoolean("shuffle", false); }
                if (cn != null) { readStringList(cn.optJSONArray("ids"), st.carouselNightIds); st.carouselNightMin = LayoutConfig.pickInt(cn.optInt("min", 15), 15, LayoutConfig.REFRESH_MINUTES); st.carouselShuffleNight = cn.optBoolean("shuffle", false); }
            }
                st.dockTransparency = Math.max(0, Math.min(100, ap.optInt("dockTransparency", 60)));
                st.dockFrost = ap.optBoolean("dockFrost", false);
                st.dockClock = ap.optBoolean("dockClock", true);
                st.dockIcon = clampDockIcon(ap.optInt("dockIcon", 60));
                st.dockNames = ap.optBoolean("dockNames", false);
                st.barTransparency = Math.max(0, Math.min(100, ap.optInt("barTransparency", 60)));
            JSONArray da = ap.optJSONArray("dests");
            if (da != null) {
                st.dests.clear();
                // Up to eight destinations are read, and only entries containing a tab are kept;
                // when none survive, two default entries are inserted.
                for (int i = 0; i < da.length() && i < 8; i++) { String d = da.optString(i, ""); if (d.contains("\t")) st.dests.add(d); }
                if (st.dests.isEmpty()) { st.dests.add("家\t"); st.dests.add("公司\t"); }
            }
                st.destShow = clampDestShow(ap.optInt("destShow", 0));
                st.destFill = ap.optBoolean("destFill", false);
                st.destCenter = ap.optBoolean("destCenter", false);
                // quickIcon outside the SIZE_LABELS range resets to 0; widget ink 0 means unset,
                // other values are made opaque.
                st.quickIcon = clampQuickIcon(ap.optInt("quickIcon", 0)); st.widgetInk = ap.optInt("widgetInk", 0); st.widgetInk = st.widgetInk == 0 ? 0 : st.widgetInk | 0xFF000000;
        }
        JSONObject vj = o.optJSONObject("voice");
        if (vj != null) {
                st.wakeWord = vj.optBoolean("wake", false);
                st.speakOn = vj.optBoolean("speak", true);
                String word = vj.optString("word", "").trim();
                // A wake word that fails isHanName is replaced by the default.
                st.word = LayoutConfig.isHanName(word) ? word : "你好野菜";
                String map = vj.optString("map", "").trim();
                // The nav map must look like a dotted package name with at least two segments,
                // e.g. "a.b" passes and "ab" becomes "".
                st.navMap = map.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") ? map : "";
                // The five-level value wins when present; otherwise the old three-level value is
                // converted.
                st.sensitivity = voiceSensitivity(vj.optInt("sens5", -1), vj.optInt("sens", 1));
                st.volume = clampVolume(vj.optInt("vol", 150));
                st.anywhere = vj.optBoolean("anywhere", false);
                st.replyOn = vj.optBoolean("reply", true);
                st.followOn = vj.optBoolean("follow", false);
                st.rate = clampRate(vj.optInt("rate", 120));
            st.engine = validPackageName(vj.optString("engine", ""));
            st.tone = clampTextLength(vj.optString("tone", ""));
            st.pitch = clampPitch(vj.optInt("pitch", 100));
            int vc = vj.optInt("cloud", 0);
            // An id that findVoiceById does not know resets to 0.
            st.cloud = VoiceSearchHelper.findVoiceById(vc) != null ? vc : 0; // 未知 id 回 0
        }

        JSONObject pj = o.optJSONObject("pet");
        if (pj != null) {
            st.fatigue = pj.optBoolean("fatigue", true);
                st.petBg = "card".equals(pj.optString("bg", "")) ? "card" : "soft";
                st.petClock = pj.optBoolean("clock", true);
                st.aiMark = pj.optBoolean("aiMark", true);
                st.petFloat = pj.optBoolean("float", false);
            String fid = pj.optString("floatId", "leaf"); st.floatId = PetRegistry.isKnownPet(fid) ? fid : "leaf";
            // Sizes outside 90..1000 are reset to 140 rather than clamped.
            int fs = pj.optInt("floatSize", 140); st.floatSize = fs < 90 || fs > 1000 ? 140 : fs;
                st.petOutfit = pj.optBoolean("outfit", true);
                String bd = pj.optString("birthday", "");
            // Birthday must be MM-DD with month 01-12 and day 01-31, e.g. "07-15" passes and
            // "7-15" becomes "".
            st.birthday = bd.matches("(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])") ? bd : "";
                String car = pj.optString("car", "");
                st.petCar = CarStore.isCarType(car) ? car : "";
                st.petLyrics = pj.optBoolean("lyrics", false);
        }
        // -1 marks that garden held no lyric line count, so the widget value is used later.
        int oldGardenLines = -1;
        JSONObject gj = o.optJSONObject("garden");
        if (gj != null) {
                st.layoutMode = LayoutConfig.pickString(gj.optString("layout", "classic"), "classic", LayoutConfig.LAYOUT_MODES);
            JSONObject anc = gj.optJSONObject("anchors");
            // Anchors outside 0..8 are dropped.
            if (anc != null) for (Iterator<String> it = anc.keys(); it.hasNext(); ) { String k = it.next(); int v = anc.optInt(k, -1); if (v >= 0 && v <= 8) st.anchors.put(k, v); }
            JSONObject posj = gj.optJSONObject("pos");
            readPositions(posj, st.positions);
            readPositions(gj.optJSONObject("posPort"), st.positionsPortrait);
            JSONObject showj = gj.optJSONObject("show");
            if (showj != null) for (Iterator<String> it = showj.keys(); it.hasNext(); ) { String k = it.next(); st.shows.put(k, showj.optBoolean(k, true)); }
            JSONObject scj = gj.optJSONObject("scale");
            // Per-part scales are clamped to 50..200, default 100.
            if (scj != null) for (Iterator<String> it = scj.keys(); it.hasNext(); ) { String k = it.next(); st.scales.put(k, Math.max(50, Math.min(200, scj.optInt(k, 100)))); }
            // Old saves carry a clock size code instead of a scale: "l" adds nothing, "m" becomes
            // 76 and any other accepted code becomes 56.
            if (!st.scales.containsKey("clock")) { // 旧档时钟 S/M/L 码换成倍率
                String cs = LayoutConfig.pickString(gj.optString("clockSize", "l"), "l", LayoutConfig.SIZE_CODES);
                if (!"l".equals(cs)) st.scales.put("clock", "m".equals(cs) ? 76 : 56);
            }
                st.color = LayoutConfig.pickString(gj.optString("color", "auto"), "auto", LayoutConfig.TINT_MODES);
                // A missing value keeps the config's existing color, and the result is always made
                // opaque.
                st.customColor = gj.optInt("customColor", st.customColor) | 0xFF000000;
                JSONObject tj = gj.optJSONObject("tint");
                // Tints of 0 and the "lyric" key are skipped.
                if (tj != null) for (Iterator<String> it = tj.keys(); it.hasNext(); ) { String k = it.next(); int v = tj.optInt(k, 0); if (v != 0 && !"lyric".equals(k)) st.tints.put(k, v | 0xFF000000); } // 0=未自定义；补不透明
                st.leafCorner = Math.max(-1, Math.min(3, gj.optInt("leafCorner", -1)));
                st.backing = LayoutConfig.pickString(gj.optString("backing", "auto"), "auto", LayoutConfig.SHADOW_MODES);
                st.dim = Math.max(0, Math.min(60, gj.optInt("dim", 0)));
                st.onStart = gj.optBoolean("onStart", false);
            float lw = (float) gj.optDouble("lyricW", 0), lh = (float) gj.optDouble("lyricH", 0);
            // Lyric box size is accepted only when both sides are within (0.02, 1]; otherwise the
            // defaults stay.
            if (lw > 0.02f && lh > 0.02f && lw <= 1f && lh <= 1f) { st.lyricW = lw; st.lyricH = lh; }
            float lwp = (float) gj.optDouble("lyricWPort", 0), lhp = (float) gj.optDouble("lyricHPort", 0);
            if (lwp > 0.02f && lhp > 0.02f && lwp <= 1f && lhp <= 1f) { st.lyricWPort = lwp; st.lyricHPort = lhp; }
            // 无竖屏位置且固定竖屏的旧档：横屏位置与尺寸挪给竖屏
            if (!gj.has("posPort") && "portrait".equals(st.orientation)) { st.positionsPortrait.putAll(st.positions); st.positions.clear(); st.lyricWPort = st.lyricW; st.lyricHPort = st.lyricH; st.lyricW = st.lyricH = 0f; }
            JSONObject look = gj.optJSONObject("look"), alook = gj.optJSONObject("immerseLook");
            // A stored style object wins; otherwise the style is built from a preset name, which
            // may be null.
            st.lyricLook = look != null ? LyricStyle.fromJson(look) : LyricStyle.fromPreset(gj.optString("lyricStyle", null));
            st.immerseLook = alook != null ? LyricStyle.fromJson(alook) : LyricStyle.fromPreset(gj.optString("immerseStyle", null));
            st.immersePct = Math.max(60, Math.min(200, gj.optInt("immersePct", 100)));
                st.immerseAlign = LayoutConfig.pickString(gj.optString("immerseAlign", "auto"), "auto", LayoutConfig.ALIGN_MODES);
            String cbg = gj.optString("bg", "");
            // The background must be "builtin:" plus digits or start with "lib:", otherwise it
            // becomes "".
            st.gardenBg = cbg == null || (!cbg.matches("builtin:\\d+") && !cbg.startsWith("lib:")) ? "" : cbg;
            String abg = gj.optString("immerseBg", "cover");
            // Immersive background also accepts "cover" and "home"; anything unrecognised becomes
            // "cover".
            st.immerseBg = "cover".equals(abg) || "home".equals(abg) ? abg : (abg != null && (abg.matches("builtin:\\d+") || abg.startsWith("lib:")) ? abg : "cover");
            readImmersePositions(gj.optJSONObject("immersePos"), st.immersePos);
            readImmersePositions(gj.optJSONObject("immersePosPort"), st.immersePosPort);
            JSONArray ih = gj.optJSONArray("immerseHidden");
            for (int i = 0; ih != null && i < ih.length(); i++) { // 只收已知部件名
                String pk = ih.optString(i, "");
                // Only names listed in CARD_PARTS are accepted.
                for (String part : LayoutConfig.CARD_PARTS) if (part.equals(pk)) st.immerseHidden.add(pk);
            }
            // Recorded only when garden holds lyricLines, so older saves fall back to the widget
            // value.
            if (gj.has("lyricLines")) oldGardenLines = LayoutConfig.pickInt(gj.optInt("lyricLines", 0), 0, LayoutConfig.SHADOW_PX);         }

        if (wg != null) {
                st.weatherMode = "manual".equals(wg.optString("weatherMode")) ? "manual" : "auto";
                st.weatherCityId = wg.optString("weatherCityId", null);
                st.weatherCityName = wg.optString("weatherCityName", null);
                // Lyric offset is clamped to ±3000 ms.
                st.lyricOffsetMs = Math.max(-3000, Math.min(3000, wg.optInt("lyricOffsetMs", 0)));
                st.lyricOnline = wg.optBoolean("lyricOnline", true);
                st.widgetLyricLines = LayoutConfig.pickInt(wg.optInt("lyricLines", 0), 0, LayoutConfig.SIZE_SPANS);
                st.lyricCenter = wg.optBoolean("lyricCenter", false);
                st.coverSpin = wg.optBoolean("coverSpin", true);
                // Cover size is clamped to 100..300 percent.
                st.mediaCoverPct = LayoutConfig.clampTo(wg.optInt("mediaCoverPct", 100), 100, 300);
                st.widgetLyricLook = wg.optJSONObject("lyricLook") != null ? LyricStyle.fromJson(wg.optJSONObject("lyricLook")) : LyricStyle.fromPreset(null);
                st.musicApp = wg.optString("musicApp", "").trim();
                st.clockLunar = wg.optBoolean("clockLunar", false);
            JSONObject lm = wg.optJSONObject("lyricModes");
            if (lm != null) for (Iterator<String> it = lm.keys(); it.hasNext(); ) { String k = it.next(); String v = lm.optString(k, ""); if (!v.isEmpty()) st.lyricModes.put(k, v); }
        }
        // 歌词页行数：garden 未存时取小组件的行数
        st.gardenLyricLines = oldGardenLines >= 0 ? oldGardenLines
                : LayoutConfig.pickInt(st.widgetLyricLines, 0, LayoutConfig.SHADOW_PX);
        JSONObject sj = o.optJSONObject("system");
        if (sj != null) {
            st.autoTime = sj.optBoolean("autoTime", true);
            st.keepScreenOn = sj.optBoolean("keepScreenOn", false);
            st.releaseOnLock = sj.optBoolean("releaseOnLock", true);
            st.slotEdge = sj.optBoolean("slotEdge", true);
            st.dividers = sj.optBoolean("dividers", true);
            st.floatMapPkg = sj.optString("floatMapPkg", "").trim();
            // Floating map offsets are clamped to ±400.
            st.floatMapDx = Math.max(-400, Math.min(400, sj.optInt("floatMapDx", 0)));
            st.floatMapFocusHide = sj.optBoolean("floatMapFocusHide", true);
            st.floatMapDy = Math.max(-400, Math.min(400, sj.optInt("floatMapDy", 0)));
                st.perfTier = LayoutConfig.pickInt(sj.optInt("perfTier", 0), 0, new int[]{0, 1, 2, 3});
            // 0 means no UI DPI override; other values are clamped to 100..500.
            int ud = sj.optInt("uiDpi", 0); st.uiDpi = ud <= 0 ? 0 : Math.max(100, Math.min(500, ud));
                String df = sj.optString("digitFont", "round");
                // A file URI is kept as is; otherwise only "round" or "system" passes pickString.
                st.digitFont = LayoutConfig.isFileUri(df) ? df : LayoutConfig.pickString(df, "round", new String[]{"round", "system"});
            String uf = sj.optString("uiFace", "");
            // The UI face may be empty, a file URI or 1 to 60 letters, digits, "_", "." or "-";
            // anything else becomes "".
            st.uiFace = uf.isEmpty() || LayoutConfig.isFileUri(uf) || uf.matches("[A-Za-z0-9_.-]{1,60}") ? uf : "";
            // 0 turns the speed warning off; other values are clamped to 30..200.
            int sw = sj.optInt("speedWarn", 0); st.speedWarn = sw <= 0 ? 0 : Math.max(30, Math.min(200, sw));
                st.speedStyle = LayoutConfig.pickString(sj.optString("speedStyle", "bar"), "bar", LayoutConfig.GAUGE_STYLES);
            // Without a system section the config keeps LayoutConfig's own default here.
            st.bootAutoStart = sj.optBoolean("bootAutoStart", false);
        }
        // 有 font 段按四项倍率读；否则由旧的整体/小组件/歌词字号换算
        JSONObject fj = sj != null ? sj.optJSONObject("font") : null;
        // New saves store four multipliers directly; base is clamped to 80..200, the rest through
        // clampFontScale, and then absolute slot fonts are converted.
        if (fj != null) {
            int fb = fj.optInt("base", 100), fu = fj.optInt("ui", 100), fw = fj.optInt("widget", 100), fl = fj.optInt("lyric", 100);
            st.fontBase = Math.max(80, Math.min(200, fb)); st.fontUi = clampFontScale(fu);
            st.fontWidget = clampFontScale(fw); st.fontLyric = clampFontScale(fl);
            applySlotScales(st);
        } else {
            // Old saves go through applyFontScales; the widget scale falls back to the overall
            // fontScale when it is absent.
            applyFontScales(st, sj != null ? sj.optInt("fontScale", 100) : 100,
                    sj != null ? sj.optInt("widgetFontScale", sj.optInt("fontScale", 100)) : 100,
                    wg != null ? wg.optInt("lyricScale", 100) : 100);
        }

        JSONObject bj = o.optJSONObject("ball");
        if (bj != null) {
            st.ballOn = bj.optBoolean("on", false);
            st.ballAlways = bj.optBoolean("always", false);
                st.ballSize = LayoutConfig.pickInt(bj.optInt("size", 44), 44, LayoutConfig.PANEL_SIZES);
                st.ballAlpha = LayoutConfig.pickInt(bj.optInt("alpha", 50), 50, LayoutConfig.PANEL_SCALES);
                st.ballSnap = bj.optBoolean("snap", false);
                st.ballLock = bj.optBoolean("lock", false);
                // Tap and long-press actions are read with fallbacks "home" and "none".
                st.ballTap = LaunchAction.fromJson(bj.optJSONObject("tap"), "home", LaunchAction.ACTION_KINDS);
                st.ballLong = LaunchAction.fromJson(bj.optJSONObject("long"), "none", LaunchAction.ACTION_KINDS);
        }
        {
            JSONObject lj = o.optJSONObject("leaf");
            if (lj != null) {
                st.leafLock = lj.optBoolean("lock", false);
                st.leafLong = LaunchAction.fromJson(lj.optJSONObject("long"), ActionCatalog.gardenToggleAction.key, LaunchAction.ACTION_TARGETS);
            }
        }
        // The home key is read from the top level, not from a section, with its own fallback
        // action.
        st.homeKey = LaunchAction.fromJson(o.optJSONObject("homeKey"), ActionCatalog.homeFollowAction.key, LaunchAction.ACTION_PARAMS);
        {
            JSONArray ta = o.optJSONArray("tasks");
            // At most 20 tasks and 20 key maps are kept; non-object entries are skipped.
            if (ta != null) for (int i = 0; i < ta.length() && st.tasks.size() < 20; i++) { JSONObject t = ta.optJSONObject(i); if (t != null) st.tasks.add(Rule.fromJson(t)); }
            JSONArray km = o.optJSONArray("keyMaps");
            if (km != null) for (int i = 0; i < km.length() && st.keyMaps.size() < 20; i++) { JSONObject k = km.optJSONObject(i); if (k != null) st.keyMaps.add(KeyBinding.fromJson(k)); }
        }
        return st;
    }

    /**
     * Fills the map from each bank object; an empty key or "canvas" is skipped, and a bank that
     * fails to parse is dropped without stopping the rest.
     */
    public static void readCanvasPresets(JSONObject banks, LinkedHashMap<String, SplitNode> into) {
        if (banks == null) return;
        for (Iterator<String> it = banks.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONObject bank = banks.optJSONObject(k);
            if (bank == null || k.isEmpty() || "canvas".equals(k)) continue;
            try { into.put(k, SplitNode.fromJson(bank)); } catch (JSONException dropBadBank) { /* 单项坏不拖整档 */ }
        }
    }

    /** 与某档字号相差 2.5% 以内时返回该档，否则 0。 */
    public static int snapFontStep(float pct) {
        // Example: 98 returns 100 because |98-100| = 2 ≤ 2.5; 105 is too far from 100 and 115 and
        // returns 0.
        for (int i = 0; i < 4; i++) {
            int step = fontSteps[i];
            float stepF = step;
            if (Math.abs(pct - stepF) <= stepF * 0.025F) return step;
        }
        return 0;
    }

    /** 横竖两棵树的格号合并去重（保持顺序）。 */
    public static ArrayList<Integer> mergedSlotList(LayoutConfig st) {
        // Landscape slots come first, then portrait slots not yet present, e.g. [0,1,2,3] and
        // [0,2,4] give [0,1,2,3,4].
        Set<Integer> set = new LinkedHashSet<>(st.currentTree(false).slotList());
        set.addAll(st.currentTree(true).slotList());
        return new ArrayList<>(set);
    }

    /** 该方向树上已出现的小组件键（含信息条里的）。 */
    public static LinkedHashSet<String> collectSlotPackages(LayoutConfig st, boolean portrait) {
        // Gathers the widget field of widget slots and every entry of each bar's widgets list;
        // package slots add nothing.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Integer idx : st.currentTree(portrait).slotList()) {
            WidgetSpec s = st.slots[idx];
            if (s == null) continue;
            if (s.isWidget()) set.add(s.widget);
            if (s.isBar()) set.addAll(s.widgets);
        }
        return set;
    }

    /**
     * Trims, then requires a dotted name with at least two segments, e.g. " a.b_c " gives "a.b_c"
     * and "1a.b" gives "".
     */
    public static String validPackageName(String s) {
        String t = s == null ? "" : s.trim();
        return t.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") ? t : "";
    }

    /**
     * Speech pitch is clamped to 70..150.
     */
    public static int clampPitch(int v) { return Math.max(70, Math.min(150, v)); }

    /**
     * Speech rate is clamped to 50..300.
     */
    public static int clampRate(int v) { return Math.max(50, Math.min(300, v)); }

    /** 五档灵敏度 0~4（越界回 2）；无五档值时由旧三档换算为 1/2/4。 */
    public static int voiceSensitivity(int sens5, int sens) {
        // A five-level value of 0..4 is returned as is and 5 or more becomes 2; old values map
        // 0→1, 1→2, 2→4, and out-of-range ones are treated as 1.
        if (sens5 >= 0) return sens5 >= 5 ? 2 : sens5;
        if (sens < 0 || sens > 2) sens = 1;
        if (sens == 0) return 1;
        if (sens == 2) return 4;
        return 2;
    }

    /**
     * Text over 200 characters after trimming is discarded, not truncated.
     */
    public static String clampTextLength(String s) {
        String t = s == null ? "" : s.trim();
        return t.length() <= 200 ? t : "";
    }

    /**
     * Volume is clamped to 100..300.
     */
    public static int clampVolume(int v) { return Math.max(100, Math.min(300, v)); }

    /** 加入 dock：同名应用只留一个，优先车机版。 */
    public static void addPreferredApp(LayoutConfig st, AppRepository repo, ArrayList<LabelledText> all, String pkg) {
        // Rejects null, an exact duplicate, or any app whose name equals a dock entry's name;
        // String.valueOf turns a null name into "null", so two nameless apps count as the same.
        if (pkg == null) return;
        ArrayList<String> dock = st.dockApps;
        if (dock.contains(pkg)) return;
        String name = String.valueOf(repo.nameOf(pkg));
        for (String d : dock) {
            if (name.equals(String.valueOf(repo.nameOf(d)))) return;
        }
        // Among all apps with the same name, the package with a strictly higher carScore than the
        // current choice replaces it, so the highest score wins and earlier entries win ties.
        for (LabelledText t : all) {
            if (name.equals(String.valueOf(t.name))) {
                String key = t.key;
                if (carScore(key, t.label) > carScore(pkg, repo.labelOf(pkg))) pkg = key;
            }
        }
        dock.add(pkg);
    }

    /**
     * Appends pkg only when it is non-null and not already in the dock.
     */
    public static void addAppIfAbsent(LayoutConfig st, String pkg) {
        if (pkg == null) return;
        ArrayList<String> dock = st.dockApps;
        if (!dock.contains(pkg)) dock.add(pkg);
    }

    /** 非正值回 100，否则夹到 30~400。 */
    public static int clampFontScale(int v) { return v <= 0 ? 100 : Math.max(30, Math.min(400, v)); }

    /** 车机版打分：标签含“车机/汽车/车载”得 2 分，包名第三段起含 auto/car 再加 1。 */
    public static int carScore(String pkg, CharSequence label) {
        // Example: label with a car keyword and package "com.x.carplay" scores 3; "car.x.y" scores
        // 0 because the first two segments are never checked.
        String text = String.valueOf(label);
        int score = text.contains("车机") || text.contains("汽车") || text.contains("车载") ? 2 : 0;
        String[] parts = pkg.toLowerCase(Locale.ROOT).split("\\.");
        for (int i = 2; i < parts.length; i++) {
            if (parts[i].contains("auto") || parts[i].contains("car")) { score++; break; }
        }
        return score;
    }

    /** 读字符串数组：去空白、去重，最多 24 项。 */
    public static void readStringList(JSONArray arr, ArrayList<String> into) {
        // The target is cleared first, so a null array leaves it empty.
        into.clear();
        if (arr == null) return;
        for (int i = 0; i < arr.length() && into.size() < 24; i++) {
            String s = arr.optString(i, "").trim();
            if (!s.isEmpty() && !into.contains(s)) into.add(s);
        }
    }

    /**
     * Dock icon size is clamped to 50..90.
     */
    public static int clampDockIcon(int v) { return Math.max(50, Math.min(90, v)); }

    /**
     * Only a package slot counts as filled; widgets, bars and empty specs do not.
     */
    public static boolean isSlotFilled(LayoutConfig st, int idx) {
        WidgetSpec s = st.slots[idx];
        return s != null && s.isPackage();
    }

    /** 旧档整体/小组件/歌词字号换算为基准 + 三项倍率：选使倍率命中档位最多、且最接近 100 的基准。 */
    public static void applyFontScales(LayoutConfig st, int base, int widget, int lyric) {
        // Old inputs are clamped first: base 85..200, widget 80..200, lyric 80..300.
        int baseClamped = Math.max(85, Math.min(200, base));
        int widgetClamped = Math.max(80, Math.min(200, widget));
        int lyricClamped = Math.max(80, Math.min(300, lyric));
        // The UI target is base divided by 1.1, with 100 treated as 110, so base 100 or 110 both
        // give a target of 100.
        float uiTarget = (baseClamped == 100 ? 110 : baseClamped) / 1.1F;
        float widgetTarget = widgetClamped;
        float lyricTarget = lyricClamped;
        float[] targets = {uiTarget, widgetTarget, lyricTarget};
        // Candidates are 100 plus, for each target and step, the base that puts that target
        // exactly on that step, clamped to 80..200: 13 candidates in all.
        ArrayList<Integer> candidates = new ArrayList<>();
        candidates.add(100);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                candidates.add(Math.max(80, Math.min(200, Math.round(targets[i] * 100.0F / fontSteps[j]))));
            }
        }
        int bestHits = -1;
        int best = 100;
        // A candidate scores one hit per target that snaps to a step at that base; more hits win,
        // ties go to the base closest to 100, and earlier candidates win exact ties.
        for (int cand : candidates) {
            int hits = 0;
            for (int i = 0; i < 3; i++) {
                if (snapFontStep(targets[i] * 100.0F / cand) > 0) hits++;
            }
            if (hits > bestHits || hits == bestHits && Math.abs(cand - 100) < Math.abs(best - 100)) {
                best = cand;
                bestHits = hits;
            }
        }
        // Each multiplier is the snapped step or, failing that, the rounded clamped percent.
        // Example: base 100, widget 115, lyric 130 give targets 100/115/130, all hit at 100, so
        // the result is 100, 100, 115, 130.
        int[] result = {best, 0, 0, 0};
        for (int i = 0; i < 3; i++) {
            float pct = targets[i] * 100.0F / best;
            int step = snapFontStep(pct);
            if (step <= 0) step = clampFontScale(Math.round(pct));
            result[i + 1] = step;
        }
        st.fontBase = Math.max(80, Math.min(200, result[0]));
        st.fontUi = clampFontScale(result[1]);
        st.fontWidget = clampFontScale(result[2]);
        st.fontLyric = clampFontScale(result[3]);
        applySlotScales(st);
    }

    /** 格内绝对字号换成相对基准的倍率：约等于 100% 回 0（跟随），接近档位取档位。 */
    public static int migrateSlotScale(int abs, int base, int part) {
        // 0 or negative means no absolute size and returns 0 (follow).
        if (abs <= 0) return 0;
        // Percent of the reference size base×part/100; e.g. abs 115 with base 100 and part 100 is
        // 115, which snaps to the 115 step, and abs 101 returns 0.
        float pct = abs / (base * part / 100.0F) * 100.0F;
        if (Math.abs(pct - 100.0F) <= 2.5F) return 0;
        for (int i = 0; i < 4; i++) {
            int step = slotFontSteps[i];
            if (step > 0) {
                float stepF = step;
                if (Math.abs(pct - stepF) <= stepF * 0.025F) return step;
            }
        }
        return clampPercent(Math.round(pct));
    }

    /** 标为绝对字号的格位换算一次为相对倍率。 */
    public static void applySlotScales(LayoutConfig st) {
        // absoluteFont is cleared before converting, so a later call does not convert the same
        // slot twice; lyrics use fontLyric and other keys use fontWidget.
        for (WidgetSpec s : st.slots) {
            if (s != null && s.absoluteFont) {
                s.absoluteFont = false;
                if (s.isWidget()) {
                    s.fontSize = migrateSlotScale(s.fontSize, st.fontBase, "lyrics".equals(s.widget) ? st.fontLyric : st.fontWidget);
                } else if (s.isBar()) {
                    // Iterates over a copy of the entries because setFont writes back into the
                    // same map.
                    for (Map.Entry<String, Integer> e : new ArrayList<>(s.fonts.entrySet())) {
                        s.setFont(e.getKey(),
                                migrateSlotScale(e.getValue(), st.fontBase,
                                "lyrics".equals(e.getKey()) ? st.fontLyric : st.fontWidget));
                    }
                }
            }
        }
    }

    /** 夜间壁纸：未设或为空回 follow；无 wallNightV 的旧档里 builtin:0 也视为 follow。 */
    public static String readWallpaperNight(JSONObject ap) {
        // Example: "builtin:0" without wallNightV becomes "follow", while with wallNightV present
        // it is kept.
        String night = ap.has("wallpaperNight") ? ap.optString("wallpaperNight") : null;
        boolean versioned = ap.has("wallNightV");
        if (night == null || night.isEmpty()) return "follow";
        return !versioned && "builtin:0".equals(night) ? "follow" : night;
    }

    /**
     * Out-of-range indices reset to 0 rather than being clamped to the nearest end.
     */
    public static int clampQuickIcon(int v) { return v < 0 || v >= LayoutConfig.SIZE_LABELS.length ? 0 : v; }

    /** NaN 或负值回 -1（未设），否则不超过 1。 */
    public static float clampIslandCoord(double v) {
        // Example: 1.7 becomes 1, 0.3 stays 0.3, and -1 or NaN becomes -1.
        if (!Double.isNaN(v) && !(v < 0.0)) return (float) Math.min(1.0, v);
        return -1.0F;
    }

    /** 沉浸页部件位置：[x, y, 缩放]，x/y 夹到 0~1，缩放夹到 0.5~2。 */
    public static void readImmersePositions(JSONObject obj, LinkedHashMap<String, float[]> into) {
        // Only CARD_PARTS keys are read; an entry needs at least three numbers, and any
        // non-numeric value (read as NaN) drops the whole entry.
        if (obj == null) return;
        for (String part : LayoutConfig.CARD_PARTS) {
            JSONArray arr = obj.optJSONArray(part);
            if (arr != null && arr.length() >= 3) {
                float x = (float) arr.optDouble(0, Double.NaN);
                float y = (float) arr.optDouble(1, Double.NaN);
                float scale = (float) arr.optDouble(2, Double.NaN);
                if (!Float.isNaN(x) && !Float.isNaN(y) && !Float.isNaN(scale)) {
                    into.put(part, new float[]{Math.max(0.0F, Math.min(1.0F, x)), Math.max(0.0F, Math.min(1.0F, y)),
                            Math.max(0.5F, Math.min(2.0F, scale))});
                }
            }
        }
    }

    /** 部件位置：[x, y]，夹到 0~1。 */
    public static void readPositions(JSONObject obj, LinkedHashMap<String, float[]> into) {
        // Any key is accepted; an entry needs at least two numbers, and a non-numeric x or y drops
        // it.
        if (obj == null) return;
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONArray arr = obj.optJSONArray(k);
            if (arr != null && arr.length() >= 2) {
                float x = (float) arr.optDouble(0, Double.NaN);
                float y = (float) arr.optDouble(1, Double.NaN);
                if (!Float.isNaN(x) && !Float.isNaN(y)) {
                    into.put(k, new float[]{Math.max(0.0F, Math.min(1.0F, x)), Math.max(0.0F, Math.min(1.0F, y))});
                }
            }
        }
    }
}
