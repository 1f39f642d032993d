package app.pet;

/**
 * Pairs a pet's state with its generation plan.
 */
public final class ClockSlot {
    public PetState pet;
    public PetPlan detail;
}
