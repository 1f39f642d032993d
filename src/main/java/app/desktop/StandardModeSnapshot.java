/*
 * Copies the layout fields of a LayoutConfig into a standalone snapshot and writes them back
 * later. fromData stores copies made with copy() and clone() rather than the config's own tree,
 * canvas, preset and array objects. fromJson runs the full layout parser first and then fromData.
 * applyTo copies the trees again, so one snapshot can be applied more than once without sharing
 * its trees.
 */
package app.desktop;

import java.util.LinkedHashMap;
import java.util.Map;

import layout.CanvasLayout;
import layout.SplitNode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout half of a LayoutConfig (trees, canvases and slots), kept aside while the other mode
 * is active. It is saved under "stdModes.other" with the SHARED_KEYS of LayoutConfig.toJson.
 */
public final class StandardModeSnapshot {
    public static final String[] SHARED_KEYS = {
            "layoutId", "layoutName", "layout", "portraitLayoutId", "portraitLayout",
            "canvas", "portraitCanvas", "canvasBase", "portraitCanvasBase", "canvasOn",
            "portraitCanvasOn", "portraitFollow", "canvasAuto", "portraitCanvasAuto",
            "presetTrees", "portraitPresetTrees", "slots", "locked"};

    public String layoutId;
    public SplitNode landscapeLayout;
    public String portraitLayoutId;
    public SplitNode portraitLayout;
    public CanvasLayout landscapeCanvas;
    public CanvasLayout portraitCanvas;
    public CanvasLayout landscapeCanvasBase;
    public CanvasLayout portraitCanvasBase;
    public boolean canvasAuto;
    public boolean portraitCanvasAuto;
    public boolean portraitFollow;
    public final LinkedHashMap<String, SplitNode> presetTrees = new LinkedHashMap<>();
    public final LinkedHashMap<String, SplitNode> portraitPresetTrees = new LinkedHashMap<>();
    public WidgetSpec[] slots;
    public boolean[] locked;

    public static StandardModeSnapshot fromData(LayoutConfig c) {
        StandardModeSnapshot s = new StandardModeSnapshot();
        s.layoutId = c.layoutId;
        s.landscapeLayout = copyOf(c.landscapeLayout);
        s.portraitLayoutId = c.portraitLayoutId;
        s.portraitLayout = copyOf(c.portraitLayout);
        s.landscapeCanvas = c.landscapeCanvas != null ? c.landscapeCanvas.copy() : null;
        s.portraitCanvas = c.portraitCanvas != null ? c.portraitCanvas.copy() : null;
        s.landscapeCanvasBase = c.landscapeCanvasBase != null ? c.landscapeCanvasBase.copy() : null;
        s.portraitCanvasBase = c.portraitCanvasBase != null ? c.portraitCanvasBase.copy() : null;
        s.canvasAuto = c.canvasAuto;
        s.portraitCanvasAuto = c.portraitCanvasAuto;
        s.portraitFollow = c.portraitFollow;
        copyTrees(c.presetTrees, s.presetTrees);
        copyTrees(c.portraitPresetTrees, s.portraitPresetTrees);
        // clone() copies only the arrays; the WidgetSpec entries themselves are shared with the
        // config.
        s.slots = c.slots.clone();
        s.locked = c.locked.clone();
        return s;
    }

    /** Reads the "other" object that LayoutConfig.toJson writes, through the full save parser. */
    public static StandardModeSnapshot fromJson(JSONObject o) throws JSONException {
        return fromData(DesktopLayouts.parseLayout(o));
    }

    /**
     * Writes the snapshot into an existing config. Trees and preset maps are copied again, but the
     * four canvases are assigned as the snapshot's own objects, so the config and the snapshot
     * share them afterwards.
     */
    public void applyTo(LayoutConfig c) {
        c.layoutId = layoutId;
        c.landscapeLayout = copyOf(landscapeLayout);
        c.portraitLayoutId = portraitLayoutId;
        c.portraitLayout = copyOf(portraitLayout);
        c.landscapeCanvas = landscapeCanvas;
        c.portraitCanvas = portraitCanvas;
        c.landscapeCanvasBase = landscapeCanvasBase;
        c.portraitCanvasBase = portraitCanvasBase;
        c.canvasAuto = canvasAuto;
        c.portraitCanvasAuto = portraitCanvasAuto;
        c.portraitFollow = portraitFollow;
        copyTrees(presetTrees, c.presetTrees);
        copyTrees(portraitPresetTrees, c.portraitPresetTrees);
        // Only the overlapping prefix is copied: a 6-slot snapshot written into a 4-slot config
        // fills slots 0 to 3, and written into an 8-slot config it leaves slots 6 and 7 as they
        // were.
        System.arraycopy(slots, 0, c.slots, 0, Math.min(slots.length, c.slots.length));
        System.arraycopy(locked, 0, c.locked, 0, Math.min(locked.length, c.locked.length));
    }

    private static SplitNode copyOf(SplitNode t) {
        return t != null ? t.copy() : null;
    }

    private static void copyTrees(Map<String, SplitNode> from, Map<String, SplitNode> into) {
        // Clears the target first, so keys absent from the source are removed. Entries come over
        // in the source's iteration order, and each value is replaced by its copy.
        into.clear();
        for (Map.Entry<String, SplitNode> e : from.entrySet()) into.put(e.getKey(), e.getValue().copy());
    }
}
