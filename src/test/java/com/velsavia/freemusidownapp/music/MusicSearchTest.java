/*
 * Checks the search flow of the music screen against VideoSite: results shown as cards, a failure
 * that leaves an empty list with pull-to-refresh enabled, and the suggestion list built from fixed
 * keywords, past queries and online ones. Each test gets a fresh host with storage granted and an
 * open screen from setUp. Searches go through MusicHost.search, which waits for the refresh
 * spinner to stop before the cards are read.
 */
package com.velsavia.freemusidownapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;

import com.velsavia.freemusidownapp.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StubWebServer;
import standin.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class MusicSearchTest {
    private ActivityController<MusicMainActivity> controller;

    /**
     * The host is restarted before every test, so history, the database and services start empty.
     */
    @Before
    public void setUp() throws Exception {
        MusicHost.start(true);
        controller = MusicHost.open();
    }

    /**
     * StubWebServer is stopped once, after all tests of the class have run.
     */
    @AfterClass
    public static void stopServer() {
        StubWebServer.stop();
    }

    @Test
    public void aSearchListsItsResultsATypedAmpersandStaysInTheQueryAndAQueryThatFindsNothingAnEmptyList() throws Exception {
        MusicMainActivity home = controller.get();
        MusicHost.search(controller, "anna");

        assertEquals(Arrays.asList("Blue Train (Official Video) | Anna Vale | 3:05", "Red Sky | Anna Vale | 3:21"), MusicHost.cards(home));
        // The first tab's label takes the query as typed.
        assertEquals("anna", ((TabLayout) home.findViewById(R.id.tabLayout_lay)).getTabAt(0).getText());

        // Typed text reaches the site whole.
        MusicHost.search(controller, "anna & red");
        assertEquals(Collections.singletonList("Red Sky | Anna Vale | 3:21"), MusicHost.cards(home));

        MusicHost.search(controller, "nothing like it");
        // A query the site finds nothing for gives an empty card list and not the previous
        // results.
        assertEquals(Collections.emptyList(), MusicHost.cards(home));
    }

    @Test
    public void aFailedSearchShowsTheErrorStateAndPullingRepeatsItReadingTheOlderLayout() throws Exception {
        MusicMainActivity home = controller.get();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_container);
        // Pull-to-refresh starts disabled while the first list is shown.
        assertFalse(swipe.isEnabled());
        // With this host down, every request to the site fails.
        VideoSite.down.add("m.video.example");

        MusicHost.search(controller, "red");

        assertEquals(Collections.emptyList(), MusicHost.cards(home));
        // After the failure the empty list can be pulled, and the spinner has stopped.
        assertTrue(swipe.isEnabled());
        assertFalse(swipe.isRefreshing());

        VideoSite.down.clear();
        // The retry runs against the site's table layout, so the same query must still give one
        // card when read from that markup.
        VideoSite.tableLayout = true;
        MusicHost.pull(home);
        assertEquals(Collections.singletonList("Red Sky | Anna Vale | 3:21"), MusicHost.cards(home));
        // Once results are shown again, pulling is disabled once more.
        assertFalse(swipe.isEnabled());
    }

    @Test
    public void suggestionsHoldThePopularKeywordsThenEarlierQueriesAndOnlineOnesUntilTheHistoryIsCleared() throws Exception {
        MusicMainActivity home = controller.get();
        MusicHost.search(controller, "Blue Train");

        // Empty input lists the fixed keywords first and then the earlier query, lowercased.
        assertEquals(Arrays.asList("#Popular music", "#This week", "#Latest", "#Pop", "#Hip hop", "blue train"), suggestions(home, ""));
        // Typed text gives the saved query first, followed by the online suggestion.
        assertEquals(Arrays.asList("blue train", "blue train (official video)"), suggestions(home, "blue"));

        shadowOf(home).clickMenuItem(R.id.action_clear);
        assertEquals("Search history cleared", ShadowToast.getTextOfLatestToast());
        // Clearing removes only the history; the online suggestion stays.
        assertEquals(Collections.singletonList("blue train (official video)"), suggestions(home, "blue"));
    }

    /** The rows the search box's suggestion list shows for what is typed. */
    private static List<String> suggestions(MusicMainActivity home, String typed) {
        SearchView box = MusicHost.searchBox(home);
        // The adapter's query is run on the test thread, so the rows can be read without waiting.
        Cursor cursor = box.getSuggestionsAdapter().runQueryOnBackgroundThread(typed);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        cursor.close();
        return rows;
    }
}
