/*
 * Holds a fixed type plus volatile intent and status fields, so a write on one thread is visible
 * on another.
 */
package app.action;

import android.content.Intent;

public final class IntentState {
    public final int type;
    public volatile String tag;
    public volatile Intent pendingIntent;
    public volatile boolean ready;
    public volatile boolean stopped;

    public IntentState(int i) {
        this.type = i;
    }
}
