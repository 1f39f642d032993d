/*
 * One-method callback that is signalled through onUpdate with no arguments.
 */
package app.action;

public interface Updatable2 {
    void onUpdate();
}
