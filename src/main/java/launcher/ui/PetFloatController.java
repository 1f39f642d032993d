/*
 * Keeps at most one floating pet view inside parent, in step with the layout config. applyPetState
 * picks the pet that can be shown, falling back to leaf. It starts downloads for images that are
 * missing, and rebuilds the DragFloatLayout only when the pet or the size has changed. A new view
 * is added invisible, and a task is posted to the parent. placeFloat turns the saved center
 * fractions back into a position, or uses the lower-right corner 16 dp in, and clamps the result
 * inside the parent.
 */
package launcher.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import app.desktop.LayoutConfig;
import app.launcher.HomeCallbacks;
import app.launcher.TaskRunner;
import app.pet.AppFiles;
import app.pet.BitmapCache;
import app.pet.DownloadCallback;
import app.pet.PetCloudSync;
import app.pet.ResultAdapter;
import app.pet.PetProfile;
import app.pet.PetRegistry;
import app.pet.PetSprites;
import app.ui.StatusBarPaddingLayout;
import app.ui.UiStyle;

import cn.elrerex.launcher.YecaiApp;

import java.io.File;
import java.util.HashSet;

/**
 * 手动悬浮宠伴：挂在 {@code parent} 上，插在 {@code anchorView} 之前。
 * 位置以中心点占容器宽高的比例存进 {@code prefs}，横竖屏各一份。
 */
public final class PetFloatController {
    /**
     * Null while the float is off; replaced as a whole whenever the pet or the size changes.
     */
    public DragFloatLayout floatView;
    public String currentPet;
    /**
     * Size in dp; it is converted to px only for the layout params.
     */
    public int    size;

    public final StatusBarPaddingLayout parent;
    public final View anchorView;
    public final SharedPreferences prefs;
    /**
     * Fixed at construction, so one controller reads and writes the position pair for one
     * orientation only.
     */
    public final String xKey, yKey;
    public final HomeCallbacks callbacks;

    // 已发起过云端下载的宠伴 id，同一 id 不重复下载
    public final HashSet<String> pendingDownloads = new HashSet<>();

    public PetFloatController(StatusBarPaddingLayout parent,
                            View anchorView,
                            SharedPreferences prefs,
                            boolean isPortrait,
                            HomeCallbacks callbacks) {
        this.parent = parent;
        this.anchorView = anchorView;
        this.prefs = prefs;
        // 横竖分字段
        this.xKey = isPortrait ? "petFloatPx" : "petFloatLx";
        this.yKey = isPortrait ? "petFloatPy" : "petFloatLy";
        this.callbacks = callbacks;
    }

    /** 悬浮窗边长上限：按 idle 图原始尺寸（无图按 512）与屏幕短边 80% 取小，且不小于 90。 */
    public static int sizeFor(Context ctx, String petId) {
        boolean downloaded = AppFiles.hasIdleImage(ctx, petId);
        // 512 is used when there is no idle image or its bounds cannot be read.
        int rawBounds = 512;
        if (downloaded) {
            File dir = AppFiles.petDir(ctx, petId);
            File idle = new File(dir, "idle.webp");
            // webp is preferred; png is tried only when no webp file exists.
            if (!idle.isFile()) {
                idle = new File(dir, "idle.png");
            }
            if (idle.isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the image size without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(idle.getPath(), options);
                int maxDim = Math.max(options.outWidth, options.outHeight);
                // A failed decode leaves the out sizes non-positive, so 512 is kept.
                if (maxDim > 0) {
                    rawBounds = maxDim;
                }
            }
        }
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float scale = dm.density * UiStyle.uiScale;
        // Pixels are divided by density times uiScale. Example: a 512 px image with density 2 and
        // uiScale 1 gives 260, a 1080 px short side gives 432, and the result is 260.
        return Math.max(90,
                Math.min((int) (rawBounds / 0.98280007F / scale),
                (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.8F / scale)));
    }

    public final void placeFloat() {
        if (floatView == null) return;
        StatusBarPaddingLayout host = parent;
        int w = host.getWidth(), h = host.getHeight();
        int size = floatView.getLayoutParams().width;
        // A zero size means the parent or the view is not measured yet; the view stays where it
        // is, still invisible if it was just created.
        if (w == 0 || h == 0 || size <= 0) return; // 壳尚未量好就先不落位

        SharedPreferences p = prefs;
        // -1 marks that no position has been saved.
        float fx = p.getFloat(xKey, -1), fy = p.getFloat(yKey, -1);
        int em16 = UiStyle.dpToPx(host.getContext(), 16);
        // Saved fractions are centers, so half the size is subtracted. Example: w 1080, size 200
        // and fx 0.5 give 440; with nothing saved and em16 at 48 px it gives 832.
        float candidateX = fx < 0 ? w - size - em16 : fx * w - size / 2f;
        float candidateY = fy < 0 ? h - size - em16 : fy * h - size / 2f;
        // 均下钳 0，与拖动时的夹取一致
        float clampedX = Math.max(0, Math.min(Math.max(0, w - size), candidateX));
        float clampedY = Math.max(0, Math.min(Math.max(0, h - size), candidateY));
        UiStyle.setViewPosition(floatView, clampedX, clampedY);
        floatView.setVisibility(View.VISIBLE);
    }

    /** 按配置建立、替换或拆除悬浮层；选中的图还不能显示时先用 leaf 顶上，并替它下载。 */
    public final void applyPetState(LayoutConfig cfg) {
        final StatusBarPaddingLayout host = parent;
        // Turning the float off also clears currentPet, so turning it back on always builds a new
        // view.
        if (!cfg.petFloat) {
            if (floatView != null) { host.removeView(floatView); floatView = null; currentPet = null; }
            return;
        }

        Context ctx = host.getContext();
        PetProfile profile = PetRegistry.findPet(cfg.floatId);
        String falling = "leaf";
        // A hidden pet shows only when the broadcast hub reports multiple pips, and a remote pet
        // only once its idle image is on disk; otherwise leaf stands in.
        if (!profile.hidden || YecaiApp.instance.broadcastHub.hasMultiPip()) {
            if (!profile.remote || AppFiles.hasIdleImage(ctx, profile.id)) {
                falling = profile.id;
            }
        }
        String wanted = cfg.floatId;
        // When a different pet is shown, the chosen id is downloaded at most once, and only if it
        // is a known pet id, has not failed before and is active in the cloud.
        if (!falling.equals(wanted) && PetRegistry.isPetId(wanted) && !AppFiles.failed.contains(wanted)) {
            if (!pendingDownloads.contains(wanted) && PetCloudSync.isActiveCloud(wanted)) {
                pendingDownloads.add(wanted);
                AppFiles.download(host.getContext(), wanted, new DownloadCallback(this, 1));
            }
        }

        Context ctx2 = host.getContext();
        // The cap comes from the pet actually shown, not from the chosen one.
        int want = Math.max(90, Math.min(sizeFor(ctx2, falling), cfg.floatSize));
        // With the same pet and the same size there is nothing to rebuild.
        if (floatView != null && falling.equals(currentPet) && want == size) return;
        if (floatView != null) { host.removeView(floatView); floatView = null; currentPet = null; }

        currentPet = falling;
        size = want;
        floatView = new DragFloatLayout(this, host.getContext(), currentPet);
        int px = UiStyle.dpToPx(host.getContext(), size);

        // 锚点视图在本容器里时插到它前面，否则加在最后
        int cover = anchorView != null && anchorView.getParent() == host ? host.indexOfChild(anchorView) : -1;
        host.addView(floatView, cover, new FrameLayout.LayoutParams(px, px));
        // 先隐藏，下一帧再落位
        floatView.setVisibility(View.INVISIBLE);
        host.post(new TaskRunner(this, 18));
        // 本地没有图就下载一次
        if (!AppFiles.hasIdleImage(host.getContext(), currentPet)
                && !AppFiles.failed.contains(currentPet)) {
            AppFiles.download(host.getContext(), currentPet, new ResultAdapter(this, currentPet, 2));
        }
    }
}
