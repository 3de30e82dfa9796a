/*
 * Runs a music search across every configured source and lets the user pick results to download,
 * queue or play. startSearch stops the previous search, clears the shared song queue and submits
 * one SearchTask per source to a fresh pool. Each task fetches on a pool thread and then posts to
 * the UI thread through the handler, which appends the songs, records the page count and calls
 * updateViews to switch between loading, empty and list views. The queue is the adapter's backing
 * list, so sorting or appending shows after a refresh. selectedSongs drives an action mode held on
 * the application object. onCreateView must run before any other method, since it sets the app,
 * settings and views.
 */
package com.velsavia.freemusidownapp.TinyMusic.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.MainMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.SearchMusicActivity;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;
import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;
import com.velsavia.freemusidownapp.TinyMusic.providers.SearchProvider;
import com.velsavia.freemusidownapp.TinyMusic.remote.model.RemoteClientInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchMusicView extends Fragment {
    private static final String TAG = SearchMusicView.class.getName();

    private View loadingView;
    private View resultsView;
    private View emptyView;
    private View footerView;
    private View headerView;
    private View loadingMoreView;
    private View loadMoreButton;
    private Button searchButton;
    private Button chartButton;
    private MenuItem searchMenuItem;
    private ListView resultsList;
    private SearchResultAdapter resultAdapter;
    private SearchMusicActivity activity;
    private MainApplicationMusic app;
    private ExecutorService executor;
    private PlaylistDatabase playlistDatabase;
    private AppSettings settings;
    /**
     * Handler() binds to the looper of the thread that creates the fragment; postResult uses it so
     * result handling runs there and not on pool threads.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the futures of first-page tasks; loadNextPage does not push its futures, so those
     * tasks are stopped only by shutdownNow.
     */
    private Stack<Future> pendingTasks = new Stack<Future>();
    private String currentTerm;
    /**
     * One page state per source, put by the SearchTask constructor; a later task for the same
     * source replaces the entry.
     */
    private Map<SearchSource, SearchPage> searchPages = new HashMap<SearchSource, SearchPage>();
    /**
     * Tasks submitted and not yet handled on the UI thread. While it is non-empty, the list counts
     * as non-empty and the footer shows the loading-more view.
     */
    private List<SearchTask> tasks = new ArrayList<SearchTask>();
    /**
     * The values match the cases 0, 1 and 2 in sortResults.
     */
    public static final Integer SORT_BY_TITLE = 0, SORT_BY_BITRATE = 1, SORT_BY_SIZE = 2;
    // Captures the numeric part of a string such as a bitrate or a size
    private static final Pattern NUMBER_PATTERN = Pattern.compile(".*?([0-9\\.]*)");
    /**
     * Membership is tested with contains and remove, so selection follows Song equality. Clicks,
     * the checkbox and the long click all toggle it.
     */
    private List<Song> selectedSongs = new ArrayList<Song>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_results_viewmusi, container, false);

        // The host must be a SearchMusicActivity; any other activity makes this cast throw.
        activity = (SearchMusicActivity) getActivity();
        app = (MainApplicationMusic) activity.getApplicationContext();
        playlistDatabase = app.getPlaylistDatabase();
        settings = new AppSettings(app);

        loadingView = rootView.findViewById(R.id.loader);
        resultsView = rootView.findViewById(R.id.results_view);
        emptyView = rootView.findViewById(R.id.empty);
        resultsList = (ListView) rootView.findViewById(R.id.search_list);
        searchButton = (Button) rootView.findViewById(R.id.empty_search_button);
        chartButton = (Button) rootView.findViewById(R.id.empty_chart_button);

        // The footer is added before setupAdapter sets the adapter, which is the order older
        // ListView versions require for footers.
        footerView = inflater.inflate(R.layout.search_footer_musi, null, false);
        loadingMoreView = footerView.findViewById(R.id.loading_more);
        loadMoreButton = footerView.findViewById(R.id.load_more);
        resultsList.addFooterView(footerView);

        headerView = inflater.inflate(R.layout.search_header_musi, null, false);
        setupListeners();
        setupAdapter();
        // With an empty queue and no tasks, the first update shows the empty view with its search
        // and chart buttons.
        updateViews();

        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_main_musi, menu);
        searchMenuItem = menu.findItem(R.id.search_menu_item);
        configureSearchView(((android.support.v7.widget.SearchView)MenuItemCompat.getActionView(searchMenuItem)));
    }

    private void configureSearchView(final android.support.v7.widget.SearchView searchView) {
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryHint(getResources().getString(R.string.menu_search_hint));
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search field prefills it with the term that startSearch stored as
                // the current title, and selects it so typing replaces it.
                searchView.setQuery(app.getCurrentTitle(), false);
                EditText searchText = (EditText) v.findViewById(R.id.search_src_text);
                if (searchText != null) {
                    searchText.selectAll();
                }
            }
        });
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting hands the term under "searchTerm" to SearchMusicActivity, which is
                // single-top, so the screen showing searches it, instead of this fragment.
                Intent intent = new Intent(activity, SearchMusicActivity.class);
                intent.putExtra("searchTerm", query);
                startActivity(intent);
                // Collapses the field so the screen returns to the results.
                MenuItemCompat.collapseActionView(searchMenuItem);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves text changes to the SearchView's default handling.
                return false;
            }
        });
    }

    public void startSearch(String term) {
        Log.d(TAG, "Start search for term: "+term);
        app.setCurrentTitle(term);

        // shutdownNow interrupts running tasks of the old pool. The futures are cancelled as well,
        // so tasks still queued never start.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        while (!pendingTasks.empty()) {
            Future future = pendingTasks.pop();
            future.cancel(true);
        }
        // The old search's tasks and pages go with it, so its spinner and load-more end too.
        tasks.clear();
        searchPages.clear();
        // Each search gets a new pool of 10 threads.
        executor = Executors.newFixedThreadPool(10);

        // With no sources, tasks and pages are already cleared but the queue and adapter keep the
        // old results and only a toast is shown.
        if (settings.getSearchSources().size() > 0) {
            currentTerm = term;
            // Clearing the shared queue drops the old results. setupAdapter then binds a new
            // adapter over the same list.
            app.getSongQueue().clear();
            setupAdapter();
            showLoading();

            for (SearchSource source : settings.getSearchSources()) {
                try {
                    // The arguments are totalPages 1, then currentPage 1, so no further page is
                    // offered until a result reports its total.
                    SearchTask task = new SearchTask(new SearchPage(source.scraper, term, 1, 1));
                    // The task enters tasks before it is submitted, so its posted result cannot
                    // arrive before it is listed; postResult drops any result whose task is not
                    // listed.
                    tasks.add(task);

                    Future future = executor.submit(task);
                    pendingTasks.push(future);
                } catch (Exception ex) {
                    Log.e(TAG, "Failed adding search source: "+source.key, ex);
                }
            }
        } else {
            Toast.makeText(activity, getResources().getString(R.string.no_search_sources), Toast.LENGTH_LONG).show();
        }
    }

    public void loadNextPage() {
        for (SearchSource source : settings.getSearchSources()) {
            SearchPage page = searchPages.get(source);
            // currentPage is advanced before submitting, so the task fetches the next page. With
            // totalPages 3, two calls fetch pages 2 and 3, then nothing more. A source enabled
            // after the search has no page yet, so it is skipped.
            if (page != null && page.currentPage < page.totalPages && executor != null && !executor.isShutdown()) {
                page.currentPage++;
                // The constructor puts the same page object back into searchPages.
                SearchTask task = new SearchTask(page);
                tasks.add(task);

                executor.submit(task);
                // Because tasks is now non-empty, this update swaps the load-more button for the
                // loading-more view.
                updateViews();
            }
        }
    }

    /**
     * The method and the block both lock the fragment's own monitor, which Java takes reentrantly.
     * Calls come from listeners, loadNextPage and handler posts.
     */
    public synchronized void updateViews() {
        synchronized (this) {
            boolean isEmpty = isEmpty();

            if (resultAdapter != null) {
                resultAdapter.notifyDataSetChanged();
            }
            // Any update hides the spinner from showLoading. The list or the empty view then
            // shows, depending on isEmpty.
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }
            if (resultsList != null) {
                resultsList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
            // While tasks are pending only the loading-more view shows. Otherwise the button shows
            // if any source has pages left. For example, with source A at page 1 of 3 and source B
            // at page 1 of 1, A makes it visible.
            if (footerView != null) {
                loadingMoreView.setVisibility(View.GONE);
                loadMoreButton.setVisibility(View.GONE);
                if (tasks.size() > 0) {
                    loadingMoreView.setVisibility(View.VISIBLE);
                } else {
                    for (SearchSource source : searchPages.keySet()) {
                        SearchPage page = searchPages.get(source);
                        if (page.currentPage < page.totalPages) {
                            loadMoreButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides both the list and the empty view until the next updateViews.
     */
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * The action mode lives on the app object. It is started once, and its title is refreshed with
     * the count. An empty selection finishes it, and onDestroyActionMode then clears the state.
     */
    public void updateSelectionActionMode() {
        if (selectedSongs.size() > 0) {
            if (app.getActionMode() == null) {
                app.setActionMode(activity.startSupportActionMode(actionModeCallback));
            }
            app.getActionMode().setTitle(activity.getResources().getString(R.string.selected, selectedSongs.size()));
        } else if (app.getActionMode() != null) {
            app.getActionMode().finish();
        }
    }
    /**
     * Replaces the selection with every song in the queue, then refreshes the checkboxes and the
     * action mode.
     */
    public void addAllToSelection(){
        selectedSongs.clear();
        selectedSongs.addAll(app.getSongQueue());
        updateViews();
        updateSelectionActionMode();
    }

    /**
     * Sorts the shared queue in place, and the adapter shows the new order on refresh. Titles sort
     * ascending. Bitrate and size are negated, so they sort descending: "128" and "320" become
     * 320, then 128. Any other mode compares all songs as equal, and Collections.sort, being
     * stable, keeps the order.
     */
    public void sortResults(final int sortMode) {
        Collections.sort(app.getSongQueue(), new Comparator<Song>() {

            public int compare(Song item1, Song item2) {
                int compareVal = 0;
                switch (sortMode) {
                    case 0:
                        compareVal = compareTitles(item1.getFileName(), item2.getFileName());
                        break;
                    case 1:
                        compareVal = compareNumbers(item1.getBitrate(), item2.getBitrate()) * -1;
                        break;
                    case 2:
                        compareVal = compareNumbers(item1.getSize(), item2.getSize()) * -1;
                        break;
                }
                return compareVal;
            }
        });
        updateViews();
    }

    // Compares the numeric parts of two strings; unparsable values count as 0
    private int compareNumbers(String num1, String num2) {
        // Each value stays 0 when its string is null, empty or fails to parse.
        Float val1 = 0f, val2 = 0f;

        try {
            if (num1 != null && num1.length() > 0) {
                Matcher matcher = NUMBER_PATTERN.matcher(num1);
                // The lazy prefix tries zero characters first, so the number must start the
                // string: "320 kbps" gives 320. "kbps 320" gives an empty group, which
                // Float.valueOf rejects, so it stays 0.
                val1 = Float.valueOf(matcher.find() ? matcher.group(1) : "0");
            }
        } catch (Exception ex) {}
        try {
            if (num2 != null && num2.length() > 0) {
                Matcher matcher = NUMBER_PATTERN.matcher(num2);
                val2 = Float.valueOf(matcher.find() ? matcher.group(1) : "0");
            }
        } catch (Exception ex) {}

        return val1.compareTo(val2);
    }

    /**
     * Null titles sort after all others. Lowercasing in Locale.US makes case irrelevant whatever
     * the device locale, so "abc" comes before "ABD".
     */
    private int compareTitles(String title1, String title2) {
        if (title1 == null && title2 == null) return 0;
        if (title1 == null) return 1;
        if (title2 == null) return -1;

        return title1.toLowerCase(Locale.US).compareTo(title2.toLowerCase(Locale.US));
    }

    private void setupListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());
                // This uses searchMenuItem, which is only set once onCreateOptionsMenu has run.
                MenuItemCompat.expandActionView(searchMenuItem);
            }
        });
        chartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());
                Intent intent = new Intent(activity, MainMusicActivity.class);
                // The tab extra carries a string resource id, which MainMusicActivity receives as
                // an int.
                intent.putExtra("tab", R.string.search_tab);
                startActivity(intent);
            }
        });
        resultsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());
                // The footer sits at the position equal to the queue size, so this bounds check
                // leaves footer clicks out of selection.
                if (position > -1 && position < app.getSongQueue().size()) {
                    try {
                        Song song = app.getSongQueue().get(position);

                        if (selectedSongs.contains(song)) {
                            selectedSongs.remove(song);
                        } else {
                            selectedSongs.add(song);
                        }
                        updateViews();
                        updateSelectionActionMode();
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed selecting row", ex);
                    }
                }
            }
        });

        resultsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());
                if (position > -1 && position < app.getSongQueue().size()) {
                    try {
                        Song song = app.getSongQueue().get(position);
                        // The long click sets this row's checkbox directly and does not call
                        // updateViews. Only the action mode is refreshed.
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.song_checkbox);

                        if (selectedSongs.contains(song)) {
                            checkBox.setChecked(false);
                            selectedSongs.remove(song);
                        } else {
                            checkBox.setChecked(true);
                            selectedSongs.add(song);
                        }
                        updateSelectionActionMode();
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed long click on row", ex);
                    }
                }
                // Returning true consumes the long press, so no click event follows it.
                return true;
            }
        });

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdFrequencyManager.showRotatingInterstitial(getActivity());
                loadNextPage();
            }
        });
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuItemCompat.expandActionView(searchMenuItem);
            }
        });
    }

    /**
     * The adapter wraps app.getSongQueue() itself, not a copy, so appends and sorts appear after
     * notifyDataSetChanged.
     */
    private void setupAdapter() {
        resultAdapter = new SearchResultAdapter(activity, R.layout.search_row_musi, app.getSongQueue());
        resultsList.setAdapter(resultAdapter);
    }

    private void playSelected() {
        // This runs while the selection is still non-empty, so the action mode stays open with its
        // title refreshed.
        updateSelectionActionMode();

        // The app's selected index is stored as the current song index before loadCurrentSong is
        // called.
        final int currentIndex = app.getSelectedIndex();
        playlistDatabase.insertSongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, selectedSongs);
        settings.setCurrentSongIndex(currentIndex);

        playlistDatabase.loadCurrentSong();
        activity.onPlayRequested();

        Intent intent = new Intent(activity, MainMusicActivity.class);
        intent.putExtra("tab", R.string.queue_tab);
        startActivity(intent);
    }

    private void downloadSelected() {
        // Unlike add-to-queue, the selection is kept after the songs are inserted into the feed
        // playlist.
        playlistDatabase.insertSongs(PlaylistDatabase.PLAYLIST_TYPE_FEED, selectedSongs);
        activity.onDownloadRequested();
    }

    /**
     * During a search with no results yet, pending tasks keep this false, so the empty view is not
     * shown.
     */
    private boolean isEmpty() {
        return app.getSongQueue().size() < 1 && tasks.size() < 1;
    }

    class SearchResultAdapter extends ArrayAdapter<Song> {

        private Context context;

        public SearchResultAdapter(Context context, int textViewResourceId, List<Song> items) {
            super(context, textViewResourceId, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused, and every field is set again below.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.search_row_musi, null);
            }

            try {
                // Rows read the shared queue by position, the same list the adapter was built
                // over.
                final Song song = app.getSongQueue().get(position);
                TextView artistText = (TextView) view.findViewById(R.id.artist);
                TextView albumText = (TextView) view.findViewById(R.id.album);
                TextView durationText = (TextView) view.findViewById(R.id.song_duration);
                TextView qualityText = (TextView) view.findViewById(R.id.quality);
                CheckBox songCheckBox = (CheckBox) view.findViewById(R.id.song_checkbox);
                ((TextView) view.findViewById(R.id.song)).setText(song.getTitle() != null ? song.getTitle() : song.getFileName());
                artistText.setText(song.getArtist());
                albumText.setText(song.getAlbum());
                durationText.setText(song.getLength());
                // For bitrate "320" and size "5 MB", this builds "320 - 5 MB  → n", where n is the
                // ordinal of the song's source. The arrow suffix is always appended, so the
                // quality line is never empty and is always visible.
                String quality = "";
                quality += song.getBitrate() != null ? song.getBitrate() : "";
                if (song.getSize() != null) {
                    if (quality.length() > 0)
                        quality += " - ";
                    quality += song.getSize();
                }
                quality += "  → " + song.getSource().ordinal();
                qualityText.setText(quality);

                qualityText.setVisibility(quality.length() > 0 ? View.VISIBLE : View.GONE);
                durationText.setVisibility(song.getLength() != null ? View.VISIBLE : View.GONE);
                artistText.setVisibility(song.getArtist() != null ? View.VISIBLE : View.GONE);
                albumText.setVisibility(song.getAlbum() != null ? View.VISIBLE : View.GONE);

                // The listener is replaced on every bind and captures this row's song, so a
                // recycled view toggles the right song.
                songCheckBox.setChecked(selectedSongs.contains(song));
                songCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedSongs.contains(song)) {
                            selectedSongs.remove(song);
                        } else {
                            selectedSongs.add(song);
                        }
                        updateSelectionActionMode();
                        updateViews();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Failed getting view", e);
            }
            return view;
        }
    }

    class SearchTask implements Runnable {

        private SearchPage page;

        /**
         * The page is registered at construction, on the UI thread, before the task is submitted.
         */
        public SearchTask(SearchPage page) {
            this.page = page;
            searchPages.put(page.source.getSource(), page);
        }

        public void run() {
            // The search runs on the pool thread; tasks is only touched on the UI thread.
            final RemoteClientInfo info = page.source.search(page.query, page.currentPage);
            postResult(info);
        }

        // Hands the result over to the UI thread
        private void postResult(final RemoteClientInfo info) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The task leaves tasks before updateViews, so the last one sees none pending.
                    // One that a new search has already cleared belongs to the old search, and its
                    // songs are dropped.
                    if (!tasks.remove(SearchTask.this)) {
                        return;
                    }
                    // A failed result adds no songs and leaves totalPages as it was. The update
                    // still runs, so the spinner and the footer settle.
                    if (info.isSuccess()) {
                        Map<String, Object> client = (Map<String, Object>) info.getData();
                        // Songs are appended in the order results arrive, so the sources
                        // interleave by response time.
                        app.getSongQueue().addAll((List<Song>) client.get("songs"));
                        // A missing total means 1 page. With "total" 5, load-more keeps appearing
                        // until currentPage reaches 5.
                        page.totalPages = client.containsKey("total") ? (Integer) client.get("total") : 1;
                        Log.d(TAG, page + " results total pages: " + page.totalPages);
                    }
                    updateViews();
                }
            });
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.search_context_musi, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.song_download:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());
                    downloadSelected();
                    return true;
                case R.id.song_add_queue:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());

                    playlistDatabase.insertSongs(PlaylistDatabase.PLAYLIST_TYPE_DEFAULT, selectedSongs);
                    // The toast reads the count before the selection is cleared.
                    // updateSelectionActionMode then finishes the action mode because the
                    // selection is empty.
                    Toast.makeText(activity, activity.getResources().getString(R.string.added_to_queue, selectedSongs.size()), Toast.LENGTH_SHORT).show();

                    selectedSongs.clear();
                    updateSelectionActionMode();
                    return true;
                case R.id.song_menu_play:
                    AdFrequencyManager.showRotatingInterstitial(getActivity());
                    playSelected();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectedSongs.clear();
            updateViews();
            app.setActionMode(null);
        }
    };

    /**
     * A mutable page state shared by a task and searchPages. loadNextPage advances currentPage and
     * postResult sets totalPages, both on the UI thread, while run reads currentPage on a pool
     * thread.
     */
    class SearchPage {
        public SearchProvider source;
        public String query;
        public int totalPages;
        public int currentPage;

        /**
         * totalPages comes before currentPage in the parameter list, so callers must keep that
         * order.
         */
        public SearchPage(SearchProvider source, String query, int totalPages, int currentPage) {
            this.source = source;
            this.query = query;
            this.totalPages = totalPages;
            this.currentPage = currentPage;
        }

    }
}
