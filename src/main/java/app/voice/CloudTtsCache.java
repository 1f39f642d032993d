/*
 * Holds shared state for cloud speech audio: a two-thread download pool, a recently-used table, a
 * pending counter and a "cloudtts" folder under the app cache directory.
 */
package app.voice;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.settings.LruCache2;

/** 云端语音的缓存目录、下载线程池与最近使用表。 */
public final class CloudTtsCache {
  public final ExecutorService executor
        = Executors.newFixedThreadPool(2);
  public final LruCache2 lruCache = new LruCache2(8, 0.75f, true, 1);
  public int pending;
  public final File cacheDir;

  public CloudTtsCache(Context context) {
    // The folder is created when this object is built, so writers can open files in it directly.
    cacheDir = new File(context.getApplicationContext().getCacheDir(), "cloudtts");
    cacheDir.mkdirs();
  }
}
