package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import app.engine.CardEngineTest;
import app.pet.WeatherState;
import app.voice.CommandIndex;
import app.voice.LoudnessDetector;
import app.voice.VoiceController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class HomeVoiceTest {
    /**
     * Each test gets a running stub server. The second test reads its accounts and sets what its
     * voice service hears.
     */
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    @Test
    public void withTheHomeInFrontACommandsReplyShowsOnTheHomeAndItsAppOpensThroughTheHome() {
        ActivityController<HomeActivity> ac = HomeFirstRunTest.startHome();
        HomeActivity home = ac.get();
        ComponentName wechat = CardEngineTest.install(home, "com.tencent.mm");

        // The voice engine has heard "打开微信" in the command index (as a new session starts it).
        VoiceController vc = VoiceController.getInstance(home);
        // These are the fields a finished recognition leaves, so finishUtterance runs with no
        // audio at all.
        vc.commandIndex = CommandIndex.buildCommandIndex(new ArrayList<>(Collections.singletonList(new String[]{"com.tencent.mm", "微信"})), null);
        // indexOf gives -1 if the index built no "打开微信" phrase from the 微信 pair.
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
        // Equality, not a bit test: NEW_TASK must be the only flag, so RESET_TASK_IF_NEEDED must
        // be absent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        ac.pause().stop().destroy();
    }

    @Test
    public void aCommandRecognisedOnlineRunsTheActionTheChatAnswers() throws Exception {
        // A member: PRO paid through the billing stand-in's test-only call.
        AlertDialog order = AccountServicesTest.orderPro(AccountServicesTest.signIn("13700000000", "secret"));
        // This takes the first key of the orders map as the order just placed. That holds only
        // while it is the only order.
        stub.server.accounts.billing().mark(stub.server.accounts.billing().orders.keySet().iterator().next(), "paid");
        AccountServicesTest.await(() -> !order.isShowing());
        ActivityController<HomeActivity> ac = HomeFirstRunTest.startHome();
        HomeActivity home = ac.get();

        // A second of speech was recorded and the recogniser hears 下一首: the chat's action skips the track.
        stub.server.voice.heard = "下一首";
        VoiceController vc = VoiceController.getInstance(home);
        vc.recordBuffer = new ByteArrayOutputStream();
        // The bytes are all zero. The recogniser's answer comes from the server's heard field, set
        // above, not from the audio.
        vc.recordBuffer.write(new byte[32000], 0, 32000);
        vc.silenceDetector = new LoudnessDetector(50, false);
        vc.recognizeOnline(null);
        AudioManager audio = home.getSystemService(AudioManager.class);
        // recognizeOnline answers in the background, so the media key is polled for.
        AccountServicesTest.await(() -> !shadowOf(audio).getDispatchedMediaKeyEvents().isEmpty());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        ac.pause().stop().destroy();
    }
}
