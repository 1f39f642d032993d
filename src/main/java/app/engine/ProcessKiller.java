/*
 * A Runnable that sleeps on its own thread and then destroys the given process; the sleep would
 * block a UI thread, so it belongs on a worker.
 */
package app.engine;

/** 延时后销毁进程：模式 0 等 5 秒，其余模式等 1.5 秒；等待被中断则不销毁。 */
public final class ProcessKiller implements Runnable {

    public final Process process;
    public final int mode;

    public ProcessKiller(Process process, int mode) {
        this.mode = mode;
        this.process = process;
    }

    @Override
    public final void run() {

        switch (mode) {
            case 0:{
                Process p = process;
                try {
                    Thread.sleep(5000L);
                    // destroy() runs only if the full sleep completes; an interrupt skips it
                    // silently.
                    p.destroy();
                } catch (InterruptedException ignored) { }
            } break;

            default:{
                Process p = process;
                try {
                    Thread.sleep(1500L);
                    p.destroy();
                } catch (InterruptedException ignored) { }
            } break;
        }
    }

}
