package com.velsavia.freemusidownapp.TinyMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class TinyMusicOnlineTest {
    @AfterClass
    public static void stopSites() {
        StubWebServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        TinyHost.start();
    }

    @Test
    public void chartsListTheFeedsAndAFeedsEntriesSearchForTheirTitle() throws Exception {
        MainMusicActivity main = Robolectric.buildActivity(MainMusicActivity.class).setup().get();
        TinyHost.idle();
        ListView feeds = (ListView) main.getCurrentFragment().getView().findViewById(R.id.feed_list);
        assertEquals(Arrays.asList("Top Songs", "New Albums", "Anna Vale", "Ben Ortiz", "Cara Lind"), TinyHost.rows(feeds, R.id.title));
        assertTrue(new AppSettings(main).getLastFeedListUpdate().getTime() > 0);

        feeds.performItemClick(null, 2, 2);
        Intent albumsFeed = shadowOf(main).getNextStartedActivity();
        FeedMusicActivity albums = Robolectric.buildActivity(FeedMusicActivity.class, albumsFeed).setup().get();
        TinyHost.idle();
        ListView entries = (ListView) albums.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Night Drive - Anna Vale", "Open Road - Ben Ortiz", "Small Hours - Cara Lind"), TinyHost.rows(entries, R.id.title));

        feeds.performItemClick(null, 1, 1);
        FeedMusicActivity top = Robolectric.buildActivity(FeedMusicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TinyHost.idle();
        ListView songs = (ListView) top.findViewById(android.R.id.list);
        assertEquals(6, songs.getAdapter().getCount());
        assertEquals("1:Blue Train - Anna Vale", TinyHost.rows(songs, R.id.title).get(0));
        shadowOf(top).clickMenuItem(R.id.option_refresh);
        TinyHost.idle();
        assertEquals(6, songs.getAdapter().getCount());
        songs.performItemClick(null, 0, 0);
        Intent search = shadowOf(top).getNextStartedActivity();
        assertEquals(SearchMusicActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Blue Train   Anna Vale", search.getStringExtra("searchTerm"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each result row as title|artist|length|quality. */
    private static List<String> results(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.song) != null) {
                rows.add(text(row, R.id.song) + "|" + text(row, R.id.artist) + "|" + text(row, R.id.song_duration) + "|" + text(row, R.id.quality));
            }
        }
        return rows;
    }

    private SearchMusicActivity search(String term) throws Exception {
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
        assertEquals(17, rows.size());
        for (int source = 1; source <= 8; source++) {
            boolean found = false;
            for (String row : rows) {
                found |= row.contains("Blue Train") && row.endsWith("\u2192 " + source);
            }
            assertTrue("source " + source, found);
        }
        assertTrue(rows.contains("Blue Train|Anna Vale|3:05|320 kbps - 0.01 MB  \u2192 3"));

        View loadMore = search.findViewById(R.id.load_more);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        TinyHost.waitFor(() -> results(list).size() == 18);
        assertTrue(results(list).contains("Blue Hour|Cara Lind|3:40|192 kbps  \u2192 7"));
        assertEquals(View.GONE, loadMore.getVisibility());
    }
}
