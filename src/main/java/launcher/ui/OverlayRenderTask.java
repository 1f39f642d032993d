/*
 * Runnable shared by the app picker panel for two frame-paced jobs, chosen by mode. Mode 0 takes
 * one preview view from the panel's queue, renders its bitmap to fit inside a 10dp inset, and
 * re-posts itself while the queue still holds views, spreading the rendering over frames. Other
 * modes scroll the grid while a drag rests at an edge, re-posting until the drag ends or its
 * direction returns to zero.
 */
package launcher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.util.Arrays;

import app.ui.UiStyle;
import app.widget.WidgetUtils;

public final class OverlayRenderTask implements Runnable {
    public final int mode;
    public final AppPickerPanel panel;

    public OverlayRenderTask(AppPickerPanel panel, int mode) {
        this.mode = mode;
        this.panel = panel;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Renders one pending preview per frame until the queue is empty
                AppPickerPanel panel = this.panel;
                PreviewView view = (PreviewView) panel.pendingViews.poll();
                if (view != null) {
                    // Detached views, or any view while the panel is not interactive, leave the
                    // queue without rendering, but the remaining views are still processed.
                    if (panel.isInteractive() && view.isAttachedToWindow()) {
                        int padding = UiStyle.dpToPx(view.getContext(), 10);
                        int availWidth = view.getWidth() - (padding * 2);
                        int availHeight = view.getHeight() - (padding * 2);
                        // A view too small for the padding keeps its bitmap cleared.
                        if (availWidth > 0 && availHeight > 0) {
                            Context context = view.getContext();
                            String key = view.key;
                            try {
                                // A null key renders a stack of three widgets, "pip" a single
                                // preview, and any other key one widget drawn into a fitted
                                // canvas.
                                if (key == null) {
                                    view.bitmap = WidgetUtils.renderStack(context, Arrays.asList("weather", "media", "clock"), view.sourceWidth, view.sourceHeight, availWidth, availHeight);
                                } else if ("pip".equals(key)) {
                                    view.bitmap = WidgetUtils.renderPreview(context, view.sourceWidth, view.sourceHeight, availWidth, availHeight);
                                } else {
                                    boolean flipped = view.flipped;
                                    int[] dims = WidgetUtils.fitDimensions(view.sourceWidth, view.sourceHeight, availWidth, availHeight);
                                    int w = dims[0];
                                    int h = dims[1];
                                    // One-element array used as an out parameter that receives the
                                    // canvas for drawing.
                                    Canvas[] canvasRef = new Canvas[1];
                                    Bitmap bitmap = WidgetUtils.createCanvasBitmap(w, h, availWidth, availHeight, canvasRef);
                                    // A null bitmap skips drawing and leaves the view with only
                                    // its background.
                                    if (bitmap != null) {
                                        WidgetUtils.drawWidget(context, canvasRef[0], key, w, h, flipped);
                                    }
                                    view.bitmap = bitmap;
                                }
                            } catch (RuntimeException err) {
                                Log.w("YecaiShell", "组件效果图画不出来：" + key, err);
                                view.bitmap = null;
                            }
                            view.invalidate();
                        }
                    }
                    if (!panel.pendingViews.isEmpty()) {
                        panel.postOnAnimation(this);
                    }
                }
                break;
            default:
                // Keeps scrolling the grid while a drag rests near its edge
                AppPickerPanel pickerPanel = this.panel;
                DragState drag = pickerPanel.dragState;
                if (drag != null && drag.direction != 0) {
                    // Direction is a sign multiplier; e.g. -1 scrolls the grid up by 10dp each
                    // frame, then the hover target is recomputed because the cells moved.
                    int scrollDy = drag.direction * UiStyle.dpToPx(pickerPanel.getContext(), 10);
                    pickerPanel.gridView.scrollListBy(scrollDy);
                    pickerPanel.updateHover();
                    pickerPanel.postOnAnimation(this);
                }
                break;
        }
    }
}
