/*
 * Plain mutable holder of sync status fields with no logic.
 */
package app.pet;

public final class StatusSnapshot {
   public long since;
   public boolean dirty;
   public boolean online;
   public boolean paused;
   public int count;
   public String message;
}
