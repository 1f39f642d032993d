/*
 * Handles taps in WallpaperPanel dialogs. Modes 0 and 1 both open the file picker with the panel's
 * picker spec for the day or night side chosen by flag. Any other mode records that side in
 * dayMode, clears pendingKey, and continues adding, passing whether the second item was tapped.
 */
package app.settings;

import android.content.DialogInterface;

/**
 * app.settings.ModeClickListener — 壁纸面板弹窗的点击处理:
 * mode 0/1 打开文件选择;其余记下日/夜并按所选项继续添加。
 */
public final class ModeClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final WallpaperPanel owner;
    public final boolean flag;

    public ModeClickListener(WallpaperPanel owner, boolean flag, int mode) {
        this.mode = mode; this.owner = owner; this.flag = flag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0:
            ImagePicker.openFilePicker(owner, owner.pickerSpec(flag));
            return;
        case 1:
            ImagePicker.openFilePicker(owner, owner.pickerSpec(flag));
            return;
        default:
            // which == 1 选第二项
            boolean st = flag;
            WallpaperPanel host = owner;
            host.dayMode = st;
            host.pendingKey = null;
            host.onAddClick(which == 1);
        }
    }
}
