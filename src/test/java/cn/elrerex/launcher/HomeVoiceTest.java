package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.engine.CardEngineTest;
import app.pet.WeatherState;
import app.voice.CommandIndex;
import app.voice.VoiceController;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class HomeVoiceTest {

    @Test
    public void withTheHomeInFrontACommandsReplyShowsOnTheHomeAndItsAppOpensThroughTheHome() {
        ActivityController<HomeActivity> ac = HomeFirstRunTest.startHome();
        HomeActivity home = ac.get();
        ComponentName wechat = CardEngineTest.install(home, "com.tencent.mm");

        // The voice engine has heard "打开微信" in the command index (as a new session starts it).
        VoiceController vc = VoiceController.getInstance(home);
        vc.commandIndex = CommandIndex.buildCommandIndex(new ArrayList<>(Collections.singletonList(new String[]{"com.tencent.mm", "微信"})), null);
        vc.currentIndex = ((ArrayList<?>) vc.commandIndex.phrases).indexOf("打开微信");
        vc.recognitionFinished = false;
        vc.state = 3;
        vc.finishUtterance();
        shadowOf(Looper.getMainLooper()).idle();

        // The default desktop's pet says the reply while the island shows that it speaks.
        assertEquals("野菜在说话", home.islandView.label.getText().toString());
        assertEquals("打开微信", WeatherState.text);
        // The home opens the app fullscreen (the dispatcher's launch would add RESET_TASK_IF_NEEDED).
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(wechat, started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        ac.pause().stop().destroy();
    }
}
