/*
 * Deletes a DalroVo job on the server and reports the outcome on the owning page. run sends DELETE
 * to /dalrovo/jobs/ plus jobId, using the stored token. accept takes a JSONObject reply, clears
 * the page's requesting flag and the saved pending_* preferences, and shows a toast chosen from
 * the reply's device status. It then asks the page to fetch device info again.
 */
package app.settings;

import android.content.SharedPreferences;

import app.dalrovo.DalroVoUtil;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.ResultCallback;

import org.json.JSONObject;

public final class CalibrationJob implements BackgroundTask, ResultCallback {
    public final DalroVoPage owner;
    public final String jobId;

    public CalibrationJob(DalroVoPage owner, String jobId) {
        this.owner = owner;
        this.jobId = jobId;
    }

    @Override
    public void accept(Object result) {
        String status;
        JSONObject payload = (JSONObject) result;
        DalroVoPage session = owner;
        session.requesting = false;
        String[] keys = DalroVoUtil.propKeys;
        SharedPreferences prefs = session.activity.getSharedPreferences("dalrovo", 0);
        // All three pending keys are dropped in one edit, and apply writes them asynchronously.
        prefs.edit().remove("pending_job").remove("pending_kind").remove("pending_boot").apply();
        JSONObject device = payload.optJSONObject("device");
        if (device != null) {
            status = device.optString("status");
        } else {
            status = "";
        }
        String toast;
        // A skip job always gets the plain reply, whatever the status. A missing device object
        // leaves status empty, which falls through to the last branch.
        if ("skip".equals(jobId)) {
            toast = "好的";
        } else if ("bad".equals(status)) {
            toast = "记下了，这个系统版本等人工适配";
        } else if ("calibrated".equals(status)) {
            toast = "记下了，现在可以做正式的开机动画了";
        } else if ("verified".equals(status)) {
            toast = "谢谢，已记下";
        } else if ("new".equals(status)) {
            toast = "记下了，重新校准一次方向";
        } else {
            toast = "记下了";
        }
        session.showMessage(toast);
        session.fetchDeviceInfo();
    }

    @Override
    public Object run() {
        DalroVoPage session = owner;
        String path = "/dalrovo/jobs/".concat(jobId);
        return ApiClient.request("DELETE", path, null, session.eventBus.readSecret("token"));
    }
}
