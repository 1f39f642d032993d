/*
 * Callback interface for objects that can be told to finish.
 */
package app.action;

public interface Finishable {
    void finish();
}
