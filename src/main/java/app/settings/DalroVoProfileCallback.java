/*
 * Acts as background task, result callback and error callback for the DalroVo page, with kind
 * choosing the behaviour. run() posts the collected device properties and the cached
 * boot-animation probe to create a profile. It then fetches the job list and attaches both the
 * jobs and the probe to the response. accept() with kind 2 stores that response on the page; other
 * kinds reload device info. onError() shows a message, records a lookup error or clears the
 * requesting flag, depending on kind. The page is refreshed only while the settings screen titled
 * "dalrovo" is showing.
 */
package app.settings;

import app.dalrovo.DalroVoUtil;
import app.dalrovo.BootAnimationProbe;
import app.launcher.AppUtils;
import app.net.ApiClient;
import app.net.ApiException;
import app.net.BackgroundTask;
import app.net.ErrorCallback;
import app.net.ResultCallback;

import cn.elrerex.launcher.SettingsActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DalroVoProfileCallback implements BackgroundTask, ResultCallback, ErrorCallback {
    public final int kind;
    public final DalroVoPage owner;

    public DalroVoProfileCallback(DalroVoPage p, int id) {
        this.kind = id;
        this.owner = p;
    }

    public void refreshProgress() {
        DalroVoPage p = this.owner;
        if ("dalrovo".equals(((SettingsActivity)p.host).currentTitle)) {
            int state = DalroVoUtil.state;
            // If the shared state equals the one the page saved, only the status text and preview
            // size are updated. A changed state rebuilds the page, and states 9 and 10 first
            // refetch device info.
            if (state == p.savedState && p.progressView != null) {
                p.progressView.setText(DalroVoUtil.statusText);
                p.resizePreview();
            } else {
                if (state == 9 || state == 10) {
                    p.fetchDeviceInfo();
                }
                p.refreshActivity();
            }
        }
    }

    @Override
    public void accept(Object obj) {
        switch (this.kind) {
        case 2:
            DalroVoPage p = this.owner;
            p.probeStarted = false;
            p.deviceInfo = (JSONObject) obj;
            // The underscore keys are the ones run() adds to the response; optJSONObject and
            // optJSONArray give null when a key is absent.
            p.rootInfo = p.deviceInfo.optJSONObject("_probe");
            p.recentJobs = p.deviceInfo.optJSONArray("_jobs");
            if ("dalrovo".equals(((SettingsActivity)p.host).currentTitle)) {
                p.refreshActivity();
            }
            break;
        default:
            this.owner.fetchDeviceInfo();
        }
    }

    @Override
    public Object run() throws JSONException {
        SettingsRowBuilder self = this.owner;
        JSONObject body = new JSONObject();
        JSONObject props = new JSONObject();
        SettingsActivity act = self.activity;

        for (Map.Entry<?, ?> entry : DalroVoUtil.collectDeviceInfo(act).entrySet()) {
            props.put((String) entry.getKey(), entry.getValue());
        }

        body.put("props", props);
        JSONObject prober = BootAnimationProbe.getCachedInfo(act);
        body.put("probe", prober);
        
        // The token is read again before each request, so each call uses whatever value is stored
        // at that moment.
        String token = self.eventBus.readSecret("token");
        JSONObject respCreate = ApiClient.request("POST", "/dalrovo/profiles", body, token);
        String token2 = self.eventBus.readSecret("token");
        JSONObject jobsResp = ApiClient.getJson("/dalrovo/jobs", token2);
        
        respCreate.put("_jobs", jobsResp.optJSONArray("jobs"));
        respCreate.put("_probe", prober);
        return respCreate;
    }

    @Override
    public void onError(String err, Exception e) {
        switch (this.kind) {
        case 5:
            this.owner.showMessage(err);
            break;
        case 3:
            DalroVoPage p = this.owner;
            p.probeStarted = false;
            // An auth error that activityState handles clears the message. A 404 ApiException gets
            // a dedicated message, and any other failure prefixes the error text.
            if (p.activityState.handleAuthError(e)) {
                p.errorMessage = null;
            } else {
                p.errorMessage = (e instanceof ApiException && ((ApiException)e).status == 404) 
                    ? "服务器还没开放开机动画，等更新" : AppUtils.concat("查不到：", err);
            }
            if ("dalrovo".equals(((SettingsActivity)p.host).currentTitle)) {
                p.refreshActivity();
            }
            break;
        default:
            DalroVoPage b = this.owner;
            b.requesting = false;
            b.showMessage(err);
        }
    }
}
