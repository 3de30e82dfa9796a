/*
 * Robolectric tests of Tiny Music's offline screens. Each test starts from TinyHost.start and from
 * a main screen that setUp builds and drains. The tests cover tab selection, library albums and
 * songs, media store playlists and file deletion, the downloaded view, queue playback controls and
 * drag reordering, media buttons, settings, empty views, and repeat mode at the end of the queue.
 * Most checks read back through the playlist database or the media store, with helpers that select
 * rows and run action mode items.
 */
package com.velsavia.freemusidownapp.TinyMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.velsavia.freemusidownapp.MainApplicationMusic;
import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.fragments.DownloadMusicFragment;
import com.velsavia.freemusidownapp.TinyMusic.fragments.LibraryAlbumFragment;
import com.velsavia.freemusidownapp.TinyMusic.fragments.PlaylistSongsMusicView;
import com.velsavia.freemusidownapp.TinyMusic.fragments.QueueFragment;
import com.velsavia.freemusidownapp.TinyMusic.fragments.SearchFeedFragment;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaybackState;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;
import com.velsavia.freemusidownapp.TinyMusic.service.MusicPlaybackService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class TinyMusicTest {
    /**
     * Tests that need a screen opened with a tab extra replace it; app stays the same application.
     */
    private MainMusicActivity main;
    private MainApplicationMusic app;

    @AfterClass
    public static void stopSites() {
        StubWebServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        TinyHost.start();
        // setup takes the screen through to resumed, and the idle after it lets the first tab's
        // posted work run.
        main = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
        app = (MainApplicationMusic) main.getApplication();
        TinyHost.idle();
    }

    @Test
    public void opensOnTheFirstTabAndTheTabExtraPicksOne() {
        assertTrue(main.getCurrentFragment() instanceof SearchFeedFragment);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        Class<?>[] shown = {SearchFeedFragment.class, LibraryAlbumFragment.class, PlaylistSongsMusicView.class, QueueFragment.class, DownloadMusicFragment.class};
        // Tabs are selected from last to first, so every selection changes the tab, including the
        // final one back to the first.
        for (int i = shown.length - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            assertTrue(shown[i].isInstance(main.getCurrentFragment()));
            assertTrue(main.getCurrentFragment().isVisible());
        }
        shadowOf(main).clickMenuItem(R.id.option_settings);
        assertEquals(SettingsMusicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The tab extra holds the string resource id that names the tab, not a position.
        MainMusicActivity queue = Robolectric.buildActivity(MainMusicActivity.class, new Intent().putExtra("tab", R.string.queue_tab)).setup().get();
        assertTrue(queue.getCurrentFragment() instanceof QueueFragment);
        MainMusicActivity downloads = Robolectric.buildActivity(MainMusicActivity.class, new Intent().putExtra("tab", R.string.downloads_tab)).setup().get();
        assertTrue(downloads.getCurrentFragment() instanceof DownloadMusicFragment);
    }

    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        Cursor cursor = app.getPlaylistDatabase().querySongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT);
        // The loop reads before moving, so it relies on querySongs returning its cursor already on
        // the first row.
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        return titles;
    }

    private static void selectRows(ListView list, int... rows) {
        for (int row : rows) {
            // Each call toggles that row's selection, as a tap does.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
    }

    private void act(int item) {
        app.getActionMode().getMenu().performIdentifierAction(item, 0);
        TinyHost.idle();
    }

    @Test
    public void anAlbumsSongsQueueUpAndThePlayActionPlaysTheFirst() throws Exception {
        main.selectLibraryTab();
        ListView albums = (ListView) main.getCurrentFragment().getView().findViewById(android.R.id.list);
        // Albums load through a loader on its own thread, so the test polls for both rows.
        TinyHost.waitFor(() -> albums.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Night Drive", "Open Road"), TinyHost.rows(albums, R.id.title));
        // The count view shows each album's number of songs in parentheses.
        assertEquals(Arrays.asList("(2)", "(2)"), TinyHost.rows(albums, R.id.count));

        albums.performItemClick(null, 1, 1);
        // The request is kept so that the album screen's result can be handed back to main later.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        LibrarySongMusicActivity album = Robolectric.buildActivity(LibrarySongMusicActivity.class, request).setup().get();
        ListView songs = (ListView) album.getSupportFragmentManager().findFragmentById(R.id.song_fragment).getView();
        TinyHost.waitFor(() -> songs.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Green Fields", "Yellow Sun"), TinyHost.rows(songs, R.id.song));

        selectRows(songs, 1);
        act(R.id.add_to_queue);
        assertEquals(Arrays.asList("Yellow Sun"), queue());

        // Play adds both songs after the Yellow Sun already queued and starts with Green Fields;
        // the album screen then finishes.
        selectRows(songs, 0, 1);
        act(R.id.song_menu_play);
        assertTrue(album.isFinishing());
        // Results are not returned by themselves here, so the album's result intent is delivered
        // to main by hand.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        TinyHost.idle();
        assertEquals(Arrays.asList("Yellow Sun", "Green Fields", "Yellow Sun"), queue());
        assertTrue(main.getCurrentFragment() instanceof QueueFragment);
        assertEquals(PlaybackState.PLAYING, TinyHost.playback.get().getState());
        assertEquals("Green Fields", app.getCurrentSong().getFileName());
    }

    private LibrarySongMusicActivity songList(String uri, String filter, String title) throws Exception {
        LibrarySongMusicActivity screen = Robolectric.buildActivity(LibrarySongMusicActivity.class, new Intent()
                .putExtra("mediaUri", uri).putExtra("mediaFilter", filter).putExtra("mediaTitle", title)).setup().get();
        ListView songs = songs(screen);
        // Waits for the adapter to exist and hold a row, since the list fills from another thread.
        TinyHost.waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() > 0);
        return screen;
    }

    private static ListView songs(LibrarySongMusicActivity screen) {
        return (ListView) screen.getSupportFragmentManager().findFragmentById(R.id.song_fragment).getView();
    }

    @Test
    public void selectedSongsGoToPlaylistsAndLeaveThemOrTheDevice() throws Exception {
        LibrarySongMusicActivity library = songList(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), "album_id = 10", "Night Drive");
        ListView songs = songs(library);
        // Select all after one row holds each row once, so tapping both rows clears it.
        selectRows(songs, 0);
        shadowOf(library).clickMenuItem(R.id.select_all_library_songs);
        assertEquals("2 selected", app.getActionMode().getTitle().toString());
        selectRows(songs, 0, 1);
        selectRows(songs, 0, 1);
        // Add to new opens a naming dialog whose positive button stays disabled until a name is
        // typed.
        act(R.id.add_to_new);
        AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(named.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) shadowOf(named).getView()).setText("Evening");
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TinyHost.idle();
        // Members are read in title order, so the check does not depend on insertion order.
        assertEquals(Arrays.asList("Blue Train", "Red Sky"), TinyHost.playlist(main, "Evening", "title"));

        selectRows(songs, 1);
        act(R.id.add_to_existing);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second playlist in the dialog and confirms; the check below shows the song
        // joined Favourites.
        shadowOf(picker).clickOnItem(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TinyHost.idle();
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Red Sky"), TinyHost.playlist(main, "Favourites", "title"));

        Cursor favourites = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{"Favourites"}, null);
        favourites.moveToFirst();
        LibrarySongMusicActivity members = songList(MediaStore.Audio.Playlists.Members.getContentUri("external", favourites.getLong(0)).toString(), null, "Favourites");
        favourites.close();
        selectRows(songs(members), 0);
        // Row 0 of the Favourites screen, Blue Train, leaves the playlist, and the other members
        // stay.
        act(R.id.remove_library_song);
        assertEquals(Arrays.asList("Green Fields", "Red Sky"), TinyHost.playlist(main, "Favourites", "title"));

        java.io.File redSky = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Music/Jazz/Red Sky.mp3");
        selectRows(songs, 1);
        // Delete asks first: the file stays until the dialog's positive button is pressed, and
        // then the song leaves both the list and the device.
        act(R.id.delete_library_song);
        assertTrue(redSky.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TinyHost.waitFor(() -> songs.getAdapter().getCount() == 1);
        assertFalse(redSky.exists());
        assertEquals(Arrays.asList("Blue Train"), TinyHost.rows(songs, R.id.song));
    }

    @Test
    public void theDownloadedViewListsTheDownloadsPlaylistNewestFirst() throws Exception {
        PlaylistDatabase songs = app.getPlaylistDatabase();
        songs.addSongsToMediaPlaylist(songs.getDownloadPlaylistId(), Arrays.asList(4, 1, 3));
        // The main screen is built after the ids are added, so its downloaded tab loads all three.
        MainMusicActivity downloaded = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
        ((TabLayout) downloaded.findViewById(R.id.tabs)).getTabAt(2).select();
        ListView list = (ListView) downloaded.getCurrentFragment().getView().findViewById(android.R.id.list);
        TinyHost.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Yellow Sun"), TinyHost.rows(list, R.id.song));
    }

    private static void touch(View view, int action, float x, float y) {
        // Sends one event with the given action at (x, y), with both times 0 and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void pressMediaKey(int key) {
        // Only a key-down event is sent.
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        TinyHost.idle();
    }

    @Test
    public void theQueueTabDrivesPlaybackAndEditsTheQueue() throws Exception {
        app.getPlaylistDatabase().importSongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, Arrays.asList(1, 2, 3));
        main = Robolectric.buildActivity(MainMusicActivity.class, new Intent().putExtra("tab", R.string.queue_tab)).setup().get();
        View queueView = main.getQueueFragment().getView();
        ListView list = (ListView) queueView.findViewById(android.R.id.list);
        // Queue rows number the songs from 1 in queue order.
        assertEquals(Arrays.asList("1 - Blue Train", "2 - Red Sky", "3 - Green Fields"), TinyHost.rows(list, R.id.song_title));
        MusicPlaybackService service = TinyHost.playback.get();

        queueView.findViewById(R.id.play).performClick();
        TinyHost.idle();
        assertEquals(PlaybackState.PLAYING, service.getState());
        assertEquals(View.VISIBLE, queueView.findViewById(R.id.pause).getVisibility());
        queueView.findViewById(R.id.pause).performClick();
        // Pause and the following play take effect without idling, while next and previous change
        // the song only after the looper has been drained.
        assertEquals(PlaybackState.PAUSED, service.getState());
        queueView.findViewById(R.id.play).performClick();
        assertEquals(PlaybackState.PLAYING, service.getState());
        queueView.findViewById(R.id.next).performClick();
        TinyHost.idle();
        assertEquals("Red Sky", app.getCurrentSong().getFileName());
        queueView.findViewById(R.id.previous).performClick();
        TinyHost.idle();
        assertEquals("Blue Train", app.getCurrentSong().getFileName());

        SeekBar seekBar = (SeekBar) queueView.findViewById(R.id.seekbar);
        seekBar.setProgress(50);
        // Setting the progress alone does not seek; releasing the touch does, landing within 1000
        // of 100000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        TinyHost.idle();
        assertEquals(100000, service.getPosition(), 1000);

        AppSettings settings = new AppSettings(main);
        queueView.findViewById(R.id.shuffle).performClick();
        assertTrue(settings.getShuffle() && queueView.findViewById(R.id.shuffle).isSelected());
        // The second click turns shuffle off again. Repeat then steps through 1, 2 and back to 0,
        // one step per click.
        queueView.findViewById(R.id.shuffle).performClick();
        for (int mode : new int[]{1, 2, 0}) {
            queueView.findViewById(R.id.repeat).performClick();
            assertEquals(mode, settings.getRepeatMode());
        }

        // Green Fields is dragged by its left edge onto the first row.
        TinyHost.waitFor(() -> list.getChildCount() == 3);
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        touch(list, MotionEvent.ACTION_DOWN, 10, third.getTop() + 10);
        touch(list, MotionEvent.ACTION_MOVE, 10, first.getTop() + 10);
        touch(list, MotionEvent.ACTION_UP, 10, first.getTop() + 10);
        TinyHost.idle();
        assertEquals(Arrays.asList("Green Fields", "Blue Train", "Red Sky"), queue());

        // Deleting the playing song stops playback.
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox_handle).performClick();
        act(R.id.delete);
        assertEquals(PlaybackState.STOPPED, service.getState());
        assertEquals(Arrays.asList("Green Fields", "Red Sky"), queue());

        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(PlaybackState.PLAYING, service.getState());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(PlaybackState.PAUSED, service.getState());
        String before = app.getCurrentSong().getFileName();
        // The song that next moves to is not fixed here, so the check only requires a change.
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertFalse(before.equals(app.getCurrentSong().getFileName()));

        // While the service is away the buttons wait for it, and play binds it again.
        for (android.content.ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Only the connections are told of the loss; the service instance itself keeps
            // running, so play reaches it again.
            connection.onServiceDisconnected(new android.content.ComponentName(app, MusicPlaybackService.class));
        }
        queueView.findViewById(R.id.next).performClick();
        queueView.findViewById(R.id.play).performClick();
        TinyHost.idle();
        assertEquals(PlaybackState.PLAYING, service.getState());
    }

    private static void click(SettingsMusicActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        // Calls the click listener directly instead of tapping, then drains the looper so that its
        // dialog or activity appears.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        TinyHost.idle();
    }

    @Test
    public void settingsSaveTheSourcesShowTheVersionAndCheckTheDownloadFolder() throws Exception {
        SettingsMusicActivity screen = Robolectric.buildActivity(SettingsMusicActivity.class).setup().get();
        AppSettings settings = new AppSettings(screen);
        click(screen, "search_sources");
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sources).clickOnItem(0);
        shadowOf(sources).clickOnItem(2);
        sources.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TinyHost.idle();
        // Items 0 and 2 are toggled, and the stored value must then equal this exact string.
        assertEquals("E11,E14,E16,E17,E19,E20", PreferenceManager.getDefaultSharedPreferences(screen).getString("search_sources", null));

        click(screen, "about");
        assertEquals("About Tiny Music v1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click(screen, "song_download_directory");
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        File folder = new File(screen.getFilesDir(), "songs");
        File file = new File(screen.getFilesDir(), "song.mp3");
        assertTrue(folder.mkdir() && file.createNewFile());
        // Each refused path shows its reason in a toast and leaves the setting at its default: a
        // missing path, a file, and a folder that cannot be written to.
        String[][] refused = {{"/nowhere", "/nowhere does not exist"}, {file.getPath(), file.getPath() + " is not a folder"}, {"/proc/1", "/proc/1 cannot be written to"}};
        for (String[] each : refused) {
            shadowOf(screen).receiveResult(chooser, 1, new Intent().putExtra("selected_dir", each[0]));
            assertEquals(each[1], ShadowToast.getTextOfLatestToast());
            assertEquals(AppSettings.defaultSongDir, settings.getSongDownloadDirectory());
        }
        shadowOf(screen).receiveResult(chooser, 1, new Intent().putExtra("selected_dir", folder.getPath()));
        assertEquals(folder.getPath(), settings.getSongDownloadDirectory());
        // The summary ends with the chosen path on a line of its own.
        assertTrue(screen.findPreference("song_download_directory").getSummary().toString().endsWith("\n" + folder.getPath()));
    }

    @Test
    public void theQueueAndDownloadsShowTheirEmptyViewsAfterEachChange() {
        View downloads = main.getDownloadsFragment().getView();
        // With no downloads, the list is hidden and the empty view is shown.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(downloads.findViewById(android.R.id.list).getVisibility(), downloads.findViewById(R.id.empty).getVisibility()));

        app.getPlaylistDatabase().importSongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, Arrays.asList(1));
        main = Robolectric.buildActivity(MainMusicActivity.class, new Intent().putExtra("tab", R.string.queue_tab)).setup().get();
        View queue = main.getQueueFragment().getView();
        ListView list = (ListView) queue.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Deleting the only row empties the queue, which must swap the list for its empty view at
        // once.
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox_handle).performClick();
        act(R.id.delete);
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(list.getVisibility(), queue.findViewById(R.id.empty).getVisibility()));
    }

    @Test
    public void nextFollowsTheRepeatModeAtTheEndOfTheQueueAndSkipsASongThatFails() {
        PlaylistDatabase songs = app.getPlaylistDatabase();
        songs.importSongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, Arrays.asList(1, 2));
        MusicPlaybackService service = TinyHost.playback.get();
        AppSettings settings = new AppSettings(main);
        // Index 1 is the last of the two songs, so next at the end of the queue stops under repeat
        // mode 0.
        settings.setCurrentSongIndex(1);
        songs.loadCurrentSong();
        service.startPlayback(null);
        TinyHost.idle();
        service.next();
        assertEquals(PlaybackState.STOPPED, service.getState());

        // Mode 2 keeps Red Sky playing. Mode 1 moves past the end to Blue Train, whose read fails,
        // so playback skips on to Red Sky.
        settings.setRepeatMode(2);
        service.next();
        TinyHost.idle();
        assertEquals("Red Sky", app.getCurrentSong().getFileName());
        assertEquals(PlaybackState.PLAYING, service.getState());

        settings.setRepeatMode(1);
        // Blue Train, the first song, cannot be read: playback goes on to the next.
        ShadowMediaPlayer.addException(DataSource.toDataSource(main, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1)), new IOException("unreadable"));
        service.next();
        TinyHost.idle();
        assertEquals("Red Sky", app.getCurrentSong().getFileName());
        assertEquals(PlaybackState.PLAYING, service.getState());
    }
}
