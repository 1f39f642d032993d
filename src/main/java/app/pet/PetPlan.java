package app.pet;

/**
 * The pet generation plan from the server's quota reply: prices and product ids, the monthly
 * grant, bought credits, car and merge credits, and a suspension end time.
 */
public final class PetPlan {
    /**
     * Price and product id come in pairs: single generation, first car and merge.
     */
    public int singlePrice;
    public String genSku;
    public int firstCarPrice;
    public String carSku;
    public int mergePrice;
    public String mergeSku;
    /** Free generations left this month as the server counts them; -1 when it gave none. */
    public int monthlyLeftOverride;
    /**
     * Used and quota are the server's monthly counts; monthlyLeftOverride, when not -1, gives the
     * left count directly.
     */
    public int monthlyUsed;
    public int monthlyQuota;
    public int boughtLeft;
    /** A paying member whose monthly grant is off (as opposed to a new trial account). */
    public boolean monthlyPaused;
    /** Generation is suspended until this time (0: not suspended). */
    public long expiresAt;
    public int carsLeft;
    public int mergesLeft;
    public boolean freeRedraw;

    /**
     * True while the suspension end lies in the future. An expiresAt of 0 or a past time gives
     * false.
     */
    public boolean isExpired() {
        return expiresAt > System.currentTimeMillis();
    }
}
