/*
 * Callback taking an event name and a timeout in seconds.
 */
package app.action;

public interface EventCallback { void onEvent(String name, int timeoutSeconds); }
