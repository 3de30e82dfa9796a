package com.velsavia.freemusidownapp.TinyMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.fragments.DownloadMusicFragment;
import com.velsavia.freemusidownapp.TinyMusic.fragments.LibraryAlbumFragment;
import com.velsavia.freemusidownapp.TinyMusic.fragments.PlaylistSongsMusicView;
import com.velsavia.freemusidownapp.TinyMusic.fragments.QueueFragment;
import com.velsavia.freemusidownapp.TinyMusic.fragments.SearchFeedFragment;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaybackState;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TinyMusicTest {
    private MainMusicActivity main;
    private MainApplicationMusic app;

    @Before
    public void setUp() {
        TinyHost.start();
        main = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
        app = (MainApplicationMusic) main.getApplication();
        TinyHost.idle();
    }

    @Test
    public void opensOnTheFirstTabAndTheTabExtraPicksOne() {
        assertTrue(main.getCurrentFragment() instanceof SearchFeedFragment);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        Class<?>[] shown = {SearchFeedFragment.class, LibraryAlbumFragment.class, PlaylistSongsMusicView.class, QueueFragment.class, DownloadMusicFragment.class};
        for (int i = shown.length - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            assertTrue(shown[i].isInstance(main.getCurrentFragment()));
            assertTrue(main.getCurrentFragment().isVisible());
        }
        MainMusicActivity queue = Robolectric.buildActivity(MainMusicActivity.class, new Intent().putExtra("tab", R.string.queue_tab)).setup().get();
        assertTrue(queue.getCurrentFragment() instanceof QueueFragment);
        MainMusicActivity downloads = Robolectric.buildActivity(MainMusicActivity.class, new Intent().putExtra("tab", R.string.downloads_tab)).setup().get();
        assertTrue(downloads.getCurrentFragment() instanceof DownloadMusicFragment);
    }

    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        Cursor cursor = app.getMusicPlayer().querySongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT);
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        return titles;
    }

    private static void selectRows(ListView list, int... rows) {
        for (int row : rows) {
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
        TinyHost.waitFor(() -> albums.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Night Drive", "Open Road"), TinyHost.rows(albums, R.id.title));
        assertEquals(Arrays.asList("(2)", "(2)"), TinyHost.rows(albums, R.id.count));

        albums.performItemClick(null, 1, 1);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        LibrarySongMusicActivity album = Robolectric.buildActivity(LibrarySongMusicActivity.class, request).setup().get();
        ListView songs = (ListView) album.getSupportFragmentManager().findFragmentById(R.id.song_fragment).getView();
        TinyHost.waitFor(() -> songs.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Green Fields", "Yellow Sun"), TinyHost.rows(songs, R.id.song));

        selectRows(songs, 1);
        act(R.id.add_to_queue);
        assertEquals(Arrays.asList("Yellow Sun"), queue());

        selectRows(songs, 0, 1);
        act(R.id.song_menu_play);
        assertTrue(album.isFinishing());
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
        TinyHost.waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() > 0);
        return screen;
    }

    private static ListView songs(LibrarySongMusicActivity screen) {
        return (ListView) screen.getSupportFragmentManager().findFragmentById(R.id.song_fragment).getView();
    }

    private List<String> playlist(String name) {
        List<String> titles = new ArrayList<>();
        Cursor playlists = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{name}, null);
        playlists.moveToFirst();
        Cursor members = main.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlists.getLong(0)), new String[]{"title"}, null, null, "title");
        while (members.moveToNext()) {
            titles.add(members.getString(0));
        }
        playlists.close();
        members.close();
        return titles;
    }

    @Test
    public void selectedSongsGoToPlaylistsAndLeaveThemOrTheDevice() throws Exception {
        LibrarySongMusicActivity library = songList(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), "album_id = 10", "Night Drive");
        ListView songs = songs(library);
        selectRows(songs, 0, 1);
        act(R.id.add_to_new);
        AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(named.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) shadowOf(named).getView()).setText("Evening");
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TinyHost.idle();
        assertEquals(Arrays.asList("Blue Train", "Red Sky"), playlist("Evening"));

        selectRows(songs, 1);
        act(R.id.add_to_existing);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TinyHost.idle();
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Red Sky"), playlist("Favourites"));

        Cursor favourites = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{"Favourites"}, null);
        favourites.moveToFirst();
        LibrarySongMusicActivity members = songList(MediaStore.Audio.Playlists.Members.getContentUri("external", favourites.getLong(0)).toString(), null, "Favourites");
        favourites.close();
        selectRows(songs(members), 0);
        act(R.id.remove_library_song);
        assertEquals(Arrays.asList("Green Fields", "Red Sky"), playlist("Favourites"));

        java.io.File redSky = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Music/Jazz/Red Sky.mp3");
        selectRows(songs, 1);
        act(R.id.delete_library_song);
        assertTrue(redSky.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TinyHost.waitFor(() -> songs.getAdapter().getCount() == 1);
        assertFalse(redSky.exists());
        assertEquals(Arrays.asList("Blue Train"), TinyHost.rows(songs, R.id.song));
    }

    @Test
    public void theDownloadedViewListsTheDownloadsPlaylistNewestFirst() throws Exception {
        PlaylistDatabase songs = app.getMusicPlayer();
        songs.addSongsToMediaPlaylist(songs.getDownloadPlaylistId(), Arrays.asList(4, 1, 3));
        MainMusicActivity downloaded = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
        ((TabLayout) downloaded.findViewById(R.id.tabs)).getTabAt(2).select();
        ListView list = (ListView) downloaded.getCurrentFragment().getView().findViewById(android.R.id.list);
        TinyHost.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Yellow Sun"), TinyHost.rows(list, R.id.song));
    }
}
