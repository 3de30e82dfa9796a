/*
 * Runs the splash screen under Robolectric against a config served by ConfigServer, and checks the
 * first-launch stamp, the flags read from the config, the choice of next screen and the offline
 * dialog. The splash fetches the config in the background and posts its result back, so
 * waitForNextScreen polls with real sleeps and looper idles until an activity is started. setUp
 * restores the static flags the splash writes, because they would otherwise carry over between
 * tests. The config helper rewrites the served file so one test can replay several launches with
 * different configs.
 */
package com.velsavia.freemusidownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MainActivityMusi;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.ConfigServer;
import standin.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        ConfigServer.start();
        // A new process: the flags the splash fills start from their defaults.
        AppConfig.musicFlag = "false";
        AppConfig.mytFlag = "false";
        // Reset so that a later assertion of 1.0 can only pass if a config without a version key
        // left it alone.
        MusicSplashActivity.requiredVersion = "1.0";
        // Cleared so the later equality check proves the splash itself handed the StartApp id to
        // the SDK.
        StartAppSDK.appId = null;
        // A non-Nexus model. The device model takes part in choosing the next screen, as the Nexus
        // 5 launch below shows.
        ShadowBuild.setModel("Pixel 3");
    }

    @AfterClass
    public static void stopServer() {
        StubWebServer.stop();
    }

    @Test
    public void onlineTheSplashStampsTheFirstLaunchReadsTheConfigReadiesTheAdsAndOpensTheHub() throws Exception {
        MusicSplashActivity splash = Robolectric.buildActivity(MusicSplashActivity.class).setup().get();
        // The first launch stores its time under first. The relaunch below must leave it
        // unchanged, because it is only written when absent.
        String first = prefs.getString("first", null);
        assertNotNull(first);

        // The default served config routes a Pixel 3 to the hub, MainActivity, and the splash
        // finishes itself.
        Intent next = waitForNextScreen();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(AppConfig.startAppDevId, StartAppSDK.appId);
        assertEquals("Velsavia", AppConfig.developerAccount);
        // myt stays off for the first 2,000,000 ms
        assertEquals("false", AppConfig.mytFlag);

        // A second launch of the same process. Its only check is that the first-launch stamp
        // survived.
        Robolectric.buildActivity(MusicSplashActivity.class).setup();
        waitForNextScreen();
        assertEquals(first, prefs.getString("first", null));
    }

    @Test
    public void theConfigPicksTheScreenMytTurnsOnAfterTheFirstHalfHourAndStaysAndAMissingKeyKeepsWhatWasRead() throws Exception {
        config("{\"myt\": \"false\", \"music\": \"false\", \"version\": \"1.0\", \"accname\": \"a\", \"update_app_url\": \"u\"}");
        Robolectric.buildActivity(MusicSplashActivity.class).setup();
        // music false sends the user to the player screen, MainActivityMusi, instead of the hub.
        assertEquals(MainActivityMusi.class.getName(), waitForNextScreen().getComponent().getClassName());

        ShadowBuild.setModel("Nexus 5");
        // On a Nexus 5 even music and myt both true still lead to the player, so the model
        // overrides the flags.
        config("{\"myt\": \"true\", \"music\": \"true\", \"version\": \"1.0\", \"accname\": \"a\", \"update_app_url\": \"u\"}");
        Robolectric.buildActivity(MusicSplashActivity.class).setup();
        assertEquals(MainActivityMusi.class.getName(), waitForNextScreen().getComponent().getClassName());

        ShadowBuild.setModel("Pixel 3");
        // Back-dates the first launch by 2,100,000 ms, which is 35 minutes and past the 2,000,000
        // ms threshold. myt true in the config then turns the flag on. The format must match what
        // the splash stamps, or the age cannot be read.
        prefs.edit().putString("first", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 2100000))).commit();
        Robolectric.buildActivity(MusicSplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        assertEquals("true", AppConfig.mytFlag);

        // This config sets myt false and omits version and account. The flag stays true once
        // turned on, and the missing version key leaves requiredVersion at 1.0.
        config("{\"myt\": \"false\", \"music\": \"true\"}");
        Robolectric.buildActivity(MusicSplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), waitForNextScreen().getComponent().getClassName());
        assertEquals("true", AppConfig.mytFlag);
        assertEquals("1.0", MusicSplashActivity.requiredVersion);
    }

    @Test
    public void offlineTheSplashSaysSoAndItsOkClosesTheApp() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Marks every known network disconnected, so the splash's connectivity check fails before
        // any fetch.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    network.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        MusicSplashActivity splash = Robolectric.buildActivity(MusicSplashActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network Not Available! Please Check your Internet Connection!!", shadowOf(dialog).getMessage().toString());
        // OK on the offline dialog finishes the splash without starting any other screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // getNextStartedActivity consumes the intent it returns, so null here means nothing was
        // started at all.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private void config(String json) throws Exception {
        // Writes into the app's cache dir and points the server path the splash fetches at that
        // file, so the next launch reads this JSON.
        File file = new File(app.getCacheDir(), "app.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        ConfigServer.use("/JsonFile/app.json", file);
    }

    /** The screen the app starts next, once the splash's fetch has ended. */
    private Intent waitForNextScreen() throws InterruptedException {
        // Polls for at most 500 × 20 ms, about ten seconds. peek leaves the intent queued, and the
        // looper idle delivers the fetch result the splash posts back.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Consumes the intent, so the next wait in the same test sees only the following launch.
        // It returns null if the ten seconds ran out.
        return shadowOf(app).getNextStartedActivity();
    }
}
