package app.launcher;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/** What a crash report needs to know besides the stack: the live activities, and what was written. */
public final class CrashReporter {
    /** Class names of the activities alive now. */
    public static final Set<String> liveActivities = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Throwables already written this run, so one crash is reported once. */
    public static final Set<Throwable> reported = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /** Registered by the application to keep liveActivities current. */
    public static final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Lifecycle callbacks run on the main thread while a crash report may read the set from
        // another thread, hence the synchronized set.
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Keyed by simple name: two live instances of one class share an entry.
            liveActivities.add(activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destroying either of two instances of one class removes the shared name while the
            // other still lives.
            liveActivities.remove(activity.getClass().getSimpleName());
        }

        // Only creation and destruction change the set.
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };
}
