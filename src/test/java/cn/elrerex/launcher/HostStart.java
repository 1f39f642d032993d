package cn.elrerex.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start (not part of the normal test run): the application comes from the manifest, then
 * HomeActivity starts as the system starts a launcher, or SettingsActivity with -Dstart=settings[:page].
 * The stand-in servers (stubs/) start first, so the program reaches them. Writes target/start-*.png and prints
 * the texts on screen.
 * mvn -B test -Dtest=HostStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart=settings[:page]] [-Dsystem=true]
 * -Dsystem=true runs the program as its system build (the process has uid 1000).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class HostStart {
    private static StubServer server;

    @BeforeClass
    public static void startServers() throws Exception {
        server = StubServer.start();
        // The system build: the process has uid 1000 before the application is created.
        if (Boolean.getBoolean("system")) org.robolectric.shadows.ShadowProcess.setUid(android.os.Process.SYSTEM_UID);
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        String arg = System.getProperty("start", "home");
        Intent intent;
        Class<? extends Activity> type;
        if (arg.startsWith("settings")) {
            type = SettingsActivity.class;
            intent = new Intent(Intent.ACTION_MAIN);
            // Everything after the first colon is the page. "settings:about" gives "about"; plain
            // "settings" sets no extra.
            if (arg.contains(":")) intent.putExtra("category", arg.substring(arg.indexOf(':') + 1));
        } else {
            type = HomeActivity.class;
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        }
        // The app is signed before the activity is built, so the activity starts with the build
        // key's certificate in place.
        HostSigning.signApp(org.robolectric.RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Background loads (wallpaper, icons) post their results to the main looper: let them land.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out by hand at 1920×720 px. At mdpi this matches the
        // 1920 dp × 720 dp qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 720);
        Bitmap bitmap = Bitmap.createBitmap(1920, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The colon becomes a dash in the file name: "settings:about" writes
        // start-settings-about.png.
        File out = new File("target/start-" + arg.replace(':', '-') + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless; the quality argument does not change its output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + out.getAbsolutePath());
        print(root);
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
