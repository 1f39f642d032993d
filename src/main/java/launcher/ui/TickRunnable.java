/*
 * Runs one of two jobs on a DashboardView. Mode 0 shifts its content through nine grid offsets
 * once a minute, and any other mode refreshes the lyric every half second during playback.
 */
package launcher.ui;

public final class TickRunnable implements Runnable {
    public final DashboardView mapView;
    public final int mode;
    public TickRunnable(DashboardView mapView, int mode) {
        this.mapView = mapView;
        this.mode = mode;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // 每分钟在 9 个偏移位置间循环移动内容。
                DashboardView mapView = this.mapView;
                // The index wraps from 8 back to 0, and this mode reposts itself with no stop
                // condition.
                mapView.gridIndex = (mapView.gridIndex + 1) % 9;
                int[][] offsets = DashboardView.gridOffsets;
                mapView.contentLayout.setTranslationX(app.ui.UiStyle.dpToPx(
                        mapView.getContext(), offsets[mapView.gridIndex][0]));
                mapView.contentLayout.setTranslationY(app.ui.UiStyle.dpToPx(
                        mapView.getContext(), offsets[mapView.gridIndex][1]));
                mapView.postDelayed(this, 60_000L);
                return;
            default:
                // 播放期间每 500ms 刷新一次歌词。
                DashboardView mapView2 = this.mapView;
                mapView2.updateLyric();
                // The loop ends once the view detaches or playback stops, and it must be posted
                // again to resume.
                if (mapView2.attached && mapView2.media.isPlayingState()) {
                    mapView2.postDelayed(this, 500L);
                }
        }
    }
}
