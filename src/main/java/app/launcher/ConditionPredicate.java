/*
 * A Predicate whose test depends on kind. Kind 0 asks the AppRepository whether a package name is
 * installed. Kind 1 asks whether the SettingsActivity holds a permission. Any other kind returns
 * true when a saved task mode no longer matches the task with its id in the target task list.
 */
package app.launcher;

import app.action.AppRepository;
import app.action.OrientationController;
import app.engine.SavedTaskMode;
import cn.elrerex.launcher.SettingsActivity;

import java.util.ArrayList;

public final class ConditionPredicate implements java.util.function.Predicate {
    public final int kind;
    public final Object target; // 0: AppRepository, 1: SettingsActivity, else: task list
    public ConditionPredicate(Object target, int kind) { this.kind = kind; this.target = target; }

    @Override public boolean test(Object value) {
        switch (kind) {
            case 0: return ((AppRepository) target).isInstalled((String) value);
            case 1: return ((SettingsActivity) target).checkSelfPermission((String) value)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
            default: {
                SavedTaskMode mode = (SavedTaskMode) value;
                return !mode.matches(OrientationController.findTaskById(mode.taskId, (ArrayList) target));
            }
        }
    }
}
