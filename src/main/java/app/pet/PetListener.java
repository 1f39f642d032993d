package app.pet;

/** Told when a pet pack request ends: null when the files are on disk, else the reason shown. */
public interface PetListener {
    /**
     * A null result means success. Any other string is shown to the user as given.
     */
    void accept(String result);
}
