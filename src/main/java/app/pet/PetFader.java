/*
 * Runnable that applies one float to a target on whichever thread runs it. Mode 0 passes the value
 * to a CardImage's setLevel with -1 as the first argument. Any other mode stores the value under
 * the FontEntry's name in FontDownloader.fontsByName and forwards it to that name's listener, but
 * only when the name is already a key.
 */
package app.pet;

import java.util.HashMap;

import app.action.FontEntry;
import app.settings.DownloadProgressListener;
import app.ui.FontDownloader;

public final class PetFader implements Runnable {
    public final Object target;
    public final float value;
    public final int mode;

    public PetFader(Object target, float value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ((CardImage) target).setLevel(-1, value);
                break;
            default:
                HashMap<String, Float> map = FontDownloader.fontsByName;
                String k = ((FontEntry) target).name;

                DownloadProgressListener l;

                if (map.containsKey(k)) {

                    map.put(k, value);

                    if ((l = (DownloadProgressListener) FontDownloader.statesByName.get(k)) != null)
                        l.updateDownloadStatus(value, null, false);


                }
        }
    }
}
