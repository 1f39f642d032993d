/*
 * Immutable holder that keeps a reference to one DashboardView.
 */
package launcher.ui;

/**
 * 页面记录：持有一个 DashboardView。
 */
public final class PageHolder {
    public final DashboardView page;

    public PageHolder(DashboardView page) {
        this.page = page;
    }
}
