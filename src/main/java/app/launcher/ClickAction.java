/*
 * A click listener whose kind picks what a click does and what type the owner is cast to. With the
 * index it can forward the index to a value dispatcher, open a Dock function picker, select a
 * lyric shade, open a dock slot menu or open a shortcut icon picker. Kind and owner must be built
 * together to match, or the cast in onClick throws ClassCastException.
 */
package app.launcher;

import app.settings.DockSettingsPage;
import app.settings.LyricStyleSection;
import app.settings.ModeSwitchTask;
import app.widget.LauncherHost;
import app.widget.ShortcutPanel;
import cn.elrerex.launcher.qcom.R;
import launcher.ui.DockPanel;
import launcher.ui.TileSpec;

public final class ClickAction implements android.view.View.OnClickListener {
    public final int kind;
    public final Object owner; // 0: ValueDispatcher, 1: DockSettingsPage, 2: LyricStyleSection, 3: DockPanel, else: ShortcutPanel
    public final int index;
    public ClickAction(Object owner, int index, int kind) { this.kind = kind; this.owner = owner; this.index = index; }

    @Override public void onClick(android.view.View v) {
        switch (kind) {
            case 0: ((ValueDispatcher) owner).accept(index); break;
            case 1: {
                DockSettingsPage page = (DockSettingsPage) owner;
                // The index is zero-based, so the title shows it plus one; index 0 reads as slot
                // 1.
                String title = "放到 Dock 第 " + (index + 1) + " 格";
                // The back callback gets the page, the same slot index and code 1.
                SourceCallback back = new SourceCallback(page,
                        index, 1);
                // The picker has five tiles. Each one binds a ModeSwitchTask to the same page and
                // slot, with mode codes 0 to 4 in tile order.
                java.util.List<TileSpec> cells = java.util.Arrays.asList(
                        new TileSpec(
                                R.drawable.ic_swap,
                                "双画互换", new ModeSwitchTask(page, index,0)),
                        new TileSpec(
                                R.drawable.ic_single,
                                "单画", new ModeSwitchTask(page, index,1)),
                        new TileSpec(
                                R.drawable.ic_fn_syshome, "返回系统桌面", new ModeSwitchTask(page,
                                index,2)),
                        new TileSpec(R.drawable.ic_fn_layouts,
                                "切换布局", new ModeSwitchTask(page, index,3)),
                        new TileSpec(
                                R.drawable.ic_fn_voice,
                                "语音", new ModeSwitchTask(page, index,4)));
                page.dialogHost.openPageFull(title, false, back, cells,
                        false);
                break;
            }
            case 2: {
                LyricStyleSection s = (LyricStyleSection) owner;
                // shadeIndex is static and shared by every section. It is written, and the
                // activity refreshed, only when the choice changes, so clicking the shade already
                // selected does nothing.
                if (LyricStyleSection.shadeIndex != index) {
                    LyricStyleSection.shadeIndex = index;
                    s.refreshActivity();
                }
                break;
            }
            case 3: ((DockPanel) owner).callbacks.activity.menus.showDockSlotMenu(index); break;
            default: {
                LauncherHost deps = ShortcutPanel.host;
                ShortcutPanel panel = (ShortcutPanel) owner;
                // With no host registered the click does nothing; a registered host is assumed to
                // be the HomeActions.
                if (deps != null) {
                    // The picker's flag is the opposite of portrait, so it is true in landscape.
                    boolean portrait = panel.isPortrait();
                    ((HomeActions) deps).activity.menus.showShortcutIconPicker(index, !portrait);
                }
                break;
            }
        }
    }
}
