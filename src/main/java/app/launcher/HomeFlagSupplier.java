/*
 * Answers one boolean question about a target, chosen by kind. It reports whether a HomeActivity
 * is resumed, whether its recipe holds the leaf lock, whether it is both the current instance and
 * resumed, or whether a VoiceController is listening.
 */
package app.launcher;

import cn.elrerex.launcher.HomeActivity;

import app.voice.VoiceController;

import java.util.function.BooleanSupplier;

public final class HomeFlagSupplier implements BooleanSupplier {
    public final int kind;
    public final Object target;

    public HomeFlagSupplier(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.function.BooleanSupplier
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0:
                return ((HomeActivity) this.target).resumed;
            case 1:
                return ((HomeActivity) this.target).recipeStore.getRecipe().leafLock;
            case 2:
                HomeActivity activity = HomeActivity.instance;
                HomeActivity homeActivity = (HomeActivity) this.target;
                // Kind 2 is true only when the target is HomeActivity.instance and is also
                // resumed. A stale activity returns false even if it is resumed.
                if (activity != homeActivity) {
                    homeActivity.getClass();
                } else if (homeActivity.resumed) {
                    return true;
                }
                return false;
            default:
                return ((VoiceController) this.target).listening;
        }
    }
}
