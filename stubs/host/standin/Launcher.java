/*
 * The start (host, not app): does what a phone does to start the app and no more. It starts the
 * stand-in servers and device stand-ins the tests use, launches the manifest's LAUNCHER activity
 * under Robolectric, starts each screen the app opens in turn with what a Phone gives it (the
 * player's service bound when a player screen's MediaBrowser connects, a yes to its storage
 * request), lets it all run until it settles, then prints the screen that shows with its visible
 * texts and writes a PNG of it to target/start-screen.png. Run it with the command in README.md;
 * the config server answers from stubs/config/app.json, which can be edited between runs, or is
 * down (nothing answers for its host) with -Dconfig.server=down.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavia.freemusidownapp.MusiAppPlayer.main.BaseMusicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static boolean playerBound;

    @Test
    public void start() throws Exception {
        if (!"down".equals(System.getProperty("config.server"))) {
            ConfigServer.start();
        }
        MusicSites.start();
        VideoSite.start();
        Phone.start(false);
        Application app = RuntimeEnvironment.getApplication();

        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Runs until nothing new has been opened for 3 s of quiet.
        for (int quiet = 0; quiet < 150; quiet++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only screens of the app's own package are started; an intent for another app, such
            // as the store or an installer, is taken off the queue and left unopened, where a
            // phone would open that app.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                screen = open(next);
                quiet = 0;
            }
        }

        View window = screen.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            window = dialog.getWindow().getDecorView();
        }
        List<String> texts = new ArrayList<>();
        visibleTexts(window, texts);
        System.out.println("Screen: " + screen.getClass().getName() + (window == screen.getWindow().getDecorView() ? "" : " (a dialog over it)"));
        for (String text : texts) {
            System.out.println("  " + text);
        }
        Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
        StubWebServer.stop();
    }

    /** Starts a screen as the system does, finishes its start-up, and answers its permission request. */
    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The player is bound once per run, for the first player screen; later player screens
        // reuse that binding.
        if (BaseMusicActivity.class.isAssignableFrom(type) && !playerBound) {
            Phone.bindPlayer();
            playerBound = true;
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // The request is granted without asking, while a phone shows the user a prompt that can be
        // refused.
        Phone.answerPermissionRequest(activity);
        return activity;
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
