/*
 * Checks playback from the music screen: a card's play button finds a stream through VideoSite,
 * and the player bar shows it, follows its progress, seeks and stops. Other tests reorder the
 * engines through the config, take hosts down or cut the network, and play a downloaded file from
 * the music drawer through the player service. setUp opens a fresh screen with storage granted.
 * Tests that change the config open a second screen through the local open helper, which serves
 * the new config first. Waits that follow playback progress move the device clock in 500 ms steps
 * so that stream time passes quickly.
 */
package com.velsavia.freemusidownapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velsavia.freemusidownapp.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.StubWebServer;
import standin.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class MusicStreamTest {
    private MusicMainActivity home;

    @Before
    public void setUp() throws Exception {
        MusicHost.start(true);
        home = MusicHost.open().get();
    }

    @AfterClass
    public static void stopServer() {
        StubWebServer.stop();
    }

    @Test
    public void playOnACardFindsAStreamAndThePlayerBarShowsItsProgressSeeksAndStops() throws Exception {
        View bar = home.findViewById(R.id.player_lay);
        SeekBar seek = home.findViewById(R.id.seekBar_pl);
        // button_003 is the card's play button; it shows ▶ while stopped and ■ while its track
        // plays.
        AppCompatButton play = MusicHost.button(home, "Red Sky", R.id.button_003);
        assertEquals("▶", play.getText().toString());

        play.performClick();
        MusicHost.waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Red Sky", ((TextView) home.findViewById(R.id.title_player_control)).getText().toString());
        assertEquals("■", MusicHost.button(home, "Red Sky", R.id.button_003).getText().toString());
        // Finding the stream took exactly one /watch request from the site.
        assertEquals(Integer.valueOf(1), VideoSite.requests.get("/watch"));
        // With 500 ms steps, progress of 5 arrives within a few passes, and less than 50 shows the
        // bar is not already at the middle.
        MusicHost.waitFor(() -> seek.getProgress() >= 5, Duration.ofMillis(500));
        assertTrue(seek.getProgress() < 50);

        // x is the middle of the track between the paddings; for example a 200 px bar with 10 px
        // padding on each side gives 10 + 180 / 2 = 100.
        float middle = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, middle, seek.getHeight() / 2f, 0));
        // The seek is checked against the service's player first, and only then does the wait on
        // the bar begin.
        MusicHost.waitFor(() -> MusicHost.player.get().player.h() >= 100000);
        MusicHost.waitFor(() -> seek.getProgress() >= 50, Duration.ofMillis(500));
        // After a tap in the middle, progress must sit between 50 and 52, so the bar follows the
        // seek and not just elapsed time.
        assertTrue(seek.getProgress() <= 52);

        home.findViewById(R.id.buttonStop).performClick();
        MusicHost.waitFor(() -> bar.getVisibility() == View.GONE);
        assertEquals("▶", MusicHost.button(home, "Red Sky", R.id.button_003).getText().toString());
    }

    @Test
    public void anEngineThatFailsHandsOnToTheNextInTheConfiguredOrderAndAllFailingShowsTheError() throws Exception {
        // The config lists 10 first and 2 second, so the order is the one given here.
        home = open("{\"n\": [10, 2]}");
        View bar = home.findViewById(R.id.player_lay);
        // With giga.example down, the first engine in the order fails.
        VideoSite.down.add("giga.example");
        MusicHost.button(home, "Red Sky", R.id.button_003).performClick();
        TextView[] snackbar = new TextView[1];
        // The one-element array carries the found view out of the lambda, which cannot assign a
        // local variable.
        MusicHost.waitFor(() -> (snackbar[0] = home.findViewById(android.support.design.R.id.snackbar_text)) != null);
        assertEquals("Trying Alpha, this may take a while", snackbar[0].getText().toString());
        MusicHost.waitFor(() -> bar.getVisibility() == View.VISIBLE);
        // One /stream and one /watch request show that the next engine found the stream without
        // retries.
        assertEquals(Integer.valueOf(1), VideoSite.requests.get("/stream"));
        assertEquals(Integer.valueOf(1), VideoSite.requests.get("/watch"));

        home = open("{\"n\": [10]}");
        // Here only the engine whose host is down is configured, so no engine can succeed and the
        // error toast appears.
        MusicHost.button(home, "Green Fields (Live)", R.id.button_003).performClick();
        MusicHost.waitFor(() -> "The server could not be reached".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the card's play button is back to ▶.
        assertEquals("▶", MusicHost.button(home, "Green Fields (Live)", R.id.button_003).getText().toString());
    }

    @Test
    public void playTappedWithNoNetworkSaysSoAndLeavesTheDownloadAlone() throws Exception {
        home = open("{\"n\": [10]}");
        // The network goes: the engine's server cannot be reached and the device reports no network.
        VideoSite.down.add("giga.example");
        // A null active network makes the device report no connection.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        MusicHost.button(home, "Red Sky", R.id.button_003).performClick();
        MusicHost.waitFor(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("▶", MusicHost.button(home, "Red Sky", R.id.button_003).getText().toString());
        // The download button (button_001) still shows ♫, so the failed play did not start a
        // download.
        assertEquals("♫", MusicHost.button(home, "Red Sky", R.id.button_001).getText().toString());
    }

    @Test
    public void aMusicDrawerRowPlaysItsFileThroughThePlayerServiceAndATapStopsIt() throws Exception {
        File song = new File(MusicMainActivity.getDownloadDirectory(RuntimeEnvironment.getApplication()), "Night Drive.mp3");
        // The file copied in is a WAV with an .mp3 name, and its type 0 record is inserted before
        // the open so the music drawer lists it as the first row.
        Files.copy(new File("stubs/catalog/audio/4.wav").toPath(), song.toPath());
        DbHelper.getInstance(RuntimeEnvironment.getApplication()).insertRecord("dE5fG6hI9j4", song.getPath(), "Night Drive", 0);
        home = MusicHost.open().get();
        View bar = home.findViewById(R.id.player_lay);
        RecyclerView songs = MusicHost.drawerList(home, R.id.fragment_drawer);

        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        MusicHost.waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Night Drive", ((TextView) home.findViewById(R.id.title_player_control)).getText().toString());
        assertTrue(MusicHost.player.get().player.a());
        // While the file plays, the drawer row's icon shows ▶.
        assertEquals("▶", ((TextView) songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_icon)).getText().toString());

        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        MusicHost.waitFor(() -> bar.getVisibility() == View.GONE);
        assertEquals(View.GONE, bar.getVisibility());
        // After the second tap the service's player field is null, and the row icon is back to ♫.
        assertNull(MusicHost.player.get().player);
        assertEquals("♫", ((TextView) songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_icon)).getText().toString());
    }

    /** Opens the screen again with a config of the given engine order. */
    private static MusicMainActivity open(String config) throws Exception {
        // Writes the config before opening, so the new screen reads it on start.
        MusicHost.config(config);
        return MusicHost.open().get();
    }
}
