/*
 * Routes a slider or option value from the lyric style section to the matching change. Most kinds
 * wrap the value in a LookConsumer for modStyle, and its kind number differs from this one: kind 0
 * maps to shadow, kind 4 to scene. Kinds 3, 6 and 9 touch only the live lyricView. Kinds 8 and 10
 * write the pending layout and commit it. Kind 13 switches the edited theme.
 */
package app.settings;

import java.util.function.IntConsumer;

import app.desktop.LayoutConfig;
import app.desktop.LyricStyle;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

public final class SettingIntConsumer implements IntConsumer
{
    public final int kind; public final LyricStyleSection owner;
    public SettingIntConsumer(final LyricStyleSection owner, final int kind)
    { this.owner = owner; this.kind = kind; }
    @Override
    public final void accept(final int value)
    {
        final LyricStyleSection self = this.owner;
        switch (this.kind)
        {
            case 0: self.modStyle(new LookConsumer(value, 8)); break;
            case 1: self.modStyle(new LookConsumer(value, 4)); break;
            case 2: self.modStyle(new LookConsumer(value, 2)); break;
            case 3:
                // Works on copy() of the view's look and passes it to setLook; nothing goes into
                // pendingGroup, and nothing happens while lyricView is null.
                if (self.lyricView != null) { LyricStyle look = self.lyricView.look.copy(); look.intensity = value; self.lyricView.setLook(look); }
                break;
            case 4: self.modStyle(new LookConsumer(value, 0)); break;
            case 5: self.modStyle(new LookConsumer(value, 9)); break;
            case 6:
                if (self.lyricView != null) { LyricStyle look = self.lyricView.look.copy(); look.speed = value; self.lyricView.setLook(look); }
                break;
            case 7: self.modStyle(new LookConsumer(value, 1)); break;
            case 8: SettingIntConsumer.applyImmersePct(self, value); break;
            case 9:
                // The value is a percentage: 120 becomes a scale of 1.2.
                if (self.lyricView != null) self.lyricView.setRelScale(value / 100f);
                break;
            case 10: SettingIntConsumer.applyImmerseAlign(self, value); break;
            case 11: self.modStyle(new LookConsumer(value, 12)); break;
            case 12: self.modStyle(new LookConsumer(value, 7)); break;
            // theme is static, so the choice is shared by every section and decides which look
            // later edits and resets target.
            case 13: LyricStyleSection.theme = LyricStyleSection.themeKeys[value]; self.refreshActivity(); break;
            case 14: self.modStyle(new LookConsumer(value, 3)); break;
            case 15: self.modStyle(new LookConsumer(value, 6)); break;
            case 16: self.modStyle(new LookConsumer(value, 11)); break;
            case 17: self.modStyle(new LookConsumer(value, 10)); break;
            default: self.modStyle(new LookConsumer(value, 5)); break;
        }
    }
    private static void applyImmersePct(final LyricStyleSection self, final int value)
    {
        // The percentage is stored as it is and committed with applyState.
        final RecipeStore group = self.pendingGroup; final LayoutConfig layout = group.getRecipe(); layout.immersePct = value; AppUtils.applyState(group, group.recipe);
    }
    private static void applyImmerseAlign(final LyricStyleSection self, final int index)
    {
        // index is a position in ALIGN_MODES and must lie within it.
        final RecipeStore group = self.pendingGroup; final LayoutConfig layout = group.getRecipe(); layout.immerseAlign = LayoutConfig.ALIGN_MODES[index]; AppUtils.applyState(group, group.recipe);
    }
}
