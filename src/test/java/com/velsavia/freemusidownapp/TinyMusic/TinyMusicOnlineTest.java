/*
 * Robolectric tests of Tiny Music's network features. Each test runs on a fresh TinyHost against
 * StubWebServer, which a test can reprogram per host with register, and which is stopped once
 * after the class. The tests cover the chart feeds, searching across sources with paging, failing
 * and empty sources, actions on selected results, the download queue with its progress, failure,
 * retry and delete, and search suggestions. Helpers turn list rows into strings of the form
 * title|artist|length|quality, with an arrow and the number of the source at the end, so that
 * results can be compared as plain lists.
 */
package com.velsavia.freemusidownapp.TinyMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaybackState;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;
import com.velsavia.freemusidownapp.TinyMusic.fragments.DownloadMusicFragment;
import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;
import com.velsavia.freemusidownapp.TinyMusic.service.MusicPlaybackService;
import com.velsavia.freemusidownapp.TinyMusic.service.SongDownloadService;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import standin.MusicSites;
import standin.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class TinyMusicOnlineTest {
    @AfterClass
    public static void stopSites() {
        // The server is shared by every test in the class, so it is stopped only once, after the
        // last test.
        StubWebServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with an empty download folder and newly
        // created services.
        TinyHost.start();
    }

    @Test
    public void chartsListTheFeedsAndAFeedsEntriesSearchForTheirTitle() throws Exception {
        MainMusicActivity main = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
        // The feed work has already run inline; idle delivers its posted results to the list.
        TinyHost.idle();
        ListView feeds = (ListView) main.getCurrentFragment().getView().findViewById(R.id.feed_list);
        // The two fixed feeds come first, then one feed per artist the feed host reports. A
        // last-update time above 0 shows that the list was fetched over the network.
        assertEquals(Arrays.asList("Top Songs", "New Albums", "Anna Vale", "Ben Ortiz", "Cara Lind"), TinyHost.rows(feeds, R.id.title));
        assertTrue(new AppSettings(main).getLastFeedListUpdate().getTime() > 0);

        // Position 2 is New Albums. The click only records the started intent, so the test builds
        // the FeedMusicActivity from it.
        feeds.performItemClick(null, 2, 2);
        Intent albumsFeed = shadowOf(main).getNextStartedActivity();
        FeedMusicActivity albums = Robolectric.buildActivity(FeedMusicActivity.class, albumsFeed).setup().get();
        TinyHost.idle();
        ListView entries = (ListView) albums.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Night Drive - Anna Vale", "Open Road - Ben Ortiz", "Small Hours - Cara Lind"), TinyHost.rows(entries, R.id.title));

        // Position 1 is Top Songs, whose entry titles carry their rank, as in "1:Blue Train".
        feeds.performItemClick(null, 1, 1);
        FeedMusicActivity top = Robolectric.buildActivity(FeedMusicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TinyHost.idle();
        ListView songs = (ListView) top.findViewById(android.R.id.list);
        assertEquals(6, songs.getAdapter().getCount());
        assertEquals("1:Blue Train - Anna Vale", TinyHost.rows(songs, R.id.title).get(0));
        // Refresh fetches the feed again; the count staying at 6 shows that the entries were
        // replaced, not appended.
        shadowOf(top).clickMenuItem(R.id.option_refresh);
        TinyHost.idle();
        assertEquals(6, songs.getAdapter().getCount());
        songs.performItemClick(null, 0, 0);
        Intent search = shadowOf(top).getNextStartedActivity();
        assertEquals(SearchMusicActivity.class.getName(), search.getComponent().getClassName());
        // Tapping a song opens a search rather than playing it; the search term is the title and
        // the artist joined by three spaces.
        assertEquals("Blue Train   Anna Vale", search.getStringExtra("searchTerm"));
    }

    private static String text(View row, int id) {
        // Throws if the row lacks the view, so results only calls this on rows that have
        // R.id.song.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each result row as title|artist|length|quality. */
    private static List<String> results(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows without a song view are left out. The quality text carries the arrow and the
            // number of the source that found the result.
            if (row.findViewById(R.id.song) != null) {
                rows.add(text(row, R.id.song) + "|" + text(row, R.id.artist) + "|" + text(row, R.id.song_duration) + "|" + text(row, R.id.quality));
            }
        }
        return rows;
    }

    private SearchMusicActivity search(String term) throws Exception {
        // Waits until the loading-more indicator is gone, which is taken as the point at which the
        // first pages of all the searches are shown.
        SearchMusicActivity search = Robolectric.buildActivity(SearchMusicActivity.class, new Intent().putExtra("searchTerm", term)).setup().get();
        View loadingMore = search.findViewById(R.id.loading_more);
        TinyHost.waitFor(() -> loadingMore.getVisibility() == View.GONE);
        return search;
    }

    @Test
    public void aSearchListsTheResultsOfEverySourceAndLoadsMorePages() throws Exception {
        SearchMusicActivity search = search("blue");
        ListView list = (ListView) search.findViewById(R.id.search_list);
        List<String> rows = results(list);
        // The first pages give 17 results. The loop then requires that each of sources 1 to 8
        // found Blue Train at least once.
        assertEquals(17, rows.size());
        for (int source = 1; source <= 8; source++) {
            boolean found = false;
            for (String row : rows) {
                // The |= keeps found true once any row has matched.
                found |= row.contains("Blue Train") && row.endsWith("\u2192 " + source);
            }
            assertTrue("source " + source, found);
        }
        // A source 3 row shows the length as minutes:seconds and a quality that includes a size in
        // MB.
        assertTrue(rows.contains("Blue Train|Anna Vale|3:05|320 kbps - 0.01 MB  \u2192 3"));

        View loadMore = search.findViewById(R.id.load_more);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        // Load more asks for the next pages. Exactly one more result arrives, Blue Hour from
        // source 7, and after that the button is hidden.
        loadMore.performClick();
        TinyHost.waitFor(() -> results(list).size() == 18);
        assertTrue(results(list).contains("Blue Hour|Cara Lind|3:40|192 kbps  \u2192 7"));
        assertEquals(View.GONE, loadMore.getVisibility());
    }

    @Test
    public void offlineOnTheFirstRunTheChartsComeFromTheListTheAppCarries() {
        // The 503 makes the feed fetch fail. On a first run the chart list falls back to the two
        // fixed feeds, and the last-update time stays at 0.
        StubWebServer.register("feeds.example", exchange -> StubWebServer.send(exchange, 503, "text/html", "<html>down</html>"));
        MainMusicActivity main = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
        TinyHost.idle();
        ListView feeds = (ListView) main.getCurrentFragment().getView().findViewById(R.id.feed_list);
        assertEquals(Arrays.asList("Top Songs", "New Albums"), TinyHost.rows(feeds, R.id.title));
        assertEquals(0, new AppSettings(main).getLastFeedListUpdate().getTime());
    }

    private static void act(Activity activity, int item) {
        ((MainApplicationMusic) activity.getApplication()).getActionMode().getMenu().performIdentifierAction(item, 0);
        TinyHost.idle();
    }

    @Test
    public void aFailingOrEmptySourceLeavesTheOthersAndResultsSortAndSelect() throws Exception {
        // The 500 fails only mp3skulls.to; for "hour" the other sources still give two rows. The
        // rows are sorted before comparing, because sources finish in any order, and the source 2
        // row has an empty length and quality.
        StubWebServer.register("mp3skulls.to", exchange -> StubWebServer.send(exchange, 500, "text/html", "<html>down</html>"));
        assertEquals(Arrays.asList("Blue Hour|Cara Lind|3:40|192 kbps  \u2192 7", "Blue Hour|Cara Lind||  \u2192 2"),
                sorted(results((ListView) search("hour").findViewById(R.id.search_list))));

        SearchMusicActivity search = search("blue");
        ListView list = (ListView) search.findViewById(R.id.search_list);
        // Sorting by title reorders the application's song queue, which must then equal its own
        // case-insensitive sort.
        shadowOf(search).clickMenuItem(R.id.sort_by_title);
        List<String> titles = new ArrayList<>();
        for (com.velsavia.freemusidownapp.TinyMusic.model.Song song : ((MainApplicationMusic) search.getApplication()).getSongQueue()) {
            titles.add(song.getFileName());
        }
        assertEquals(15, titles.size());
        List<String> byTitle = new ArrayList<>(titles);
        byTitle.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(byTitle, titles);
        // Selecting one row opens the action mode; select all then marks every result, and the
        // title reads "15 selected".
        select(list, 0);
        shadowOf(search).clickMenuItem(R.id.select_all_results);
        assertEquals("15 selected", ((MainApplicationMusic) search.getApplication()).getActionMode().getTitle().toString());

        // A "&" stays in the searched words.
        List<String> redSky = results((ListView) search("anna & red").findViewById(R.id.search_list));
        assertFalse(redSky.isEmpty());
        for (String row : redSky) {
            assertTrue(row, row.startsWith("Red Sky|"));
        }

        // A source chosen after the search has no pages to load more of.
        List<SearchSource> all = new AppSettings(search).getSearchSources();
        // The current sources are saved first so they can be restored before load more is clicked
        // on a screen that searched MP3FREE only.
        new AppSettings(search).setSearchSources(Arrays.asList(SearchSource.MP3FREE));
        SearchMusicActivity fewer = search("blue");
        new AppSettings(search).setSearchSources(all);
        fewer.findViewById(R.id.load_more).performClick();

        // With no sources chosen, the search shows a toast instead of starting.
        new AppSettings(search).setSearchSources(new ArrayList<>());
        search("blue");
        assertEquals("Choose at least one search source in the settings", ShadowToast.getTextOfLatestToast());
    }

    private static List<String> sorted(List<String> rows) {
        List<String> copy = new ArrayList<>(rows);
        // Sorts a copy in natural String order, so the caller's list is left unchanged.
        java.util.Collections.sort(copy);
        return copy;
    }

    /**
     * Returns the index of the first result from the given source, and fails the test if there is
     * none.
     */
    private static int row(ListView list, int source) {
        List<String> rows = results(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).endsWith("\u2192 " + source)) {
                return i;
            }
        }
        throw new AssertionError("no result of source " + source);
    }

    private static void select(ListView list, int position) {
        // Passing the row's view together with its position selects the row the way a tap does.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static List<String> playlist(MainApplicationMusic app, Long type) {
        List<String> titles = new ArrayList<>();
        Cursor cursor = app.getPlaylistDatabase().querySongs(type);
        // The loop reads before moving, so it relies on querySongs returning its cursor already on
        // the first row; each entry is the title and the source.
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")) + " " + cursor.getString(cursor.getColumnIndex("source")));
        }
        cursor.close();
        return titles;
    }

    @Test
    public void selectedResultsPlayQueueUpOrGoToTheDownloads() throws Exception {
        SearchMusicActivity search = search("red sky");
        MainApplicationMusic app = (MainApplicationMusic) search.getApplication();
        ListView list = (ListView) search.findViewById(R.id.search_list);
        // The source 7 result comes from beemp3s. Playing it gives the playback service that
        // result's URL and opens the queue tab.
        select(list, row(list, 7));
        act(search, R.id.song_menu_play);
        MusicPlaybackService playback = TinyHost.playback.get();
        assertEquals(PlaybackState.PLAYING, playback.getState());
        MediaPlayer player = ReflectionHelpers.getField(playback, "mediaPlayer");
        assertEquals(DataSource.toDataSource("http://beemp3s.org/files/2.wav"), shadowOf(player).getDataSource());
        Intent queueTab = shadowOf(search).getNextStartedActivity();
        assertEquals(R.string.queue_tab, queueTab.getIntExtra("tab", 0));

        // Two rows are selected, but the toast reports 1 added, and the queue holds the beemp3s
        // song from play and the vk song once each.
        select(list, row(list, 7));
        select(list, row(list, 3));
        act(search, R.id.song_add_queue);
        assertEquals("1 songs added to the queue", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Red Sky beemp3s", "Red Sky vk"), playlist(app, PlaylistDatabase.PLAYLIST_TYPE_DEFAULT));

        select(list, row(list, 1));
        // Download puts the mp3free song in the feed playlist, which the download queue reads, and
        // starts SongDownloadService.
        act(search, R.id.song_download);
        assertEquals(Arrays.asList("Red Sky mp3free"), playlist(app, PlaylistDatabase.PLAYLIST_TYPE_FEED));
        List<String> started = new ArrayList<>();
        // Collects every started-service intent, because the download service need not be the
        // first one started.
        for (Intent service = shadowOf(search).getNextStartedService(); service != null; service = shadowOf(search).getNextStartedService()) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(SongDownloadService.class.getName()));
    }

    /** Queues the songs that a source finds for the download. */
    @SuppressWarnings("unchecked")
    private static void queueDownload(MainApplicationMusic app, SearchSource source, String query) {
        // Calls the source's scraper directly for page 1 and stores its songs in the feed
        // playlist, bypassing the search screen. The unchecked casts expect getData to hold a map
        // with a "songs" list.
        app.getPlaylistDatabase().insertSongs(PlaylistDatabase.PLAYLIST_TYPE_FEED, (List<Song>) ((Map<String, Object>) source.scraper.search(query, 1).getData()).get("songs"));
    }

    private static String shown(ListView list, int row, int id) {
        TextView text = (TextView) list.getAdapter().getView(row, null, list).findViewById(id);
        // A view that is not visible counts as empty text, so text left in a hidden view is never
        // reported.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void downloadsShowTheirProgressLandAsMp3sAndJoinTheDownloadsPlaylist() throws Exception {
        MainApplicationMusic app = (MainApplicationMusic) RuntimeEnvironment.getApplication();
        queueDownload(app, SearchSource.MP3FREE, "green fields");
        // The latch is set before the screen opens, so the download starts while it is still
        // closed; it is opened only after a percentage has been seen.
        StubWebServer.pacedGate = new CountDownLatch(1);
        MainMusicActivity main = Robolectric.buildActivity(MainMusicActivity.class, new Intent().putExtra("tab", R.string.downloads_tab)).setup().get();
        ListView list = (ListView) main.getDownloadsFragment().getView().findViewById(android.R.id.list);
        // Waits until the first row shows a percentage such as "42%"; the assertion after it
        // checks again, because waitFor does not fail on a timeout.
        TinyHost.waitFor(() -> list.getAdapter().getCount() > 0 && shown(list, 0, R.id.progress_percent).matches("\\d+%"));
        assertTrue(shown(list, 0, R.id.progress_percent).matches("\\d+%"));
        StubWebServer.pacedGate.countDown();

        // The download is done once its row has left the list and the song has joined the
        // "TinyTunes Downloads" media store playlist.
        TinyHost.waitFor(() -> list.getAdapter().getCount() == 0 && TinyHost.playlist(main, "TinyTunes Downloads", null).size() == 1);
        File song = new File(app.getPlaylistDatabase().getSongDirectory(), "Green Fields.mp3");
        assertEquals(8044, song.length());
        assertEquals(Arrays.asList("Green Fields"), TinyHost.playlist(main, "TinyTunes Downloads", null));
        // The empty view returns once the last download leaves the list.
        assertEquals(View.VISIBLE, main.getDownloadsFragment().getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void aFailedDownloadShowsItsErrorRetryStartsItAgainAndDeleteCancelsOne() throws Exception {
        MainApplicationMusic app = (MainApplicationMusic) RuntimeEnvironment.getApplication();
        queueDownload(app, SearchSource.MP3FREE, "red sky");
        queueDownload(app, SearchSource.VK, "green fields");
        // The 404 on mp3free.example fails only the first queued song, so the VK song still
        // downloads.
        StubWebServer.register("mp3free.example", exchange -> StubWebServer.send(exchange, 404, "text/html", "<html>gone</html>"));
        MainMusicActivity main = Robolectric.buildActivity(MainMusicActivity.class, new Intent().putExtra("tab", R.string.downloads_tab)).setup().get();
        ListView list = (ListView) main.getDownloadsFragment().getView().findViewById(android.R.id.list);
        // While the next song downloads, the failed one shows its error.
        TinyHost.waitFor(() -> shown(list, 0, R.id.progress_message).equals("File is not available"));
        assertEquals("File is not available", shown(list, 0, R.id.progress_message));
        View failedRow = list.getAdapter().getView(0, null, list);
        File directory = app.getPlaylistDatabase().getSongDirectory();
        // Once the VK song has landed, only the failed row is left in the list.
        TinyHost.waitFor(() -> new File(directory, "Green Fields.mp3").exists() && list.getAdapter().getCount() == 1);

        // Starting MusicSites again undoes the 404 before the retry.
        MusicSites.start();
        select(list, 0);
        act(main, R.id.option_retry_downloads);
        // The service is not started on its own here, so the test delivers onStartCommand with
        // start id 2; the next start uses id 3.
        TinyHost.downloads.startCommand(0, 2);
        TinyHost.waitFor(() -> new File(directory, "Red Sky.mp3").exists() && list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(new File(directory, "Red Sky.mp3").exists());

        queueDownload(app, SearchSource.MP3FREE, "blue moon");
        ((DownloadMusicFragment) main.getDownloadsFragment()).updateVisibility();
        // The row view that showed the failure shows a waiting song's duration and no error.
        View reused = list.getAdapter().getView(0, failedRow, list);
        // Passing failedRow as the convertView reuses it, and the adapter must hide the old error
        // and show the waiting song's duration.
        assertEquals(View.GONE, reused.findViewById(R.id.progress_message).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.song_duration).getVisibility());
        // The screen's request alone does not run the service here, so startCommand follows it.
        main.startDownloadService();
        TinyHost.downloads.startCommand(0, 3);
        // Waits for a percentage, so that delete hits a song in the middle of its download.
        TinyHost.waitFor(() -> list.getAdapter().getCount() == 1 && shown(list, 0, R.id.progress_percent).matches("\\d+%"));
        select(list, 0);
        act(main, R.id.delete);
        // The sleep gives the download thread time to stop before the looper is drained; the
        // partial file must then be gone.
        Thread.sleep(500);
        TinyHost.idle();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(new File(directory, "Blue Moon.mp3").exists());
    }

    @Test
    public void aSearchFromTheResultsBoxReachesTheScreenShowingAndTheSearchBoxSuggestsEarlierQueries() throws Exception {
        // The controller is kept so that this same screen can later be handed the next intent.
        ActivityController<SearchMusicActivity> screen = Robolectric.buildActivity(SearchMusicActivity.class, new Intent().putExtra("searchTerm", "blue")).setup();
        SearchMusicActivity search = screen.get();
        View loadingMore = search.findViewById(R.id.loading_more);
        TinyHost.waitFor(() -> loadingMore.getVisibility() == View.GONE);
        MenuItem box = shadowOf(search).getOptionsMenu().findItem(R.id.search_menu_item);
        box.expandActionView();
        ((SearchView) box.getActionView()).setQuery("red sky", true);
        // Submitting the query starts a search screen instead of changing this one directly.
        Intent next = shadowOf(search).getNextStartedActivity();
        // The system hands a single-top screen's intent to that screen when it is showing.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, search.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode);
        // newIntent hands the intent to the screen that is showing, and its results must then
        // switch from "blue" to the new term.
        screen.newIntent(next);
        ListView list = (ListView) search.findViewById(R.id.search_list);
        TinyHost.waitFor(() -> loadingMore.getVisibility() == View.GONE && !results(list).isEmpty());
        List<String> rows = results(list);
        assertTrue(rows.get(0).startsWith("Red Sky|"));
        for (String row : rows) {
            assertFalse(row, row.contains("Blue"));
        }

        // The rows must be exactly the two submitted queries, with the newest first.
        Cursor suggestions = search.getContentResolver().query(Uri.parse("content://com.velsavia.freemusidownapp.TinyMusic.provider.MusicSearchSuggestionProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[]{""}, null);
        List<String> queries = new ArrayList<>();
        while (suggestions.moveToNext()) {
            queries.add(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        suggestions.close();
        assertEquals(Arrays.asList("red sky", "blue"), queries);
    }
}
