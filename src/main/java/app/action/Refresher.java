/*
 * Callback with a single no-argument refresh2 method for implementers to supply.
 */
package app.action;

public interface Refresher {
    void refresh2();
}
