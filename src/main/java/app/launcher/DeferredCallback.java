/*
 * Defers one of two calls, using three Object arguments and a boolean captured up front. Mode 0
 * treats first as a WallpaperController and passes third as the Bitmap ahead of second as the
 * LayoutConfig, in swapped order. Any other mode treats first as a VoiceController and second and
 * third as Strings.
 */
package app.launcher;

import android.graphics.Bitmap;

import app.desktop.LayoutConfig;
import app.voice.VoiceController;

public final class DeferredCallback implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final boolean flag;
    public final int mode;

    public DeferredCallback(Object first, Object second, Object third, boolean flag, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((WallpaperController) first).applyMusicBitmap((Bitmap) third, (LayoutConfig) second, flag);
                return;
            default:
                ((VoiceController) first).speak((String) second, (String) third, flag);
        }
    }
}
