/*
 * Drives the home screen through Robolectric to check what tapping a card's download button does:
 * the progress glyphs, the saved file's name and size, the database record, the drawers, the media
 * scan and the notifications. Each test seeds files or records in the download folder before
 * MusicHost.open() builds the activity, because the cards read that state when they are first
 * shown. StubWebServer.pacedGate can hold a transfer part-way, so a test can watch its progress or
 * cancel it before releasing it. The private helpers read a card's button text, the media store
 * and the notification shadow.
 */
package com.velsavia.freemusidownapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velsavia.freemusidownapp.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StubWebServer;
import standin.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class MusicDownloadTest {
    /**
     * Robolectric's application, reused for preferences, the database, the content resolver and
     * the notification service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set before every test; each expected saved path below is built from this folder.
     */
    private File folder;
    /**
     * Assigned inside each test by MusicHost.open(), and read by text and follow, so those helpers
     * only work after the activity is open.
     */
    private MusicMainActivity home;

    @Before
    public void setUp() throws Exception {
        MusicHost.start(true);
        // Looked up after the host starts, so the tests write and expect files in the folder the
        // app itself uses.
        folder = MusicMainActivity.getDownloadDirectory(app);
    }

    @AfterClass
    public static void stopServer() {
        // Static and run once after the whole class, because every test shares the one stub
        // server.
        StubWebServer.stop();
    }

    @Test
    public void anAudioDownloadShowsItsProgressLandsAsAnMp3RecordedScannedAndNotifiedAndJoinsTheMusicDrawer() throws Exception {
        // commit() writes synchronously, so the setting is in place before the activity reads it
        // at startup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_clear", true).commit();
        // A 10-byte file already takes the plain name, so the download must land as "Red
        // Sky(1).mp3". The card still shows ♫ because no record points at this file.
        Files.write(new File(folder, "Red Sky.mp3").toPath(), new byte[10]);
        home = MusicHost.open().get();
        assertEquals("♫", text(R.id.button_001, "Red Sky"));

        // A fresh closed latch stalls the stub transfer, which keeps the button on a percentage
        // long enough to be seen.
        StubWebServer.pacedGate = new CountDownLatch(1);
        MusicHost.button(home, "Red Sky", R.id.button_001).performClick();
        // follow records each distinct glyph, so the first entry proves ⟳ appears before any
        // percentage.
        assertEquals("⟳", follow(R.id.button_001, "Red Sky", "\\d+%").get(0));
        // Releasing the gate lets the transfer finish, and the button can then reach ✔.
        StubWebServer.pacedGate.countDown();
        follow(R.id.button_001, "Red Sky", "✔");

        File saved = new File(folder, "Red Sky(1).mp3");
        // The saved size equals the catalog's wav stub, so the bytes are stored unchanged even
        // though the name ends in .mp3.
        assertEquals(new File("stubs/catalog/audio/2.wav").length(), saved.length());
        // The record is keyed by the card's id and type 0, and holds the full path of the renamed
        // file.
        assertEquals(saved.getPath(), DbHelper.getInstance(app).findPath("aB3dE5fG7h2", 0));
        assertEquals(Collections.singletonList("Red Sky"), MusicHost.drawerRows(MusicHost.drawerList(home, R.id.fragment_drawer)));
        // The media scan finishes asynchronously, so the test polls before asserting.
        MusicHost.waitFor(() -> scanned(saved));
        assertTrue(scanned(saved));
        assertEquals(1, DbHelper.getInstance(app).listByType(0).size());
        // The id of the adapter item at position 1 is also the id of its notification.
        int id = ((TrackCardAdapter) ((RecyclerView) home.findViewById(R.id.list_lay)).getAdapter()).getItem(1).id;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Download finished, tap to open it", shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After success nothing may remain under id plus 1000; for a card id of 7, that means id
        // 1007.
        assertNull(shadowOf(notifications).getNotification(1000 + id));
    }

    @Test
    public void aVideoDownloadLandsAsAVideoFileWithItsOwnExtensionAndJoinsTheVideoDrawer() throws Exception {
        // The existing .avi takes the plain name, so the video is saved with a (1) suffix and
        // keeps its own extension.
        Files.write(new File(folder, "Green Fields (Live).avi").toPath(), new byte[10]);
        home = MusicHost.open().get();
        assertEquals("▣", text(R.id.button_002, "Green Fields (Live)"));

        MusicHost.button(home, "Green Fields (Live)", R.id.button_002).performClick();
        follow(R.id.button_002, "Green Fields (Live)", "✔");

        File saved = new File(folder, "Green Fields (Live)(1).avi");
        assertEquals(new File("stubs/catalog/video/3.avi").length(), saved.length());
        assertEquals(saved.getPath(), DbHelper.getInstance(app).findPath("cD4eF6gH8i3", 1));
        assertEquals(Collections.singletonList("Green Fields (Live)"), MusicHost.drawerRows(MusicHost.drawerList(home, R.id.fragment_drawer_right)));
        // The audio button still shows ♫, so the finished video is tracked apart from the card's
        // audio.
        assertEquals("♫", text(R.id.button_001, "Green Fields (Live)"));
    }

    @Test
    public void tappingARunningDownloadCancelsIt() throws Exception {
        home = MusicHost.open().get();
        // The latch stays closed, so the download is still running when the button is tapped
        // again.
        StubWebServer.pacedGate = new CountDownLatch(1);
        MusicHost.button(home, "Street Beats", R.id.button_001).performClick();
        MusicHost.waitFor(() -> text(R.id.button_001, "Street Beats").matches("\\d+%"));

        // A second tap while a percentage is showing cancels the download instead of starting
        // another.
        MusicHost.button(home, "Street Beats", R.id.button_001).performClick();
        MusicHost.waitFor(() -> text(R.id.button_001, "Street Beats").equals("♫"));
        assertEquals("♫", text(R.id.button_001, "Street Beats"));
        // The gate opens only after the cancel, and the sleep and idle give a stopped transfer
        // time to write anything late before the checks run.
        StubWebServer.pacedGate.countDown();
        Thread.sleep(500);
        MusicHost.idle();
        assertFalse(new File(folder, "Street Beats.mp3").exists());
        assertNull(DbHelper.getInstance(app).findPath("eF6gH7iJ0k5", 0));
    }

    @Test
    public void aFailingDownloadIsTriedTenTimesThenGivesUpWithItsMessage() throws Exception {
        // Set before open, so the screen starts with this config.
        MusicHost.config("{\"n\": [10]}");
        home = MusicHost.open().get();
        // Every request to this host now fails, so each attempt errors out.
        VideoSite.down.add("media.video.example");

        MusicHost.button(home, "Red Sky", R.id.button_001).performClick();
        MusicHost.waitFor(() -> text(R.id.button_001, "Red Sky").equals("⚠"));

        // Exactly ten requests reach the stream path: one per try, then the download gives up.
        assertEquals(Integer.valueOf(10), VideoSite.requests.get("/aB3dE5fG7h2/140"));
        assertTrue(notified("Download failed, tap to try again"));
        // The failure also shows up as the label of the adapter item at position 1.
        assertEquals("Download failed", ((TrackCardAdapter) ((RecyclerView) home.findViewById(R.id.list_lay)).getAdapter()).getItem(1).label);
    }

    @Test
    public void aDownloadWithNoRoomLeftShowsTheNoSpaceSnackbar() throws Exception {
        home = MusicHost.open().get();
        MusicHost.button(home, "Red Sky", R.id.button_001).performClick();
        // The engine finds the stream; before the download service starts, every storage folder
        // fills up: each becomes a link to /proc, a file system with no free space.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedService() == null; i++) {
            // Polls at most 500 × 20 ms, about ten seconds, and idles the main looper each time so
            // that callbacks posted there can start the service.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fake storage roots go under the cache dir, so the redirected environment points at
        // folders the test creates itself.
        Path storage = Files.createDirectories(app.getCacheDir().toPath().resolve("storage"));
        Path music = Files.createDirectories(app.getCacheDir().toPath().resolve("public"));
        // Each link is named after the folder the app writes into, so that folder resolves to
        // /proc.
        Files.createSymbolicLink(storage.resolve("MYT"), Paths.get("/proc"));
        Files.createSymbolicLink(music.resolve("Music"), Paths.get("/proc"));
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(music);

        TextView[] snackbar = new TextView[1];
        // A one-slot array lets the lambda hand the found view back to the assert below.
        MusicHost.waitFor(() -> (snackbar[0] = home.findViewById(android.support.design.R.id.snackbar_text)) != null
                && snackbar[0].getText().toString().equals("There is not enough space on the device"));
        assertEquals("There is not enough space on the device", snackbar[0].getText().toString());
        assertEquals("⚠", text(R.id.button_001, "Red Sky"));
    }

    @Test
    public void aDownloadedCardOpensItsFileAndItsInfoShowsTheTitleAndPaths() throws Exception {
        File song = new File(folder, "Red Sky.mp3");
        Files.write(song.toPath(), new byte[2048]);
        // With a record pointing at an existing file, the card starts out showing ✔.
        DbHelper.getInstance(app).insertRecord("aB3dE5fG7h2", song.getPath(), "Red Sky", 0);
        home = MusicHost.open().get();
        assertEquals("✔", text(R.id.button_001, "Red Sky"));

        MusicHost.button(home, "Red Sky", R.id.button_001).performClick();
        // Tapping ✔ opens the saved file instead of starting a download.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/mpeg", open.getType());
        // The file is exposed through the app's provider URI, with the space in the name encoded
        // as %20.
        assertEquals("content://com.velsavia.freemusidownapp.provider/external/MYT/Music/Red%20Sky.mp3", open.getDataString());

        // button_004 opens an info dialog. Its message holds the title first, then the audio and
        // video paths.
        MusicHost.button(home, "Red Sky", R.id.button_004).performClick();
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.startsWith("Red Sky\n"));
        assertTrue(info, info.contains("Audio: " + song.getPath() + "\nVideo: not downloaded"));
    }

    private String text(int button, String title) {
        return MusicHost.button(home, title, button).getText().toString();
    }

    /** The glyphs a card's button shows, one each time it changes, until it shows the last. */
    private List<String> follow(int button, String title, String last) throws InterruptedException {
        // Only changes are recorded: successive polls of ⟳, ⟳, 12%, 40% give [⟳, 12%, 40%]. The
        // argument last is a regular expression, not a literal.
        List<String> shown = new ArrayList<>();
        MusicHost.waitFor(() -> {
            String glyph = text(button, title);
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(glyph)) {
                shown.add(glyph);
            }
            return glyph.matches(last);
        });
        // If the final glyph does not match, the failure message shows the whole glyph history.
        assertTrue(shown.toString(), shown.get(shown.size() - 1).matches(last));
        return shown;
    }

    private boolean scanned(File file) {
        // Matches the audio DATA column against the exact path, so "Red Sky.mp3" and "Red
        // Sky(1).mp3" are told apart.
        try (Cursor row = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?",
                new String[] {file.getPath()}, null)) {
            // A null cursor, or anything other than exactly one row, counts as not scanned.
            return row != null && row.getCount() == 1;
        }
    }

    private boolean notified(String text) {
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns missing text into "null", so a notification without text never
            // matches a real message.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }
}
