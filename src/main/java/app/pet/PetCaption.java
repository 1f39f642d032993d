package app.pet;

/** The pet's speech bubble under the name the voice side uses: the same state as WeatherState. */
public abstract class PetCaption extends WeatherState {
    /** Shows the caption already put in text (with its own hide timer). */
    public static void show() {
        persistent = false;
        redraw();
    }
}
