/*
 * Click handler for the DalroVo page, with two actions chosen by kind. Kind 0 runs a
 * CalibrationJob on the download thread, with profile callbacks of kinds 4 and 5 for its result
 * and error. Any other kind resets the shared DalroVoUtil status to a progress-query state,
 * notifies the registered listener and starts a worker thread for the command.
 */
package app.settings;

import android.content.Context;
import android.view.View;

import app.dalrovo.DalroVoUtil;
import app.dalrovo.DalrovoWorker;
import app.net.AppExecutors;

public final class DalroVoClickListener implements View.OnClickListener {
    public final int kind;
    public final DalroVoPage owner;
    public final String value;

    public DalroVoClickListener(DalroVoPage p, String v, int type) {
        this.kind = type;
        this.owner = p;
        this.value = v;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
        case 0:
            DalroVoPage p1 = this.owner;
            AppExecutors.runOnDownloadThread(new CalibrationJob(p1, this.value), new DalroVoProfileCallback(p1, 4), new DalroVoProfileCallback(p1, 5));
            break;
        default:
            DalroVoPage p2 = this.owner;
            String cmd = this.value;
            Context act = p2.activity;
            
            String token = p2.eventBus.readSecret("token");
            String[] keys = DalroVoUtil.propKeys;
            
            Context appCtx = act.getApplicationContext();
            // The incremented generation is handed to the worker. The status fields are written
            // before refreshProgress, so the refresh reads state 6 and zero progress.
            int gen = ++DalroVoUtil.generation;
            
            DalroVoUtil.errorText = cmd;
            DalroVoUtil.state = 6;
            DalroVoUtil.progress = 0;
            DalroVoUtil.statusText = "正在查进度…";
            
            DalroVoProfileCallback listener = DalroVoUtil.listener;
            if (listener != null) {
                listener.refreshProgress();
            }
            
            new Thread(new DalrovoWorker(appCtx, token, cmd, gen, 1), "dalrovo").start();
        }
    }
}
