/*
 * Opens the music player's main screen under Robolectric and walks its library tabs, row menus,
 * dialogs and detail screens over the four-song library present after PlayerHost.start. Every test
 * begins with a freshly set-up MainActivityMusi and reaches the tab pages through the TabsFragment
 * tagged TabMusiFragment. The static helpers bind adapter rows by hand, tap a row's overflow menu,
 * and confirm the latest MaterialDialog. Each step that starts background work ends with idle, so
 * lists and the play queue are current before the assertions read them.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.provider.Settings;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.AlbumDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.PlaylistDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.ArtistDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.FolderDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.detail_activity.GenresDetailMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.AlbumFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.ArtistFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.FolderFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.GenresFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.PlaylistFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;
import java.io.File;

import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.SongsFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.TabsFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MainActivityMusi;
import com.velsavia.freemusidownapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    private MainActivityMusi activity;
    private TabsFragment tabs;

    @Before
    public void setUp() {
        PlayerHost.start();
        activity = Robolectric.buildActivity(MainActivityMusi.class).setup().get();
        idle();
        // Later lookups go through this fragment's child fragment manager, so the tag must match
        // the one the activity uses when adding it.
        tabs = (TabsFragment) activity.getSupportFragmentManager().findFragmentByTag("TabMusiFragment");
    }

    private static void idle() {
        PlayerHost.idle();
    }

    /**
     * Returns the first attached child fragment of the given class. Only pages the pager has
     * already created are searched, so an uncreated page fails with AssertionError rather than
     * returning null.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Depth-first search that returns the first Button in child order. It returns null when the
     * tree has none.
     */
    static android.widget.Button findButton(android.view.View view) {
        if (view instanceof android.widget.Button) {
            return (android.widget.Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.Button found = findButton(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds and binds a fresh holder for every adapter position instead of reading laid-out
     * children, so it sees all items, including ones that would be off screen. Every row layout
     * must have a textTitle view.
     */
    static List<String> titles(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void tabHostShowsSevenTabsAndHomeButtonsSwitchTabs() {
        TabLayout tabLayout = (TabLayout) tabs.getView().findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.viewpager);
        assertEquals(7, tabLayout.getTabCount());
        assertEquals("Folder", tabLayout.getTabAt(6).getText().toString());

        // No ad fills the home pager: it shows its error card and a refresh button, and a refresh
        // asks again.
        ViewPager cards = (ViewPager) activity.findViewById(R.id.app_pager);
        // The ad requests behind the home pager fail on a delayed schedule, so looper time is
        // advanced rather than only idled.
        PlayerHost.idleFor(java.time.Duration.ofSeconds(1));
        android.widget.Button refresh = findButton(cards);
        assertEquals("Refresh", refresh.getText().toString());
        refresh.performClick();
        PlayerHost.idleFor(java.time.Duration.ofSeconds(1));
        // After a refresh that also fails, the pager still holds just the single error card with
        // its Refresh button.
        assertEquals(1, cards.getAdapter().getCount());
        assertEquals("Refresh", findButton(cards).getText().toString());

        int[] buttons = {R.id.button_now_playing, R.id.button_songs, R.id.button_album, R.id.button_folder, R.id.button_playlist};
        // The tab index each home button must select, pairwise with buttons: now playing 3, songs
        // 1, album 2, folder 6, playlist 5.
        int[] targets = {3, 1, 2, 6, 5};
        for (int i = 0; i < buttons.length; i++) {
            // Resetting to tab 0 first means a button that did nothing would fail the check
            // instead of passing on a leftover position.
            pager.setCurrentItem(0, false);
            activity.findViewById(buttons[i]).performClick();
            assertEquals(targets[i], pager.getCurrentItem());
        }
    }

    @Test
    public void songsTabListsTheSongsByTitle() {
        RecyclerView list = (RecyclerView) page(SongsFragment.class).getView().findViewById(R.id.recycleList);
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Red Sky", "Yellow Sun"), titles(list));
    }

    /**
     * Binds the row into a detached holder, taps its overflow icon, and invokes the popup's
     * listener directly with the chosen item, which skips showing the popup.
     */
    static void rowMenu(RecyclerView list, int row, int itemId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        holder.itemView.findViewById(R.id.imgMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item id must exist in the popup the row built, or findItem returns null and the
        // listener receives null.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A null input leaves the dialog's text as it is, for confirmations that have no input field.
     * The positive button is pressed either way, and idle lets the resulting work finish.
     */
    static void confirm(String input) {
        MaterialDialog dialog = dialog();
        if (input != null) {
            dialog.getInputEditText().setText(input);
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private List<String> queueTitles() {
        return PlayerHost.queueTitles(activity);
    }

    @Test
    public void songsTabSearchesAndRowMenuActsOnTheSong() {
        SongsFragment songs = page(SongsFragment.class);
        RecyclerView list = (RecyclerView) songs.getView().findViewById(R.id.recycleList);
        // The query matches titles case-insensitively here, since sky finds Red Sky. The empty
        // query that follows restores the full list.
        songs.onQueryTextChange("sky");
        assertEquals(Arrays.asList("Red Sky"), titles(list));
        songs.onQueryTextChange("");

        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 2);
        // Tapping position 2, Red Sky, plays from the song list.
        row.itemView.performClick();
        idle();
        rowMenu(list, 0, R.id.menu_add_to_queue);
        rowMenu(list, 1, R.id.menu_play_next);
        // Trace: the queue is the four songs with Red Sky current. Add to queue appends Blue Train
        // at the end, and play next inserts Green Fields just after Red Sky, giving six entries.
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Red Sky", "Green Fields", "Yellow Sun", "Blue Train"), queueTitles());

        rowMenu(list, 3, R.id.menu_add_to_playlist);
        // Picks item 0, Favourites, in the playlist chooser for Yellow Sun. Favourites goes from
        // two songs to three.
        dialog().onItemSelected(dialog(), new android.view.View(activity), 0, "Favourites", false);
        // listPlaylists leaves out the Recently added entry shown as list row 0, so its index 0 is
        // Favourites.
        assertEquals(3, MediaLibrary.getInstance().listPlaylistSongs(activity, MediaLibrary.getInstance().listPlaylists(activity, true).get(0).getId()).size());

        // WRITE_SETTINGS is granted through its app op (23).
        shadowOf(activity.getSystemService(android.app.AppOpsManager.class)).setMode(23, android.os.Process.myUid(), activity.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        rowMenu(list, 2, R.id.menu_set_as_ringtone);
        // Red Sky's row sets the system ringtone to that song's media-store entry.
        assertEquals("content://media/external/audio/media/2", Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        File file = new File(android.os.Environment.getExternalStorageDirectory(), "Music/Jazz/Blue Train.mp3");
        rowMenu(list, 0, R.id.menu_delete_song);
        // The delete menu only asks for confirmation. The file is removed only once the dialog's
        // positive button is pressed.
        assertTrue(file.exists());
        confirm(null);
        assertFalse(file.exists());
        assertEquals(Arrays.asList("Green Fields", "Red Sky", "Yellow Sun"), titles(list));
    }

    @Test
    public void fabShufflesSongsAndMakesPlaylists() {
        TabLayout tabLayout = (TabLayout) tabs.getView().findViewById(R.id.tabs);
        tabLayout.getTabAt(1).select();
        tabs.getView().findViewById(R.id.fab).performClick();
        idle();
        // On the Songs tab the fab queues all four songs and turns shuffle on.
        assertEquals(4, queueTitles().size());
        assertTrue(InventoryStore.getInstance().isShuffle(activity));

        tabLayout.getTabAt(5).select();
        // On the Playlist tab the same fab instead opens a name dialog, which confirm fills in.
        tabs.getView().findViewById(R.id.fab).performClick();
        confirm("Road trip");
        RecyclerView playlists = (RecyclerView) page(PlaylistFragment.class).getView().findViewById(R.id.recycleList);
        assertTrue(titles(playlists).contains("Road trip"));
    }

    @Test
    public void albumTabOpensTheAlbumsSongs() {
        RecyclerView albums = (RecyclerView) page(AlbumFragment.class).getView().findViewById(R.id.recycleList);
        assertEquals(Arrays.asList("Night Drive", "Open Road"), titles(albums));

        // Row 1 is Open Road, whose subtitle is its artist, Ben. Opening it lists only that
        // album's two songs.
        AlbumDetailMusiActivity detail = detailOf(AlbumFragment.class, 1, R.id.textSubtitle, "Ben", AlbumDetailMusiActivity.class);
        RecyclerView songs = detail.findViewById(R.id.songList);
        assertEquals(Arrays.asList("Green Fields", "Yellow Sun"), titles(songs));
        detail.onQueryTextChange("sun");
        assertEquals(Arrays.asList("Yellow Sun"), titles(songs));
        detail.findViewById(R.id.fabShuffle).performClick();
        idle();
        assertTrue(queueTitles().containsAll(Arrays.asList("Green Fields", "Yellow Sun")));
        // The shuffle queues the whole album even though the search above had narrowed the list to
        // one song.
        assertEquals(2, queueTitles().size());
    }

    @Test
    public void playlistsAreListedRenamedDeletedAndEdited() {
        ((ViewPager) tabs.getView().findViewById(R.id.viewpager)).setCurrentItem(5, false);
        idle();
        RecyclerView list = (RecyclerView) page(PlaylistFragment.class).getView().findViewById(R.id.recycleList);
        assertEquals(Arrays.asList("Recently added", "Favourites"), titles(list));

        // Row 1 is Favourites. Renaming it changes the title stored in the library, not just the
        // row.
        rowMenu(list, 1, R.id.menu_rename_playlist);
        confirm("Best");
        assertEquals("Best", MediaLibrary.getInstance().listPlaylists(activity, true).get(0).getTitle());

        PlaylistDetailMusiActivity detail = detailOf(PlaylistFragment.class, 1, R.id.textSubtitle, "2 songs", PlaylistDetailMusiActivity.class);
        RecyclerView songs = detail.findViewById(R.id.songList);
        assertEquals(Arrays.asList("Blue Train", "Green Fields"), titles(songs));
        // Removing a song updates both the detail list and the stored membership count read back
        // below.
        rowMenu(songs, 0, R.id.menu_remove_from_playlist);
        assertEquals(Arrays.asList("Green Fields"), titles(songs));
        assertEquals(1, MusicUtils.countPlaylistMembers(activity, detail.getIntent().getLongExtra("playlist_id", 0)));

        rowMenu(list, 1, R.id.menu_delete_playlist);
        confirm(null);
        assertEquals(Arrays.asList("Recently added"), titles(list));
        // After deleting its only user playlist the library has none, while the tab still shows
        // the Recently added row.
        assertTrue(MediaLibrary.getInstance().listPlaylists(activity, true).isEmpty());
    }

    /** Checks a tab row's text, taps the row and opens the detail screen it starts. */
    private <A extends android.app.Activity> A detailOf(Class<? extends Fragment> tab, int row, int textId, String text, Class<A> screen) {
        RecyclerView list = (RecyclerView) page(tab).getView().findViewById(R.id.recycleList);
        // Always creates a view-type-0 holder, so this assumes every row of these lists uses the
        // same view type.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, row);
        assertEquals(text, ((TextView) holder.itemView.findViewById(textId)).getText().toString());
        holder.itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Builds the detail screen from the exact intent the row started, so the extras the row
        // put in are the ones it reads.
        A detail = Robolectric.buildActivity(screen, started).setup().get();
        idle();
        return detail;
    }

    /** A search typed while a list is still loading has nothing to filter yet. */
    @Test
    public void aSearchTypedBeforeTheListsHaveLoadedIsHarmless() {
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected instead of run, so every list is still empty when the
        // searches below are typed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        AlbumDetailMusiActivity album = detailOf(AlbumFragment.class, 1, R.id.textSubtitle, "Ben", AlbumDetailMusiActivity.class);
        album.onQueryTextChange("sun");
        // A fresh main screen is built so its own list loads are also caught in the collected
        // list.
        activity = Robolectric.buildActivity(MainActivityMusi.class).setup().get();
        idle();
        tabs = (TabsFragment) activity.getSupportFragmentManager().findFragmentByTag("TabMusiFragment");
        page(SongsFragment.class).onQueryTextChange("sky");
        page(PlaylistFragment.class).onQueryTextChange("fav");
        // Index-based, so loads that a running load queues are appended and run too. The loop ends
        // when no new work appears.
        for (int i = 0; i < loads.size(); i++) {
            loads.get(i).run();
            idle();
        }
        assertEquals(Arrays.asList("Green Fields", "Yellow Sun"), titles((RecyclerView) album.findViewById(R.id.songList)));
        // A search typed before loading is not applied once the data arrives, so the album shows
        // both songs and the songs tab shows all four.
        assertEquals(4, titles((RecyclerView) page(SongsFragment.class).getView().findViewById(R.id.recycleList)).size());
    }

    @Test
    public void artistGenreAndFolderTabsOpenTheirSongs() {
        List<String> anna = Arrays.asList("Blue Train", "Red Sky");
        assertEquals(Arrays.asList("Anna", "Ben"), titles((RecyclerView) page(ArtistFragment.class).getView().findViewById(R.id.recycleList)));
        // Anna's artist row shows a song count as its subtitle, and her detail screen lists her
        // two songs.
        assertEquals(anna, titles(detailOf(ArtistFragment.class, 0, R.id.textSubtitle, "2 songs", ArtistDetailMusiActivity.class).findViewById(R.id.songList)));
        assertEquals(Arrays.asList("Jazz", "Rock"), titles((RecyclerView) page(GenresFragment.class).getView().findViewById(R.id.recycleList)));
        assertEquals(Arrays.asList("Green Fields", "Yellow Sun"), titles(detailOf(GenresFragment.class, 1, R.id.textSubtitle, "2 songs", GenresDetailMusiActivity.class).findViewById(R.id.songList)));
        ((ViewPager) tabs.getView().findViewById(R.id.viewpager)).setCurrentItem(6, false);
        idle();
        assertEquals(Arrays.asList("Jazz", "Rock"), titles((RecyclerView) page(FolderFragment.class).getView().findViewById(R.id.recycleList)));
        // Folder rows show their count in textOther instead of textSubtitle. The Jazz folder holds
        // the same two songs as Anna.
        assertEquals(anna, titles(detailOf(FolderFragment.class, 0, R.id.textOther, "2 songs", FolderDetailMusiActivity.class).findViewById(R.id.songList)));
    }
}
