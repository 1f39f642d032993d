/*
 * Serves as a two-argument callback that takes a File and a Throwable. It posts a kind-9
 * UiUpdateTask to the speaker's main handler, carrying the speaker, file name, playback holder,
 * error and file.
 */
package app.voice;

import app.launcher.UiUpdateTask;

import android.os.Handler;

import java.io.File;
import java.util.function.BiConsumer;

public final class FileErrorHandler implements BiConsumer {
    public final TtsSpeaker controller;
    public final String fileName;
    public final SpeechPlayback task;

    public FileErrorHandler(TtsSpeaker controller, String fileName, SpeechPlayback task) {
        this.controller = controller;
        this.fileName = fileName;
        this.task = task;
    }

    @Override
    public final void accept(Object o1, Object o2) {
        // The arguments must be a File and a Throwable, or null; any other type throws
        // ClassCastException at these casts.
        File file = (File) o1;
        Throwable error = (Throwable) o2;
        TtsSpeaker controller = this.controller;
        Handler mainHandler = controller.mainHandler;
        SpeechPlayback task = this.task;
        String fileName = this.fileName;
        mainHandler.post(new UiUpdateTask(controller, fileName, task, error, file, 9));
    }
}
