/*
 * Callback interface for objects that can be told to update.
 */
package app.action;

public interface Updatable {
    void update();
}
