package app.pet;

/**
 * Pairs a pet's state with its associated Compat detail.
 */
public final class ClockSlot {
    public PetState pet;
    public Compat detail;
}
