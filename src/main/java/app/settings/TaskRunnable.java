package app.settings;

/**
 * Posted steps of the task editor (KeymapTaskPage mode 1): kind 0 goes back from an edited task
 * to the task list, kind 1 redraws the editor after a condition was edited.
 */
public final class TaskRunnable implements Runnable {
    public final KeymapTaskPage page;
    public final int kind;

    public TaskRunnable(KeymapTaskPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 0 redraws the editor, not only kind 1.
        if (kind == 0) page.openPage("tasks");
        else page.refreshActivity();
    }
}
