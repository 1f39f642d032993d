package app.launcher;

/** A one-slot reference that can be filled after the holder is handed out. */
public final class Holder {
    public Object value;
}
