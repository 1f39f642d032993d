/*
 * Runnable carrying two ints that, depending on kind, caps the floating size, sets a lyrics
 * widget's line count, or shows one entry of a list along with its position text. Any kind other
 * than 0 and 1 takes the default branch.
 */
package app.launcher;

import app.pet.WeatherState;
import cn.elrerex.launcher.HomeActivity;
import launcher.ui.DashboardView;
import app.voice.VoiceController;

import java.util.ArrayList;

/** 界面更新任务 */
public final class ViewUpdateTask implements Runnable {
    public final Object target;
    public final int arg1;
    public final int arg2;
    public final int kind;

    public ViewUpdateTask(Object target, int arg1, int arg2, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        int a = arg2;
        int b = arg1;
        Object obj = target;
        switch (kind) {
            // Float size becomes arg1, capped at arg2 + 30. For example, arg1 200 and arg2 120
            // give 150.
            case 0:
                ((HomeActivity) obj).recipeStore.getRecipe().floatSize = Math.min(b, a + 30);
                AppUtils.applyState(((HomeActivity) obj).recipeStore, ((HomeActivity) obj).recipeStore.recipe);
                return;
            // Five lines when arg1 is greater than arg2, otherwise three.
            case 1:
                DashboardView lyricsWidgetView = (DashboardView) obj;
                lyricsWidgetView.linesView.setAutoLines(b > a ? 5 : 3);
                return;
            // With no items the index is 0. When arg2 equals count or is not positive, arg1 is
            // used directly. Otherwise arg1 * count / arg2 is computed in long math; for example,
            // 30, 100 and 8 give 2. The final clamp keeps the index within the list.
            default:
                ThumbnailConsumer s = (ThumbnailConsumer) obj;
                VoiceController voiceController = (VoiceController) s.host;
                int count = s.token;
                int index;
                if (count <= 0) {
                    index = 0;
                } else if (a == count || a <= 0) {
                    index = Math.max(0, Math.min(count - 1, b));
                } else {
                    // 按比例把位置映射到列表序号
                    index = (int) (((long) b) * ((long) count) / ((long) a));
                }
                index = Math.max(0, Math.min(count - 1, index));
                String fileName = (String) ((ArrayList) s.payload).get(index);
                WeatherState.clear();
                WeatherState.show(fileName, s.flag);
                String progressText = VoiceController.buildProgressText(index + 1, count);
                HomeActions voiceUi = voiceController.homeActions;
                if (voiceUi != null) {
                    String[] extra = (String[]) s.extra;
                    // The progress text is shown again only when it differs from the last one
                    // stored in extra[0], which then takes the new text.
                    if (!progressText.equals(extra[0])) {
                        voiceUi.resetHideTimer(extra[0], 0L);
                        voiceUi.showTemporaryMessage(progressText);
                        extra[0] = progressText;
                    }
                }
                return;
        }
    }
}
