package app.settings;

import android.graphics.Bitmap;

import app.net.ResultCallback;
import launcher.ui.PetImageView;

/** A pet picture loaded for a PetImageView: shown only if no newer request was made since (token). */
public final class OnBitmapReady implements ResultCallback {
    public final PetImageView view;
    public final int token;
    public final int kind;

    public OnBitmapReady(PetImageView view, int token, int kind) {
        this.view = view;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public void accept(Object result) {
        // A newer request bumps view.generation, so a late result for an older request is dropped
        // and cannot overwrite a newer picture.
        if (token != view.generation) return;
        view.bitmap = (Bitmap) result;
        view.invalidate();
    }
}
