package app.pet;

/** The floating pet's name for a ResultAdapter (kind 2 rebuilds the bubble once its pack lands). */
public final class PetDownloadListener extends ResultAdapter {
    public PetDownloadListener(Object target, String name, int kind) {
        super(target, name, kind);
    }
}
