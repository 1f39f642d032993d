package launcher.ui;

import android.content.Intent;
import android.view.View;

import app.action.WeatherRepo;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;

/**
 * A tap on a weather view (kind 0 the status bar, kind 1 the weather card) asks for a fresh fetch; while there
 * is no login it opens the account settings instead.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final WeatherRepo repo;
    public final int kind;

    public SettingsClickListener(WeatherRepo repo, int kind) {
        this.repo = repo;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Without a token no fetch is made; the settings open at the account category instead.
        if (!YecaiApp.instance.broadcastHub.hasToken()) {
            // NEW_TASK is set because the view's context may not be an activity.
            v.getContext().startActivity(new Intent(v.getContext(), SettingsActivity.class)
                    .putExtra("category", "acct").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        repo.refresh(YecaiApp.instance.ruleEngine.getRecipe(), true, false);
    }
}
