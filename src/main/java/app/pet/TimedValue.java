/*
 * Mutable value paired with a timestamp; label defaults to empty.
 */
package app.pet;

public final class TimedValue {
   public long timestamp;
   public String value;
   public String label = "";
}
