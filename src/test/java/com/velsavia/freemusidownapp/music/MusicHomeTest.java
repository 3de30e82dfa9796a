/*
 * Opens the home screen through MusicHost and checks what it does apart from downloading: the two
 * drawers built from database records, the share prompt driven by a launch count, the order in
 * which Back acts, handing over to another installed package named by the config, and the first
 * config fetch with its popular list. Each test seeds preferences, files, records or config before
 * MusicHost.open(). MusicHost.settle or waitFor runs after each UI action so drawer animations and
 * background loads finish before the asserts. The one stub server is stopped once after the class.
 */
package com.velsavia.freemusidownapp.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsavia.freemusidownapp.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import standin.ConfigServer;
import standin.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class MusicHomeTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test opens the activity against the state it seeds
        // itself.
        MusicHost.start(true);
    }

    @AfterClass
    public static void stopServer() {
        StubWebServer.stop();
    }

    @Test
    public void theMenuOpensTheDrawersOfDownloadedFilesNewestFirstWhereGoneAndTrashedRowsGoAndPopularToday() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = MusicMainActivity.getDownloadDirectory(app);
        // Each file gets 2048 real bytes so it exists on disk, unlike "Gone.mp3", which is never
        // written.
        File blue = file(folder, "Blue Train.mp3");
        File red = file(folder, "Red Sky.mp3");
        File video = file(folder, "Night Drive.avi");
        DbHelper db = DbHelper.getInstance(app);
        db.insertRecord("aB3dE5fG7h1", blue.getPath(), "Blue Train", 0);
        // A record whose file is missing. The drawer still lists it, and tapping it offers to
        // remove it.
        db.insertRecord("gone", new File(folder, "Gone.mp3").getPath(), "Gone", 0);
        db.insertRecord("aB3dE5fG7h2", red.getPath(), "Red Sky", 0);
        // Type 1 puts this record in the right-hand video drawer rather than the song drawer.
        db.insertRecord("dE5fG6hI9j4", video.getPath(), "Night Drive", 1);
        MusicMainActivity home = MusicHost.open().get();
        DrawerLayout drawers = home.findViewById(R.id.drawer_lay_out);

        shadowOf(home).clickMenuItem(R.id.action_music);
        MusicHost.settle(drawers);
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));
        RecyclerView songs = MusicHost.drawerList(home, R.id.fragment_drawer);
        // Rows come newest-inserted first: Red Sky, Gone, Blue Train. The type 1 video is absent.
        assertEquals(Arrays.asList("Red Sky", "Gone", "Blue Train"), MusicHost.drawerRows(songs));

        // Position 1 is the missing "Gone". Its dialog's positive button drops both the row and
        // the record.
        songs.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MusicHost.settle(drawers);
        assertEquals(Arrays.asList("Red Sky", "Blue Train"), MusicHost.drawerRows(songs));
        assertNull(db.findPath("gone", 0));

        // Once Gone is removed, position 1 is Blue Train.
        TextView trash = songs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_delete);
        // Trash takes two taps: the first relabels the button "Sure?", and the second deletes the
        // file and its record.
        trash.performClick();
        assertEquals("Sure?", trash.getText().toString());
        trash.performClick();
        MusicHost.settle(drawers);
        assertEquals(Collections.singletonList("Red Sky"), MusicHost.drawerRows(songs));
        assertFalse(blue.exists());
        assertNull(db.findPath("aB3dE5fG7h1", 0));

        shadowOf(home).clickMenuItem(R.id.action_video);
        MusicHost.settle(drawers);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        RecyclerView videos = MusicHost.drawerList(home, R.id.fragment_drawer_right);
        assertEquals(Collections.singletonList("Night Drive"), MusicHost.drawerRows(videos));
        videos.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/x-msvideo", view.getType());
        // The video opens through the provider URI, with the MIME type taken from the .avi
        // extension.
        assertEquals("content://com.velsavia.freemusidownapp.provider/external/MYT/Music/Night%20Drive.avi", view.getDataString());

        shadowOf(home).clickMenuItem(R.id.action_popular);
        // The popular view loads in the background, so the test waits until six cards are listed.
        MusicHost.waitFor(() -> MusicHost.cards(home).size() == 6);
        assertEquals("Popular today", ((TabLayout) home.findViewById(R.id.tabLayout_lay)).getTabAt(0).getText());
    }

    @Test
    public void theSharePromptComesEveryEighthLaunchUntilDontAskAgainAndBackClosesDrawersThenSearchThenAsksToExit() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored count of 7 makes this launch the eighth, which brings up the share prompt.
        prefs.edit().putInt("launch_count", 7).commit();
        MusicMainActivity home = MusicHost.open().get();
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertEquals("Share it with your friends", ((TextView) share.findViewById(android.R.id.message)).getText().toString());
        ((CheckBox) share.findViewById(R.id.layout_resource_012)).setChecked(true);
        share.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MusicHost.idle();
        assertTrue(prefs.getBoolean("skip_share", false));

        DrawerLayout drawers = home.findViewById(R.id.drawer_lay_out);
        shadowOf(home).clickMenuItem(R.id.action_music);
        MusicHost.settle(drawers);
        // Back first closes the open drawer, then collapses the expanded search box, and only then
        // asks to exit.
        home.onBackPressed();
        MusicHost.settle(drawers);
        assertFalse(drawers.isDrawerVisible(GravityCompat.START));
        SearchView box = MusicHost.searchBox(home);
        assertFalse(box.isIconified());
        home.onBackPressed();
        assertTrue(box.isIconified());
        int shown = ShadowDialog.getShownDialogs().size();
        home.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // The positive button dismisses the exit dialog and keeps the activity. The negative
        // button below finishes it.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MusicHost.idle();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MusicHost.idle();
        assertTrue(home.isFinishing());

        // A count of 15 would be another eighth launch, yet no dialog appears because skip_share
        // is set.
        prefs.edit().putInt("launch_count", 15).commit();
        shown = ShadowDialog.getShownDialogs().size();
        MusicHost.open();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPackageTheConfigNamesAndTheDeviceHasOpensWithTheReferrerChainUnlessTheChainHoldsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installs a package with a launcher activity, so an intent for it resolves on the shadow
        // package manager.
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.other.music";
        other.activityInfo.name = "com.other.music.Main";
        PackageInfo otherPackage = new PackageInfo();
        otherPackage.packageName = "com.other.music";
        shadowOf(app.getPackageManager()).installPackage(otherPackage);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.music"), other);
        // The config names the installed package, which lets the home screen hand over to it.
        MusicHost.config("{\"p\": \"com.other.music\"}");

        // The referrer chain passed in already holds that package, so the screen stays and nothing
        // is started.
        MusicMainActivity home = MusicHost.open("com.other.music").get();
        assertFalse(home.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Without it in the chain, the screen finishes and starts that package's launcher
        // activity.
        home = MusicHost.open().get();
        assertTrue(home.isFinishing());
        Intent handedOver = shadowOf(app).getNextStartedActivity();
        assertEquals("com.other.music", handedOver.getComponent().getPackageName());
        // The "from" extra carries the chain with this app's package appended after a comma.
        assertEquals(",com.velsavia.freemusidownapp", handedOver.getStringExtra("from"));
    }

    private static File file(File folder, String name) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[2048]);
        return file;
    }

    @Test
    public void theHubOpensTheHomeScreenWhichReadsTheConfigAndListsThePopularVideos() throws Exception {
        MusicMainActivity home = MusicHost.open().get();

        // The form sent to the config server carries field "f" set to "1" and this app's package
        // under "p".
        assertEquals("1", ConfigServer.lastForm.get("f"));
        assertEquals(home.getPackageName(), ConfigServer.lastForm.get("p"));
        // SourceTask.levels is filled from the config fetched while the screen opens.
        assertArrayEquals(new int[] {2, 3, 10}, SourceTask.levels);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // Values from the config response are saved in the default preferences under "j" and "id".
        assertEquals("remote-j-key", prefs.getString("j", null));
        assertEquals("music-1", prefs.getString("id", null));
        // Each card reads title | artist | duration. Durations of an hour or more gain an hours
        // field, as in 1:02:05.
        assertEquals(Arrays.asList("Blue Train (Official Video) | Anna Vale | 3:05", "Red Sky | Anna Vale | 3:21",
                "Green Fields (Live) | Ben Ortiz | 4:00", "Street Beats | MC Nova | 1:02:05"), MusicHost.cards(home));
        RecyclerView list = home.findViewById(R.id.list_lay);
        // The thumbnail loads asynchronously, so the test polls until the first card's image is
        // set.
        MusicHost.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && ((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView)).getDrawable() != null);
        assertNotNull(((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView)).getDrawable());
    }
}
