/*
 * Mutable pairing of an integer index with a bitmap icon.
 */
package app.pet;

import android.graphics.Bitmap;

public final class BitmapSlot {
    public int index;
    public Bitmap icon;
}
