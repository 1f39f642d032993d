/*
 * Turns cloud pet saves on or off in two phases. The constructor taking enabled first builds mode
 * 1. That mode POSTs {"on": enabled} to /pet/saves/enabled and then posts a mode-0 task to
 * mainHandler carrying the error text, which is null on success. Mode 0 shows that text, or a
 * success text, on the PetSettingsPanel taken from callback.source, and refreshes that panel.
 */
package app.pet;

import android.content.Context;

import app.launcher.LoadCallback;

import app.net.ApiClient;
import app.net.ApiException;

import app.settings.PetSettingsPanel;

import org.json.JSONObject;

public final class PetToggleTask implements Runnable {
   public final int mode;
   public final LoadCallback callback;
   public final String message;
   public final boolean enabled;
   public final Context context;

   @Override
   public final void run() {
      switch (mode) {
         case 0: {
            // Report the result on the main thread
            boolean flag = enabled;
            String str = message;
            Context ctx = context;
            // callback.source must be a PetSettingsPanel, otherwise this cast throws
            // ClassCastException.
            PetSettingsPanel panel = (PetSettingsPanel) callback.source;
            String text;
            if (str != null) {
               text = str;
            } else if (flag) {
               text = "打开了，正在把照片生成的存上去";
            } else {
               text = "关掉了，云端那份已删除";
            }
            panel.showMessage(text);
            panel.refreshSyncPanel();
            // Only a successful enable starts a sync. Disabling and failures do not.
            if (str == null && flag) {
               PetCloudSync.scheduleSync(ctx);
            }
            PetCloudSync.notifyListeners();
            break;
         }
         default: {
            // Send the switch to the server, then post the outcome back
            String error;
            try {
               JSONObject body = new JSONObject();
               body.put("on", enabled);
               // In this mode message is passed as the request's last argument rather than used as
               // an error text.
               ApiClient.request("POST", "/pet/saves/enabled", body, message);
               // The pref and cloudState change only if the request returned without throwing.
               PetCloudSync.getPrefs(context).edit().putBoolean("enabled", enabled).apply();
               error = null;
               PetCloudSync.cloudState = null;
            } catch (ApiException e) {
               error = e.getMessage();
            } catch (Exception e) {
               // Any other exception gets one fixed generic message.
               error = "没改成";
            }
            PetCloudSync.mainHandler.post(new PetToggleTask(callback, error, enabled, context));
            break;
         }
      }
   }

   public PetToggleTask(LoadCallback callback, String message, boolean enabled, Context context) {
      this.mode = 0;
      this.callback = callback;
      this.message = message;
      this.enabled = enabled;
      this.context = context;
   }

   /**
    * Only the argument order separates this constructor from the mode-0 one.
    */
   public PetToggleTask(boolean enabled, String message, Context context, LoadCallback callback) {
      this.mode = 1;
      this.enabled = enabled;
      this.message = message;
      this.context = context;
      this.callback = callback;
   }
}
