/*
 * Sizes and centers a single SurfaceView child. onMeasure takes the whole space offered for this
 * layout, then measures the child with EXACTLY specs shrunk so its longer side is at most
 * aspectRatio times its shorter one. onLayout then places that measured child in the middle.
 */
package app.engine;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/** Centers a SurfaceView and limits its longer side to aspectRatio times its shorter side. */
public final class AspectFrameLayout extends FrameLayout {
  public final SurfaceView surfaceView;
  public final float aspectRatio;

  public AspectFrameLayout(Context context, SurfaceView surfaceView, float aspectRatio) {
    super(context);
    this.surfaceView = surfaceView;
    this.aspectRatio = aspectRatio;
    addView(surfaceView);
  }

  @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = surfaceView.getMeasuredWidth();
    int height = surfaceView.getMeasuredHeight();
    // Offsets are taken within this layout's own size, so a 1620-wide child in a 1920-wide layout
    // starts at 150.
    int leftOffset = (right - left - width) / 2;
    int topOffset = (bottom - top - height) / 2;
    surfaceView.layout(leftOffset, topOffset, leftOffset + width, topOffset + height);
  }

  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
    int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(availableWidth, availableHeight);
    int[] video;
    // Ratios below 1 and a zero width or height skip the limit, so the child gets the full space.
    // A ratio of exactly 1 makes the child square.
    if (!(aspectRatio < 1f) && availableWidth > 0 && availableHeight > 0) {
      if (availableWidth >= availableHeight) {
        // Example: 1920x1080 with ratio 1.5 gives fitWidth 1620, so the child is 1620x1080.
        // Math.max keeps the child at least 1 pixel wide.
        int fitWidth = (int) (availableHeight * aspectRatio);
        if (availableWidth > fitWidth) availableWidth = Math.max(1, fitWidth);
      } else {
        int fitHeight = (int) (availableWidth * aspectRatio);
        if (availableHeight > fitHeight) availableHeight = Math.max(1, fitHeight);
      }
      video = new int[] { availableWidth, availableHeight };
    } else {
      video = new int[] { availableWidth, availableHeight };
    }
    int childWidth = MeasureSpec.makeMeasureSpec(video[0], MeasureSpec.EXACTLY);
    int childHeight = MeasureSpec.makeMeasureSpec(video[1], MeasureSpec.EXACTLY);
    surfaceView.measure(childWidth, childHeight);
  }
}
