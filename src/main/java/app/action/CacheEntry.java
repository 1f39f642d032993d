package app.action;

/** ToolRegistry 里一个工具的状态（见 AppState），另有下载进度、安装包版本和几处界面标记。 */
public final class CacheEntry extends AppState {
    /** 下载进度；-1 = 还不知道。 */
    public int size;
    /** 下好的安装包的版本号。 */
    public long timestamp;
    /** 存到下载文件夹后的路径。 */
    public String label;
    public boolean awaitingInstall, installPending, installStarted, loaded;
    // flagD: the system installer was opened; flagF: the package on disk can be installed; flagH: a save is running.
    public boolean flagD, flagF, flagH;
}
