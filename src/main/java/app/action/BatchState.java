/*
 * Mutable holder; executor and running are typed as Object, so each user must cast them.
 */
package app.action;

/** 唤醒词检测的批处理：帧计数、后台执行器和「上一批还在跑」的标记（AtomicBoolean）。 */
public final class BatchState {
    public int counter;
    public Object executor;
    public Object running;
}
