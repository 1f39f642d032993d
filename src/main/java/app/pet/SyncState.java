/*
 * Mutable holder; active starts true, and entries and keys start empty and are never reassigned.
 */
package app.pet;

import java.util.HashMap;
import java.util.HashSet;

public final class SyncState {
    public long updatedAt;
    public long startedAt;
    public boolean active = true;
    public final HashMap<String, TimedValue> entries = new HashMap<>();
    public final HashSet<String> keys = new HashSet<>();
}
