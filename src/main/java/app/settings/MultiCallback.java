/*
 * Fills several callback roles in one class, with kind choosing the behaviour wherever a method
 * branches. As a RecipeCallback it adjusts the immersive layout's background, alignment or size.
 * As a background task it fetches the lyric rules JSON. As an event callback it reports a key
 * press with its device name. As an error callback only kind 9 acts, by logging.
 */
package app.settings;

import app.action.EventCallback;
import app.action.KeyLogHelper;
import app.action.RateLimitedLog;
import app.action.TriggerSpec;
import app.desktop.LayoutConfig;
import app.desktop.RecipeCallback;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.ErrorCallback;
import app.net.ResultCallback;

import cn.elrerex.launcher.system.KeyMapService;

import org.json.JSONObject;

/** app.settings.MultiCallback — 按 kind 分路的多用途回调:多数分支不做事,另有沉浸布局调整、拉歌词规则和按键上报。 */
public final class MultiCallback implements ErrorCallback, ResultCallback, RecipeCallback, EventCallback, BackgroundTask {
    public final int kind;

    public MultiCallback(int kind) {
        this.kind = kind;
    }

    private final void logFailure(String key, Exception e) {
    }

    @Override
    public void onError(String message, Exception e) {
        switch (kind) {
        case 0:
            break;
        case 1: {
            int mode = CoverGridAdapter.DEFAULT_MODE;
            break;
        }
        case 9:
            // Logged through the rate-limited logger under a fixed tag.
            RateLimitedLog.logError("PageBackdrop", e);
            return;
        default: {
            return;
        }
        }
    }

    @Override
    public void accept(Object arg) {
        JSONObject j = (JSONObject) arg;
    }

    @Override
    public void deliver(LayoutConfig layout) {
        switch (kind) {
        case 3:
            layout.immerseBg = "cover";
            return;
        case 4:
            // Steps down by 10 but not below 60, so 65 becomes 60.
            layout.immersePct = Math.max(60, layout.immersePct - 10);
            return;
        case 5:
            // Steps up by 10 but not above 200, so 195 becomes 200.
            layout.immersePct = Math.min(200, layout.immersePct + 10);
            return;
        case 6:
            layout.immerseAlign = "center";
            return;
        case 7:
            layout.immerseBg = "home";
            return;
        default:
            // Any kind not listed above sets left alignment.
            layout.immerseAlign = "left";
        }
    }

    @Override
    public Object run() {
        return ApiClient.getJson("/lyric-rules", null);
    }

    @Override
    public void onEvent(String name, int keyCode) {
        // An empty name leaves only the keycode text, without the separator.
        String shown = name.isEmpty() ? "" : name + " · ";
        TriggerSpec spec = new TriggerSpec(keyCode, "key", name, "",
            KeyMapService.keyCodeLabel(keyCode), shown + "键码 " + keyCode);
        KeyLogHelper.reportFinding(spec);
    }
}
