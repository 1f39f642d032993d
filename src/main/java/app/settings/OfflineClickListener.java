package app.settings;

import android.view.View;

/** 「让它下线」。 */
public final class OfflineClickListener implements View.OnClickListener {
    public final AccountSection host;
    public final long uid;

    public OfflineClickListener(AccountSection page, long deviceId) {
        this.host = page;
        this.uid = deviceId;
    }

    @Override public void onClick(View v) {
        AccountSection page = host;
        // Mode 0 of DeleteRequestTask is the offline request for this device id.
        DeleteRequestTask offlineTask = new DeleteRequestTask(page, uid, 0);
        // The runner shows the given text once the task finishes.
        page.activityState.execute(offlineTask, "已让它下线");
    }
}
