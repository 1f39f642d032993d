/*
 * Background task whose run returns the store's APK SHA-256. postResult posts a result string to
 * the store's handler as a kind-2 ActionRunnable3.
 */
package app.launcher;

import app.net.AccountStore;
import app.net.BackgroundTask;

public final class ResultPoster implements BackgroundTask {
    public final AccountStore worker;

    public ResultPoster(AccountStore worker) {
        this.worker = worker;
    }

    public void postResult(final String result) {
        AccountStore store = worker;
        store.handler.post(new ActionRunnable3(2, store, result));
    }

    @Override
    public Object run() {
        return worker.getApkSha256();
    }
}
