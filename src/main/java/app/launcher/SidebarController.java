/*
 * Decides which window slot an app or an existing window moves into while the split layout is
 * maximized, using a visual order of the main slot (arrangement.offset) followed by the sidebar
 * slots (arrangement.positions). Both entry points build a permutation over that order and pass it
 * to animateReorder, which wraps it in a PendingTimeoutTask. While an animated swap is pending,
 * the busy flag makes further requests return early until the task clears it.
 */
package app.launcher;

import app.action.MapLaunchHelper;
import app.desktop.LayoutConfig;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import layout.Arrangement;
import layout.SplitLayout;
import launcher.ui.WindowFrame;

public final class SidebarController {
    /**
     * Set only while an animated reorder waits for its thumbnail; PendingTimeoutTask resets it.
     */
    public boolean busy;
    public final HomeActivity activity;

    public SidebarController(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * A live value of 1 turns animated switching off and 2 turns it on; any other value follows
     * whether the app-wide mode is 1.
     */
    public static boolean isSwitchAllowed(LayoutConfig recipe) {
        int mode = recipe.live;
        if (mode == 1) return false;
        if (mode == 2) return true;
        return YecaiApp.instance.mode == 1;
    }

    /**
     * Gives a readable name for a slot: main screen, a 1-based sidebar position or the widget bar
     * when maximized, and otherwise a 1-based number whose wording depends on privilege.
     */
    public String describeSlot(int slot) {
        SplitLayout sp = activity.splitLayout;
        Arrangement split = sp != null ? sp.maximizeState : null;
        if (split != null) {
            if (slot == split.offset) return "主屏";
            int idx = split.indexOf(slot);
            if (idx >= 0) return "侧栏第 " + (idx + 1) + " 个";
            if (slot == split.span) return "组件条";
        }
        return !MapLaunchHelper.isSystemPrivileged() ? "第 " + (slot + 1) + " 格" : (slot + 1) + " 号窗口";
    }

    public void showInSidebar(String pkg) {
        HomeActivity host = activity;
        Arrangement arrangement = host.splitLayout.maximizeState;
        if (arrangement == null || busy) return;

        LayoutConfig recipe = host.recipeStore.getRecipe();
        // Visual order example: offset 2 and positions {0,4} give visual {2,0,4} with l = 3.
        int l = arrangement.positions.length + 1;
        int[] visual = new int[l];
        visual[0] = arrangement.offset;
        System.arraycopy(arrangement.positions, 0, visual, 1, arrangement.positions.length);

        // If the app already occupies a slot, nothing moves: in the main slot it is focused with a
        // toast, and in the sidebar it is swapped into the main slot.
        for (int k = 0; k < l; k++) {
            if (recipe.slots[visual[k]].isPackage() && pkg.equals(recipe.slots[visual[k]].pkg)) {
                if (k == 0) {
                    host.focusSlot(visual[0]);
                    host.showToast(host.apps.labelOf(pkg) + " 就在主屏");
                } else {
                    switchToWindow(visual[k]);
                }
                return;
            }
        }
        // An empty main slot is filled directly without any reorder.
        if (recipe.slots[visual[0]].isEmptySpec()) {
            host.openInSlot(pkg, visual[0]);
            return;
        }

        // The first empty sidebar slot is preferred; otherwise the least recently used unlocked
        // app slot is chosen.
        int target = -1;
        for (int k = 1; k < l && target < 0; k++) {
            if (recipe.slots[visual[k]].isEmptySpec()) target = k;
        }
        boolean[] lock = recipe.locked;
        if (target < 0) {
            long oldest = Long.MAX_VALUE;
            for (int k = 1; k < l; k++) {
                int slot = visual[k];
                if (recipe.slots[slot].isPackage() && !lock[slot] && host.lastUsed[slot] < oldest) {
                    oldest = host.lastUsed[slot];
                    target = k;
                }
            }
        }
        if (target < 0) {
            // When no sidebar slot can take over, the main slot is reused unless it is locked; in
            // that case the app opens fullscreen.
            if (!lock[visual[0]]) {
                host.showToast("侧栏都固定了，" + host.apps.labelOf(recipe.slots[visual[0]].pkg) + " 先收起");
                host.openInSlot(pkg, visual[0]);
            } else {
                host.showToast("主屏和侧栏都固定了，已在主屏全屏打开");
                host.launchFullscreen(pkg);
            }
            return;
        }

        // The displaced app is captured before the reorder, so the toast names the app that was
        // pushed out.
        String hidden = recipe.slots[visual[target]].isPackage() ? recipe.slots[visual[target]].pkg : null;
        // Example: l = 4 and target = 2 give {2,0,1,3}. The main slot takes visual[2]'s window,
        // the old main window moves to visual[1], visual[1]'s window shifts to visual[2], and
        // visual[3] stays put.
        int[] rotated = new int[l];
        rotated[0] = target;
        rotated[1] = 0;
        int j = 2;
        for (int k = 1; k < l; k++) {
            if (k != target) rotated[j++] = k;
        }
        animateReorder(arrangement, rotated, pkg);
        if (hidden != null) {
            host.showToast("侧栏满了，已收起 " + host.apps.labelOf(hidden));
        }
    }

    // slot visual[i] takes the window of visual[rotated[i]]; when switching is animated,
    // the reorder waits until the main window's thumbnail is shown
    public void animateReorder(Arrangement arrangement, int[] rotated, String packageName) {
        int[] visual = new int[arrangement.positions.length + 1];
        visual[0] = arrangement.offset;
        System.arraycopy(arrangement.positions, 0, visual, 1, arrangement.positions.length);
        HomeActivity host = activity;
        boolean animated = isSwitchAllowed(host.recipeStore.getRecipe());
        WindowFrame picked = host.windowFrames[visual[rotated[0]]];
        WindowFrame newWindow = host.windowFrames[visual[0]];
        PendingTimeoutTask task = new PendingTimeoutTask(this, visual, rotated, packageName, picked, animated, newWindow);
        if (animated && newWindow.hasWindow() && newWindow != picked) {
            busy = true;
            newWindow.setThumbVisible(true, task);
        } else {
            task.run();
        }
    }

    public void switchToWindow(int slot) {
        HomeActivity host = activity;
        SplitLayout sp = host.splitLayout;
        Arrangement arrangement = sp.maximizeState;
        // Requests are also refused while the split layout's animator is running.
        if (arrangement == null || busy || sp.animator != null) return;
        int idx = arrangement.indexOf(slot);
        if (idx < 0) return;
        int[][] states = host.memberStates;
        // A slot whose first member state is 2 cannot be switched in.
        if (slot >= 0 && slot < states.length && states[slot].length > 0 && states[slot][0] == 2) {
            host.showToast("会员已到期，续期后可以切换");
            return;
        }
        int count = arrangement.positions.length + 1;
        int[] rotated = new int[count];
        for (int i = 0; i < count; i++) rotated[i] = i;
        // This swaps only positions 0 and idx+1. For example, count 3 and idx 1 give {2,1,0},
        // which exchanges the main window with the second sidebar window.
        rotated[idx + 1] = 0;
        rotated[0] = idx + 1;
        animateReorder(arrangement, rotated, null);
    }
}
