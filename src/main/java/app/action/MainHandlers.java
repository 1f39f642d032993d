/*
 * Holds one shared Handler bound to the main thread's looper.
 */
package app.action;

import android.os.Handler;
import android.os.Looper;

public abstract class MainHandlers {
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
