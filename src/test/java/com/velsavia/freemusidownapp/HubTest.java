/*
 * Drives the hub screen, MainActivity, under Robolectric with the static config flags set by hand,
 * as the splash would leave them. It checks which screens and store links each button and menu
 * item opens, the forced-update dialog when the required version is newer, and the back-press
 * flow. Back asks for a rating through RatingPreferences until the user has rated, then shows a
 * plain exit dialog. The RatingPreferences singleton is cleared by reflection before every test,
 * so each test starts unrated.
 */
package com.velsavia.freemusidownapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.startapp.android.publish.ads.banner.Banner;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MainActivityMusi;
import com.velsavia.freemusidownapp.TinyMusic.MainMusicActivity;
import com.velsavia.freemusidownapp.music.MainFormMusicActivity;
import com.velsavia.freemusidownapp.rating.RatingPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HubTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // What the splash read from the config, on a phone that is not a Nexus.
        AppConfig.musicFlag = "true";
        AppConfig.mytFlag = "true";
        AppConfig.developerAccount = "Velsavia";
        AppConfig.storeUrl = "market://details?id=com.velsavia.freemusidownapp";
        MusicSplashActivity.requiredVersion = "1.0";
        MusicSplashActivity.deviceModel = "Pixel 3";
        // getInstance caches its first instance in a static field. Nulling it makes the next call
        // build one over this test's application, so a rating stored in an earlier test does not
        // show here.
        Field rating = RatingPreferences.class.getDeclaredField("instance");
        rating.setAccessible(true);
        rating.set(null, null);
    }

    @Test
    public void theHubOpensThePlayerTinyMusicAndTheMusicPartAndItsMenuSendsItsIntents() {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the ad fallbacks post their results, so each banner slot holds its final
        // view before the loop below checks it.
        shadowOf(Looper.getMainLooper()).idle();
        Button tiny = hub.findViewById(R.id.liker);
        Button myt = hub.findViewById(R.id.myt);
        assertEquals("Tiny Music", tiny.getText().toString());
        assertEquals("MYT Music", myt.getText().toString());
        // Every banner slot ends, with no network filling it, in a StartApp banner.
        for (int slot : new int[] {R.id.admobViewContainer, R.id.fbadViewContainer}) {
            RelativeLayout container = hub.findViewById(slot);
            // Only the last child is checked, since failed networks' views may still sit before
            // it.
            assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof Banner);
        }

        hub.findViewById(R.id.Imghase).performClick();
        Intent player = shadowOf(hub).getNextStartedActivity();
        assertEquals(MainActivityMusi.class.getName(), player.getComponent().getClassName());
        // The player is started as a new task with everything above it cleared, and exactly those
        // two flags are expected.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, player.getFlags());
        tiny.performClick();
        assertEquals(MainMusicActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        myt.performClick();
        assertEquals(MainFormMusicActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        hub.findViewById(R.id.llmore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's items are fed straight to the hub's own onMenuItemClick, which also proves
        // the hub is the popup's listener target.
        hub.onMenuItemClick(popup.getMenu().findItem(R.id.action_rate));
        assertEquals("market://details?id=com.velsavia.freemusidownapp", shadowOf(hub).getNextStartedActivity().getDataString());
        hub.onMenuItemClick(popup.getMenu().findItem(R.id.action_moreby));
        assertEquals("https://play.google.com/store/apps/developer?id=Velsavia", shadowOf(hub).getNextStartedActivity().getDataString());
        hub.onMenuItemClick(popup.getMenu().findItem(R.id.action_invite));
        // Invite starts a chooser. The share intent with its text travels inside it as
        // EXTRA_INTENT.
        Intent invite = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Download All in One Music Download app from - https://play.google.com/store/apps/details?id=com.velsavia.freemusidownapp",
                invite.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void whenTheConfigSaysOtherwiseTheButtonsOpenTheStoreAndAnOldVersionMustUpdate() {
        AppConfig.musicFlag = "false";
        AppConfig.mytFlag = "false";
        // 1.1 is newer than the installed 1.0, so the hub shows the update dialog as soon as it is
        // set up.
        MusicSplashActivity.requiredVersion = "1.1";
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        // The update dialog uses a custom layout, so its button is found by view id rather than
        // through getButton. Tapping it opens the store and dismisses the dialog.
        update.findViewById(R.id.dialog_button_positive).performClick();
        assertEquals("market://details?id=com.velsavia.freemusidownapp", shadowOf(hub).getNextStartedActivity().getDataString());
        assertFalse(update.isShowing());

        Button tiny = hub.findViewById(R.id.liker);
        Button myt = hub.findViewById(R.id.myt);
        // With both flags false the two buttons are relabelled and now point at the store page and
        // the developer page instead of the music screens.
        assertEquals("Rate Us", tiny.getText().toString());
        assertEquals("More Apps", myt.getText().toString());
        tiny.performClick();
        assertEquals("market://details?id=com.velsavia.freemusidownapp", shadowOf(hub).getNextStartedActivity().getDataString());
        myt.performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=Velsavia", shadowOf(hub).getNextStartedActivity().getDataString());

        // Versions compare part by part, so 1.0 is older than 1.0.1.
        MusicSplashActivity.requiredVersion = "1.0.1";
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void backAsksForARatingUntilTheUserHasRatedThenAsksToExit() {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Not yet rated, so back shows the rating prompt built by RateDialogFactory.
        hub.onBackPressed();
        // EXIT closes the hub without recording a rating.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hub.isFinishing());
        assertFalse(RatingPreferences.getInstance(app).isRated());

        hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        hub.onBackPressed();
        // RATE NOW records the rating, opens the store page and also finishes the hub.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RatingPreferences.getInstance(app).isRated());
        assertEquals("market://details?id=com.velsavia.freemusidownapp", shadowOf(hub).getNextStartedActivity().getDataString());
        assertTrue(hub.isFinishing());

        hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        hub.onBackPressed();
        // Now rated, back shows a different, support-library exit dialog instead of the rating
        // prompt.
        android.support.v7.app.AlertDialog exit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // In this dialog the positive button keeps the user in the app: it only dismisses.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(hub.isFinishing());
        hub.onBackPressed();
        // The negative button is the one that finishes. The same dialog object is reused on the
        // second back press.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hub.isFinishing());
    }
}
