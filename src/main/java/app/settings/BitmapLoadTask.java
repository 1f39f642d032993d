/*
 * Downloads a pet image and turns it into a recoloured bitmap, as a BackgroundTask. run fetches
 * the bytes with the state's level plus the stored path and name, decodes them with BitmapFactory
 * and passes the bitmap to recolorBitmap with the state's pet kind.
 */
package app.settings;

import android.graphics.BitmapFactory;

import app.net.BackgroundTask;
import app.pet.PetImages;
import app.pet.PetState;

public final class BitmapLoadTask implements BackgroundTask
{
    public final PetState source; public final String path; public final String name; public final int kind;
    /**
     * The first argument is stored in path and the third in name, so they reach downloadImage as
     * its second and third arguments in that order.
     */
    public BitmapLoadTask(final String level, final PetState state, final String path, final int kind)
    { this.kind = kind; this.path = level; this.source = state; this.name = path; }
    @Override
    public final Object run()
    {
        final int kind = this.kind;
        final PetState state = this.source;
        switch (kind)
        {
            // Kind 0 decodes at half width and height: 800x600 becomes 400x300, a quarter of the
            // pixels; any other kind decodes at full size.
            case 0: final byte[] bytes = PetImages.downloadImage(state.level, this.path, this.name); final BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2; return PetImages.recolorBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options), state.petKind);
            default: final byte[] data = PetImages.downloadImage(state.level, this.path, this.name); return PetImages.recolorBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), state.petKind);
        }
    }
}
