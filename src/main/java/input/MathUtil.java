/*
 * Static helpers in four groups. The first is geometry over a CanvasLayout's boxes along one axis,
 * used to find the windows on both sides of each interior grid line. The second converts between
 * pixel offsets and 0..1 position fractions, with snapping to reference lines. The third delivers
 * touches per display: below API 29, isTouchable fills a shared map with one reflected input
 * forwarder per display id, forwardEvent reads it and releaseDisplayTouch clears it, all
 * synchronized on the map itself. The fourth makes reflective calls into the ActivityManager
 * service and builds ordered lists of stack entries.
 */
package input;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.Log;
import android.view.InputEvent;

import app.engine.StackEntry;
import app.engine.StackRecord;
import layout.Box;
import layout.CanvasLayout;
import layout.LaneGroup;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import layout.ItemOrderComparator;
import java.util.HashMap;
import java.util.List;

/** 格子布局的几何换算、位置比例换算，以及旧系统上对 ActivityManager 服务的反射调用。 */
public final class MathUtil {

    // ===== 格子布局：vertical 为竖边（主轴是 x），否则为横边（主轴是 y） =====

    public static int startOf(Box b, boolean vertical) {
        // Main-axis start of a box: x for a vertical boundary, y otherwise. A box touches grid
        // line L from the left or top when endOf equals L, and from the other side when startOf
        // equals L.
        return vertical ? b.x : b.y;
    }

    public static int endOf(Box b, boolean vertical) {
        return vertical ? b.right() : b.bottom();
    }

    /** 交叉轴上的终点 */
    public static int crossEnd(Box b, boolean vertical) {
        return vertical ? b.bottom() : b.right();
    }

    /** 沿边界排列时的次序：交叉轴上的起点 */
    public static int sortKey(Box b, boolean vertical) {
        return vertical ? b.y : b.x;
    }

    /** 每个窗都在画布内、有面积，且两两不重叠。 */
    public static boolean isConsistent(CanvasLayout layout) {
        // Each box is checked against the canvas and then against every later box, so each pair is
        // tested once. An empty layout counts as consistent.
        ArrayList<Box> boxes = layout.boxes;
        for (int i = 0; i < boxes.size(); i++) {
            Box a = boxes.get(i);
            if (!layout.fitsInside(a.x, a.y, a.width, a.height)) return false;
            for (int j = i + 1; j < boxes.size(); j++) {
                if (a.intersects(boxes.get(j).x, boxes.get(j).y, boxes.get(j).width, boxes.get(j).height)) return false;
            }
        }
        return true;
    }

    /** 第 0、1 号窗都在时才能对调。 */
    public static boolean isSwappable(CanvasLayout layout) {
        // A null layout is never swappable.
        return layout != null && layout.hasSlot(0) && layout.hasSlot(1);
    }

    /**
     * 找出画布内部每条边界上相连的窗组：边界两侧的窗在交叉轴上有重叠就连成一组。
     * items 是终点贴着边界的窗（正向拖动时跟着走），overflow 是起点贴着边界的窗，leftovers 是组的交叉轴区间 int[]{from, to}。
     */
    public static void collectGroups(CanvasLayout layout, boolean vertical, ArrayList groups) {
        int limit = vertical ? layout.cols : layout.rows;
        ArrayList<Box> sorted = new ArrayList<>(layout.boxes);
        // The run merging below compares each box's cross-axis start with the end of the current
        // run, so its result depends on the order this comparator produces.
        sorted.sort(new ItemOrderComparator(0, vertical));
        for (int line = 1; line < limit; line++) {
            LaneGroup group = null;
            int from = 0, to = 0;
            ArrayList<Integer> items = new ArrayList<>(), overflow = new ArrayList<>();
            for (Box b : sorted) {
                // before is true when the box ends on this line; a box that starts on it lies on
                // the other side. Boxes touching neither are skipped.
                boolean before = endOf(b, vertical) == line;
                if (!before && startOf(b, vertical) != line) continue;
                int s = sortKey(b, vertical), e = crossEnd(b, vertical);
                if (!items.isEmpty() || !overflow.isEmpty()) {
                    // A box whose cross start is below the run's end joins the run, and the run
                    // widens to the largest cross end. Example: boxes spanning y 0..3 and 2..5 on
                    // either side of x=4 form one run 0..5. A next box starting at 5 gives s ==
                    // to, so it does not overlap: the run is closed and a new one starts.
                    if (s < to) {
                        to = Math.max(to, e);
                        (before ? items : overflow).add(b.id);
                        continue;
                    }
                    // The run is handed off and fresh lists are made, because addGroup copies from
                    // the old ones.
                    addGroup(groups, vertical, line, from, to, items, overflow);
                    items = new ArrayList<>();
                    overflow = new ArrayList<>();
                }
                from = s;
                to = e;
                (before ? items : overflow).add(b.id);
            }
            // Flushes the last run of the line; addGroup drops it if it has windows on only one
            // side.
            addGroup(groups, vertical, line, from, to, items, overflow);
        }
    }

    private static void addGroup(ArrayList groups, boolean vertical, int line, int from, int to,
                                 ArrayList<Integer> items, ArrayList<Integer> overflow) {
        // A boundary needs windows on both sides.
        if (items.isEmpty() || overflow.isEmpty()) return;
        // The group records the axis, the line and the cross span. addAll copies the ids into the
        // group's own lists, and leftovers receives the span as its single int[] entry.
        LaneGroup g = new LaneGroup(vertical, line, from, to);
        g.items.addAll(items);
        g.overflow.addAll(overflow);
        ((ArrayList) g.leftovers).add(new int[]{from, to});
        groups.add(g);
    }

    // ===== 位置比例：0 = 贴起始边，1 = 贴末端 =====

    public static float toFraction(float pos, float size, float total) {
        // free is the room the item can move in. Example: pos 150, size 200, total 500 gives 150 /
        // 300 = 0.5. When the item is at least as large as the total, free <= 0 and the result is
        // 0, which also avoids a division by zero. Other results are clamped to 0..1.
        float free = total - size;
        return free <= 0f ? 0f : Math.max(0f, Math.min(1f, pos / free));
    }

    public static float toFraction(float pos, float size, int total) {
        return toFraction(pos, size, (float) total);
    }

    public static float clampOffset(float fraction, float size, int total) {
        // Inverse of toFraction: fraction 0.5, size 200, total 500 gives 150. When size exceeds
        // total, both bounds are negative and the outer max returns 0.
        return Math.max(0f, Math.min(total - size, fraction * (total - size)));
    }

    /** 比例落到三档：0 起始、1 居中、2 末端 */
    public static int toCell(float fraction) {
        // Example: 0.2 gives 0, 0.5 gives 1, 0.7 gives 2. Exactly 1/3 goes to 1, because the
        // comparisons are strict.
        return fraction < 1f / 3f ? 0 : fraction < 2f / 3f ? 1 : 2;
    }

    /** 几个点里离某条参考线最近（不超过 threshold）的一对：{位移, 参考线}；都不够近返回 null。 */
    public static float[] findSnap(float[] points, float[] targets, float threshold) {
        // Tries every point against every target; d is the shift that moves the point onto the
        // target. Because the test is strict, the first pair found wins a tie. Example: points
        // {10, 98}, target {100}, threshold 5: point 10 is 90 away, while point 98 gives {2, 100}.
        // Empty arrays return null.
        float[] best = null;
        for (float p : points) {
            for (float t : targets) {
                float d = t - p;
                if (Math.abs(d) <= threshold && (best == null || Math.abs(d) < Math.abs(best[0]))) {
                    best = new float[]{d, t};
                }
            }
        }
        return best;
    }

    // ===== 虚拟屏的触摸 =====

    /** 旧系统（8.1/9）上每块虚拟屏的输入转发器（IInputForwarder），按屏号存着。 */
    public static final HashMap<Integer, Object> inputForwarders = new HashMap<>();

    /**
     * 新系统的输入事件带屏号，屏在就能注入；旧系统事件不带屏号，要先为这块屏建一个输入转发器
     * （InputManager.createInputForwarder，要注入权限），建不成就收不到触摸。
     */
    public static boolean isTouchable(int displayId, Context ctx) {
        // From API 29, events carry a display id, so a display that DisplayManager still returns
        // is enough. A removed display gives null and counts as untouchable.
        if (Build.VERSION.SDK_INT >= 29) {
            return ctx.getSystemService(DisplayManager.class).getDisplay(displayId) != null;
        }
        try {
            InputManager im = ctx.getSystemService(InputManager.class);
            // The method is looked up by reflection. A missing method, a refused permission or any
            // other failure ends in the catch and returns false.
            Object forwarder = InputManager.class.getMethod("createInputForwarder", int.class).invoke(im, displayId);
            if (forwarder == null) return false;
            // put replaces any earlier forwarder for the same display id, so the map holds one
            // forwarder per display.
            synchronized (inputForwarders) {
                inputForwarders.put(displayId, forwarder);
            }
            return true;
        } catch (Throwable t) {
            Log.w("YecaiTouch", "屏 " + displayId + " 建不了输入转发: " + t);
            return false;
        }
    }

    /**
     * Only the map entry is removed; nothing is called on the forwarder.
     */
    public static void releaseDisplayTouch(int displayId) {
        synchronized (inputForwarders) {
            inputForwarders.remove(displayId);
        }
    }

    /** 经这块屏的输入转发器发事件；没有转发器返回 false。 */
    public static boolean forwardEvent(int displayId, InputEvent event) {
        // Only the lookup holds the lock; the forward call runs outside it, so a slow forward does
        // not block registrations for other displays.
        Object forwarder;
        synchronized (inputForwarders) {
            forwarder = inputForwarders.get(displayId);
        }
        if (forwarder == null) return false;
        try {
            // Returns the forwarder's own Boolean result. An exception, or a null result failing
            // to unbox, is caught and gives false.
            return (Boolean) forwarder.getClass().getMethod("forwardEvent", InputEvent.class).invoke(forwarder, event);
        } catch (Throwable t) {
            Log.w("YecaiTouch", "屏 " + displayId + " 转发触摸失败: " + t);
            return false;
        }
    }

    // ===== 旧系统（API 27/28）的 ActivityManager 服务 =====

    public static Object invokeActivityManager(String name, Class<?>[] types, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getService is static, hence the null receiver. The named method is then found on the
        // service object's runtime class by exact parameter types. Exceptions thrown by the call
        // come out wrapped in InvocationTargetException.
        Object service = ActivityManager.class.getMethod("getService").invoke(null);
        return service.getClass().getMethod(name, types).invoke(service, args);
    }

    /** 把任务所在的栈整个挪到主屏；找不到这个任务返回 false。 */
    public static boolean moveTaskToMainDisplay(int taskId) throws ReflectiveOperationException {
        // Each stack info object exposes public fields taskIds and stackId, which are read
        // reflectively. The search stops at the first stack that holds the task.
        Object infos = invokeActivityManager("getAllStackInfos", new Class[0]);
        if (!(infos instanceof List)) return false;
        for (Object info : (List<?>) infos) {
            int[] ids = (int[]) info.getClass().getField("taskIds").get(info);
            if (ids == null) continue;
            for (int id : ids) {
                if (id != taskId) continue;
                int stackId = info.getClass().getField("stackId").getInt(info);
                // Display 0 is the main display, and the whole stack moves, not just the one task.
                invokeActivityManager("moveStackToDisplay", new Class[]{int.class, int.class}, stackId, 0);
                return true;
            }
        }
        return false;
    }

    /** 系统允许多窗口（ActivityTaskManager / 旧系统 ActivityManager 的 supportsMultiWindow）。 */
    public static boolean isWindowCapable(Context ctx) {
        // ActivityTaskManager is tried first. If that class or method is missing, the loop falls
        // through to ActivityManager. The first call that succeeds returns its value, true or
        // false, and false also results when both fail.
        for (String cls : new String[]{"android.app.ActivityTaskManager", "android.app.ActivityManager"}) {
            try {
                return (Boolean) Class.forName(cls).getMethod("supportsMultiWindow", Context.class).invoke(null, ctx);
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /** 系统资源 config_supportsMultiDisplay：能把应用放到副屏上。 */
    public static boolean hasWindowSupport() {
        try {
            Resources res = Resources.getSystem();
            // getIdentifier returns 0 when the resource does not exist, which is read as
            // unsupported.
            int id = res.getIdentifier("config_supportsMultiDisplay", "bool", "android");
            return id != 0 && res.getBoolean(id);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 栈按从上到下、栈里的任务按从顶到底排好。 */
    public static ArrayList<StackEntry> buildStackEntries(ArrayList<StackRecord> records) {
        // The copy is sorted by position, descending, so the highest position comes first and the
        // caller's list keeps its order.
        ArrayList<StackRecord> sorted = new ArrayList<>(records);
        sorted.sort((a, b) -> Integer.compare(b.position, a.position));
        ArrayList<StackEntry> out = new ArrayList<>();
        for (StackRecord r : sorted) {
            if (r.taskIds == null) continue;
            // Walks each stack from its last task down, so the top task, which is the end of
            // taskIds, comes first.
            for (int i = r.taskIds.length - 1; i >= 0; i--) {
                // taskNames and taskUserIds may be null or shorter than taskIds. A missing name
                // gives null, and a missing user id falls back to the stack's userId.
                String name = r.taskNames != null && i < r.taskNames.length ? r.taskNames[i] : null;
                ComponentName cn = name == null ? null : ComponentName.unflattenFromString(name);
                int user = r.taskUserIds != null && i < r.taskUserIds.length ? r.taskUserIds[i] : r.userId;
                // A name that parses as a flattened component yields its package; any other name
                // is kept as it is.
                out.add(new StackEntry(r.displayId, r.taskIds[i], cn != null ? cn.getPackageName() : name, user));
            }
        }
        return out;
    }

    /** 这个栈在这块屏上、顶上的任务就是 taskId。 */
    public static boolean isFocusedTask(int displayId, int taskId, StackRecord record) {
        int[] ids = record.taskIds;
        // The top task is the last entry of taskIds. A null or empty list never matches.
        return record.displayId == displayId && ids != null && ids.length > 0 && ids[ids.length - 1] == taskId;
    }

    public static boolean dispatchEvent(int keyCode, long time, Context ctx) {
        return KeyInjector.inject(keyCode, time, ctx);
    }
}
