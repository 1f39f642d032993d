/*
 * Plain mutable record of a condition's type, argument, label and time.
 */
package app.action;

public final class TaskCondition {
    public String argument;
    public String label;
    public long time;
    public String type;

    public TaskCondition() {
    }
}
