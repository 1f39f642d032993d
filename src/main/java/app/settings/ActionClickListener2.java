/*
 * Listens for clicks and posts one of two tasks to the controller's mainHandler, chosen by the
 * type fixed at construction.
 */
package app.settings;

import android.view.View;

import app.voice.SpeakTask;
import app.voice.VoiceController;
import app.voice.VoiceTask;

/** 按 type 向 VoiceController 的主线程投递任务。 */
public final class ActionClickListener2 implements View.OnClickListener {
    public final int type;
    public final VoiceController owner;

    public ActionClickListener2(VoiceController owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Type 0 posts a VoiceTask with code 2; any other value posts a SpeakTask carrying
        // "settings" and 3.
        if (type == 0) {
            owner.mainHandler.post(new VoiceTask(owner, 2));
        } else {
            owner.mainHandler.post(new SpeakTask(owner, "settings", 3));
        }
    }
}
