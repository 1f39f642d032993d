/*
 * Result callback after a picked file was imported as a MediaItem, which makes it the wallpaper as
 * a "lib:" reference. Its route depends on the constructor flags: a non-null target sets it and
 * opens that page, isCarousel adds it to a carousel list, otherwise it is committed and an adjust
 * page opens if the aspect ratio is far off. The renderer cache is cleared first in every case.
 */
package app.settings;

import app.desktop.LayoutConfig;
import app.net.ResultCallback;
import app.ui.MediaItem;
import app.ui.WallpaperRenderer;
import app.ui.WallpaperUtils;

import java.util.List;

public final class WallpaperAppliedCallback implements ResultCallback {
    public final WallpaperPanel page;
    public final String target;
    public final boolean isCarousel;
    public final boolean immerse;
    public final boolean locked;
    public final int[] screenSize;

    public WallpaperAppliedCallback(WallpaperPanel self, String target, boolean carousel, boolean immerse, boolean useLock, int[] screen) {
        this.page=self; this.target=target; isCarousel=carousel; this.immerse=immerse; this.locked=useLock; screenSize=screen;
    }


    @Override public final void accept(Object result) {
        MediaItem item=(MediaItem)result;
        WallpaperPanel self=page;
        WallpaperRenderer.clearCache();
        if (target!=null) {
            // The "wall_immerse" target sets the wallpaper with the dock flag true, and any other
            // target uses false.
            boolean dock="wall_immerse".equals(target);
            self.setWallpaper("lib:"+item.sourcePath,dock);
            self.showMessage("已加入壁纸库并用上了");
            self.openPage(target);
        } else if (isCarousel) {
            // 加入对应的轮播列表，已在其中就不重复加。
            LayoutConfig recipe=self.pendingGroup.getRecipe();
            List<String> t=recipe.carouselDayIds;
            // immerse chooses the night carousel list over the day list. The contains check keeps
            // a repeated import from adding the same id twice.
            if(immerse)t=recipe.carouselNightIds;
            if(!t.contains(item.sourcePath))t.add(item.sourcePath);
            // The recipe is applied, saved and then listeners are notified, so observers see the
            // stored list.
            self.pendingGroup.applyRecipe(self.pendingGroup.recipe);self.pendingGroup.save();
            self.pendingGroup.notifyListeners();
            self.showMessage("已加入壁纸库，勾进轮播了");
            self.openPage("wall_carousel");
        } else {
            self.commitWallpaper("lib:"+item.sourcePath,locked);
            // When computeAspectDiff exceeds 0.30, the item is preselected in selectedLib and
            // "wall_adjust" opens instead of "wall".
            if (WallpaperUtils.computeAspectDiff(item.width,item.height,screenSize[0],screenSize[1])>0.30f) {
                self.showMessage("已用上。这张和屏幕比例差得多，先整张显示，可以在这里改");
                self.selectedLib=item.sourcePath;
                self.currentKey="wall"; self.openPage("wall_adjust");
            } else {
                self.showMessage("已加入壁纸库并用上了");self.openPage("wall");
            }
        }
    }


}
