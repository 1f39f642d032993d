/*
 * Tracks one countdown; remainingMillis clamps a passed deadline to 0 and returns -1 while
 * inactive.
 */
package app.action;

/** 倒计时状态。 */
public final class CountdownState {

    public boolean active;
    public long deadline;
    public int count;

    /** >= 0 = ms remaining, < 0 = countdown not active */
    public final long remainingMillis(long now) {
        return this.active ? Math.max(0L, this.deadline - now) : -1L;
    }
}
