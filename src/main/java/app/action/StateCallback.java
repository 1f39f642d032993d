/*
 * Callback that receives a finished task's message and its success flag.
 */
package app.action;

/** 一件事做完了：给人看的一句话，和成没成。 */
public interface StateCallback {
    void onStateChanged(String message, boolean ok);
}
