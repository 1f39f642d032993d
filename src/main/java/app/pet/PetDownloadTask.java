/*
 * Runs on the AppFiles executor for one id. A local id is restored with PetCloudSync.tryRestore;
 * any other id is downloaded as a versioned zip through AppFiles.download. The outcome becomes
 * null or a message for the user, which is posted to the main thread in a BackgroundTask2 together
 * with the listener.
 */
package app.pet;

import android.content.Context;
import android.util.Log;

import app.launcher.BackgroundTask2;

import java.io.IOException;
import java.net.URL;

/** 后台下载或本地恢复一只宠物的素材，结果回主线程通知（null = 成功）。 */
public final class PetDownloadTask implements Runnable {
    public final boolean local; public final Context context; public final String petId; public final boolean cloud; public final ResultListener listener;

    public PetDownloadTask(boolean localCache, Context ctx, String id, boolean isCloud, ResultListener cb) { local = localCache; context = ctx; petId = id; cloud = isCloud; listener = cb; }

    @Override
    public final void run() {
        String reason;
        try {
            if (local) {
                // A failed restore gives a message that depends on whether the id is cloud.
                if (!PetCloudSync.tryRestore(context, petId)) reason = cloud ? "要先合体" : "这一位已经删掉了，长按换一位";
                else reason = null;
            } else {
                // The version suffix is 1 for keys CarStore can parse and 4 for all others.
                AppFiles.download(context, petId, new URL("https://update.example/pets/" + petId + "-v" + (CarStore.isParsableCarKey(petId) ? 1 : 4) + ".zip"));
                reason = null;
            }
        } catch (Throwable failure) {
            Log.w("LauncherPet", "宠物素材包下不来：" + petId, failure);
            // Only an IOException starting with "HTTP 404" gets the not-yet-released text. Any
            // other failure, runtime errors included, gets the network text.
            reason = failure instanceof IOException && failure.getMessage() != null && failure.getMessage().startsWith("HTTP 404") ? "还没上线，过两天再来" : "没下下来，检查一下网络再试";
        }
        // The post happens whichever branch ran, so the listener hears back exactly once per run.
        AppFiles.mainHandler.post(new BackgroundTask2(petId, listener, reason, 7));
    }
}
