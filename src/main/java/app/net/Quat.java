package app.net;

import java.util.ArrayList;

/**
 * One LaneLayout simulation: per lane its start (client) and end (handler), whether it was
 * stretched (viewRef), the lanes that overflow (scene), and whether the run gave up.
 */
public final class Quat {
    public final double[] client;
    public final double[] handler;
    public final boolean[] viewRef;
    public final ArrayList<Integer> scene = new ArrayList<>();
    public boolean cancelled;

    /**
     * Every per-lane array gets count entries, starting at 0 and false; scene starts empty.
     */
    public Quat(int count) {
        client = new double[count];
        handler = new double[count];
        viewRef = new boolean[count];
    }
}
