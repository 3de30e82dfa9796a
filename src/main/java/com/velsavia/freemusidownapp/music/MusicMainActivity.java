/*
 * Runs the main screen of a music and video app: it searches for tracks, lists them in a card
 * list, plays them through a bound player service and downloads audio or video through a download
 * service. Searches and source lookups run as AsyncTasks that report back through the listener
 * interfaces this activity implements; results flow into musicAdapter and the two drawer lists of
 * finished downloads. Startup runs in a fixed order: permissions and storage checks, then a remote
 * config fetch whose answer either hands off to another installed package, offers an update, or
 * continues to the first search. Ads are rotated on a 15-second handler loop, and ad-block
 * detection changes how play and download requests behave.
 */
package com.velsavia.freemusidownapp.music;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.velsavia.freemusidownapp.AppConfig;
import com.velsavia.freemusidownapp.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.acra.ACRA;

public class MusicMainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, SettingsImporter.ImportListener, SettingsExporter.ExportListener, ConfigFetcher.ConfigListener, DownloadResultReceiver.Callback, TrackCallback, TrackCardAdapter.TrackActionListener, VideoSearchTask.SearchCallback, TrackAdapter.TrackActionListener {

    /**
     * Backs the track list; every play, download and label state change goes through its by-id
     * setters, so rows stay in sync with callbacks from services and tasks.
     */
    private TrackCardAdapter musicAdapter;
    /**
     * Set only once the options menu is inflated, so every use checks for null first.
     */
    private SearchView searchView;

    private SharedPreferences preferences;
    private AppBarLayout appBarLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout playerLayout;

    private TextView playerTitle;

    private SeekBar playerSeekBar;

    /**
     * The only tab; onStart rewrites its text to the current query, or to the popular-list title
     * when the query is empty.
     */
    private TabLayout.Tab selectedTab;

    private NavigationDrawerMusicFragment leftDrawer;
    private NavigationDrawerMusicFragment rightDrawer;

    /**
     * Set once the user postpones a direct-download update; from then on every failed source
     * lookup in onTrackResolvedWithUrl shows the update-fail dialog instead of trying the next
     * source.
     */
    private boolean updateWarningShown = false;

    /**
     * True between onResume and onPause; the delayed-action thread stops its countdown when it
     * turns false, and the update-fail dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Drives the ad refresh loop started in startAdRefresh; onDestroy removes all of its callbacks
     * so the loop cannot outlive the activity.
     */
    private final Handler adRefreshHandler = new Handler();
    /**
     * Passed to both drawers and the adapter, and gates the config fetch, storage check and launch
     * counting in onCreate.
     */
    private boolean adFree = false;

    /**
     * Holds whichever ad is current: the AdMob view, the fallback Banner, or the no-ads layout
     * inflated on ad-block detection.
     */
    private LinearLayout adContainer;

    /**
     * Null whenever no AdMob banner is live; the refresh loop loads a new one only while both this
     * and banner are null.
     */
    private AdView adView;

    private SafeCoordinatorMusicLayout coordinatorLayout;

    public InterstitialAd interstitialAd;
    public AdRequest adRequest;
    AlertDialog.Builder exitDialogBuilder;

    View exitDialogView;
    AlertDialog exitDialog;

    /**
     * Rendered into exitDialogView when it loads; onBackPressed starts the load if needed before
     * showing the exit dialog.
     */
    private NativeAd exitNativeAd;


    /**
     * Stored from each search result; a null token also sets endReached.
     */
    private String nextPageToken;

    /**
     * True from onStart of a search until onResults or onError, used by the scroll listener
     * together with endReached and hasMorePages.
     */
    private boolean loading;

    private boolean hasMorePages = false;

    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected, so it is null until the
     * asynchronous bind completes; callers check it before use.
     */
    private MusicService playerService;
    /**
     * Tracks whether bindService was called, so bindPlayerService binds at most once and
     * unbindPlayerService unbinds only what was bound.
     */
    private boolean serviceBound = false;

    /**
     * Comma-style chain of packages that launched this activity, read from the launching intent;
     * launchOtherApp refuses targets already in it and appends this package before handing off,
     * which stops two apps from bouncing the user back and forth.
     */
    private String referrerPackage;

    /**
     * Casts the binder by API level; the branch must match getPlayerServiceClass, since a binder
     * from the other service class would fail the cast.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (Build.VERSION.SDK_INT >= 16) {
                playerService = ((ServicePlayMusicCustom.LocalBinder) binder).getService();
            } else {
                playerService = ((ServicePlayMusicOld.LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };
    /**
     * The player service class used for every start and bind intent: the custom service from API
     * 16 and the old one below it.
     */
    private Class getPlayerServiceClass() {
        return Build.VERSION.SDK_INT >= 16
                ? ServicePlayMusicCustom.class : ServicePlayMusicOld.class;
    }

    /**
     * Set when the fallback Banner fails and HostsChecker reports blocked hosts; afterwards plays
     * show a dialog, downloads go through runDelayedAction, and the refresh loop stops loading
     * AdMob banners.
     */
    private boolean adBlockDetected = false;

    /**
     * Null except while the fallback Banner is in the container; it counts as a live ad for the
     * refresh loop.
     */
    private Banner banner;

    /**
     * Listener for the AdMob banner: a loaded ad is attached to the container only when it
     * arrives, and a failed one is torn down and replaced by the fallback Banner.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            // The view is added only in onAdLoaded, so on failure it may have no parent yet; both
            // checks are needed.
            if (adView != null && adView.getParent() != null) {
                adContainer.removeView(adView);
            }
            if (adView != null) {
                adView.destroy();
                // Nulling adView matters: with banner now set, the refresh loop sees a live ad and
                // does not start another AdMob load.
                adView = null;
            }

            banner = new Banner(MusicMainActivity.this);
            banner.setBannerListener(bannerListener);
            adContainer.addView(banner);
            super.onAdFailedToLoad(i);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {

            // loadAdMobBanner builds the view without attaching it; attaching here keeps an empty
            // view out of the container, and the parent check stops a second add if the ad
            // reloads.
            if (adView != null && adView.getParent() == null) {
                adContainer.addView(adView);
            }

            super.onAdLoaded();
        }
    };
    /**
     * Listener for the fallback Banner; its failure is the point where ad blocking is checked.
     */
    private BannerListener bannerListener = new BannerListener() {
        @Override
        public void onReceiveAd(View view) {

        }

        @Override
        public void onFailedToReceiveAd(View view) {

            // Removing and nulling the banner lets the next refresh tick try AdMob again when no
            // blocking is detected.
            if (banner != null && banner.getParent() != null) {
                adContainer.removeView(banner);
            }
            if (banner != null) {
                banner = null;
            }
            // Only when hosts are blocked does the container get the notice layout and
            // adBlockDetected become true; otherwise the container is left empty until the next
            // tick.
            if (HostsChecker.isHostsBlocked(MusicMainActivity.this)) {
                adBlockDetected = true;
                // Inflates straight into adContainer, so the notice takes the ad's place and keeps
                // the container's height, which runDelayedAction checks.
                View adBlock = getLayoutInflater().inflate(R.layout.no_ads, adContainer);
                TextView adBlockText = (TextView) adBlock.findViewById(R.id.editText);
                if (adBlockText != null) {
                    adBlockText.setText(StringLoader.getDecodedString(MusicMainActivity.this, R.string.adblock_text));
                }

                // The button opens a plain dialog explaining the notice; it has no other effect.
                AppCompatButton button = (AppCompatButton) adBlock.findViewById(R.id.button_001);
                button.setText(StringLoader.getDecodedString(MusicMainActivity.this, R.string.why_text));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(MusicMainActivity.this)
                                .setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.why_string_name))
                                .setMessage(StringLoader.getDecodedString(MusicMainActivity.this, R.string.admob))
                                .setPositiveButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_047), null)
                                .show();
                    }
                });
            }


        }

        @Override
        public void onClick(View view) {

        }
    };

    private boolean endReached;

    private String currentQuery;

    private int activeDownloads = 0;
    /**
     * The three update fields are filled in by showUpdateDialog and read later by the update-fail
     * dialog in onTrackResolvedWithUrl, so that dialog offers the same download or store target.
     */
    private String updateApkUrl = StringLoader.getEmptyValue();
    private boolean updateUseDirectDownload = false;
    private String updateMarketId = StringLoader.getEmptyValue();

    /**
     * Handles the storage permission request made in getWritableDirectory; 133 is the request code
     * used there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 133:
                // An empty result array means the request was interrupted, so it counts as denied.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this)
                            .setTitle(StringLoader.getDecodedString(this, R.string.no__disk_permission_title))
                            .setMessage(StringLoader.getDecodedString(this, R.string.no__disk_permission_text))
                            .setPositiveButton(StringLoader.getDecodedString(this, R.string.string_resource_017), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Calling getWritableDirectory again re-issues the permission
                                    // request, so the user is asked until they grant it.
                                    getWritableDirectory();
                                }
                            })
                            .show();
                } else {
                    // On API 23 and up the settings import waits for the grant here, since it
                    // needs storage; below 23 onCreate runs it directly.
                    if (!preferences.getBoolean(StringLoader.getDecodedString(this, R.string.settings_key_imported), false)) {
                        runSettingsImport();
                    }
                }
                break;
        }
    }

    /**
     * Tries three folders in order and returns the first that exists or can be created, is
     * writable, and has more than 2 MiB (1024 * 1024 * 2 bytes) free; returns null when all three
     * fail. Example: with 1 MiB free on the shared storage every check fails and the caller gets
     * null.
     */
    public static File getDownloadDirectory(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + StringLoader.getDecodedString(context, R.string.download_folder));
        if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite() && dir.getFreeSpace() > 1024 * 1024 * 2) {
            return dir;
        }

        // Second choice is the shared public music folder.
        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite() && dir.getFreeSpace() > 1024 * 1024 * 2) {
            return dir;
        }

        // Last choice is the same folder getStorageDir uses for settings and the update file.
        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + StringLoader.getDecodedString(context, R.string.settings_folder));
        if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite() && dir.getFreeSpace() > 1024 * 1024 * 2) {
            return dir;
        }

        return null;
    }

    /**
     * The folder for the settings file and the update APK, made when missing; null when it can't be
     * written.
     */
    public static File getStorageDir(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + StringLoader.getDecodedString(context, R.string.settings_folder));
        if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
            return dir;
        }
        return null;
    }

    /**
     * Absolute path of getStorageDir, or null when that folder is not writable.
     */
    public static String getStoragePath(Context context) {
        File dir = getStorageDir(context);
        return dir != null ? dir.getAbsolutePath() : null;
    }

    /**
     * Returns the download folder, or null while storage permission is missing on API 23 and up;
     * in that case it starts the permission request and the answer arrives in
     * onRequestPermissionsResult, so callers simply do nothing this time.
     */
    public File getWritableDirectory() {
        File downloadFolder = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            downloadFolder = getDownloadDirectory(this);
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        133);
            } else {
                downloadFolder = getDownloadDirectory(this);
            }
        }

        return downloadFolder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before anything else, since the hand-off check below reads a stored package id.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);



        ACRA.getErrorReporter().setEnabled(true);

        referrerPackage = StringLoader.getEmptyValue();
        try {
            // The launch intent may carry the chain of packages that started this app; trimming
            // keeps the later contains checks from failing on whitespace.
            if (getIntent() != null && getIntent().hasExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_from_name))) {
                referrerPackage = getIntent().getStringExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_from_name)).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If a package id is stored and it is neither this package, nor already in the launch
            // chain, nor missing from the device, the user is sent to that app and this activity
            // finishes; finish does not stop onCreate, so the rest of setup still runs.
            String installedAppId = preferences.getString(StringLoader.getDecodedString(MusicMainActivity.this, R.string.prefs_packages_string_name), StringLoader.getEmptyValue()).trim().toLowerCase(Locale.ENGLISH);
            String currentAppId = getPackageName().trim().toLowerCase(Locale.ENGLISH);
            // Comparisons use contains on lowercased ids, so a stored id that is part of this
            // package name also counts as a match and blocks the hand-off.
            if (installedAppId.length() > 0
                    && !currentAppId.contains(installedAppId)
                    && !referrerPackage.contains(installedAppId)
                    && isPackageInstalled(installedAppId)) {
                try {
                    launchOtherApp(installedAppId);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_main_myt_music);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_lay);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout_lay);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_lay);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_lay_out);
        coordinatorLayout = (SafeCoordinatorMusicLayout) findViewById(R.id.coordinator);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);


        playerLayout = (LinearLayout) findViewById(R.id.player_lay);
        // The stop button asks the bound player to stop; nothing happens if the service is not
        // bound yet.
        if (playerLayout != null) {
            AppCompatButton buttonStop = (AppCompatButton) playerLayout.findViewById(R.id.buttonStop);
            buttonStop.setText(StringLoader.getDecodedString(this, R.string.stop_text));
            buttonStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playerService != null) {
                        playerService.stop();
                    }
                }
            });
        }


        // The interstitial is loaded up front so it is ready for the exit dialog; the listener
        // below reloads it after each close.
        interstitialAd = new InterstitialAd(MusicMainActivity.this);
        interstitialAd.setAdUnitId(AppConfig.admobInterstitialId);
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });


        playerSeekBar = (SeekBar) playerLayout.findViewById(R.id.seekBar_pl);
        playerTitle = (TextView) playerLayout.findViewById(R.id.title_player_control);
        adContainer = (LinearLayout) findViewById(R.id.advertisement_layout);

        setSupportActionBar(toolbar);
        leftDrawer = (NavigationDrawerMusicFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        rightDrawer = (NavigationDrawerMusicFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer_right);

        // The last argument block selects the drawer role: 0 for the left drawer, which lists
        // audio downloads, and 1 for the right one, which lists video downloads, matching the
        // track_type values used by onFinished.
        leftDrawer.setupDrawer(R.id.fragment_drawer, drawerLayout, toolbar, 0, adFree);
        rightDrawer.setupDrawer(R.id.fragment_drawer_right, drawerLayout, toolbar, 1, adFree);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_lay);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager manager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(
                new ListDividerDecoration(getApplicationContext())
        );

        // The scroll listener runs only on scroll state changes: it clears focus when a drag
        // starts, pauses thumbnail loading while flinging, and closes the search field and
        // keyboard while dragging.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // 1 is the dragging state, the same as SCROLL_STATE_DRAGGING below.
                if (1 == scrollState) {
                    View focusedView = getCurrentFocus();
                    if (focusedView != null) {
                        focusedView.clearFocus();
                    }
                }

                // The visible, total and first positions feed the near-end test in the next
                // branch, which is true when the user is within 5 rows of the last item and more
                // pages exist.
                int visibleItemCount = manager.getChildCount();
                int totalItemCount = manager.getItemCount();
                int firstVisibleItem = manager.findFirstVisibleItemPosition();

                Picasso picasso;
                if ((loading || endReached) || !(visibleItemCount + firstVisibleItem >= totalItemCount - 5 && hasMorePages)) {
                    picasso = PicassoHolder.getInstance(MusicMainActivity.this);
                } else {

                    picasso = PicassoHolder.getInstance(MusicMainActivity.this);
                }
                // thumbnails load only while the list is not flinging
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE || scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    picasso.resumeTag(StringLoader.getDecodedString(MusicMainActivity.this, R.string.picasso_thumb_tag));
                } else {
                    picasso.pauseTag(StringLoader.getDecodedString(MusicMainActivity.this, R.string.picasso_thumb_tag));
                }

                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                    if (searchView != null && !searchView.isIconified()) {
                        searchView.onActionViewCollapsed();
                    }
                }

                super.onScrollStateChanged(view, scrollState);
            }
        });

        // The adapter starts empty; the first search started after the config fetch fills it.
        musicAdapter = new TrackCardAdapter(new ArrayList<Track>(), this, this, adFree);
        recyclerView.setAdapter(musicAdapter);

        // Both this and the earlier lookup give the same view; the listener and accent colour are
        // set on this reference.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.myAccentColor);

        tabLayout.addTab(tabLayout.newTab().setText(StringLoader.getDecodedString(this, R.string.popular_today_text)));
        selectedTab = tabLayout.getTabAt(0);

        // Lets the user seek only inside the part reported as buffered by onProgress: a drag past
        // the secondary progress is pulled back to it and the seek uses that value. Example:
        // buffered 40, drag to 70, the bar jumps to 40 and the player gets 40; drag to 25 and the
        // player gets 25.
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (progress > seekBar.getSecondaryProgress()) {
                        // The setProgress here reports fromUser as false, so it does not recurse
                        // into this branch.
                        seekBar.setProgress(seekBar.getSecondaryProgress());
                        if (playerService != null) {
                            playerService.handleCommand(seekBar.getSecondaryProgress());
                        }
                    } else {
                        if (playerService != null) {
                            playerService.handleCommand(playerSeekBar.getProgress());
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Tapping the already selected tab scrolls the list to the top and resets the app bar.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                recyclerView.smoothScrollToPosition(0);
                collapseAppBar();
            }
        });


        // A tap anywhere on the toolbar opens the search field.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchView != null) {
                    searchView.setIconified(false);
                }
            }
        });

        // With change animations off, the frequent per-row state and progress updates redraw in
        // place instead of cross-fading.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        if (!adFree) {
            // The config fetch is the real start of the session: its answer comes back in
            // onPackageReceived, which either hands off, offers an update, or calls
            // onConfigComplete for the first search.
            executeAsyncTask(new ConfigFetcher(this, this));

            checkStorageSpace();

            // Below API 23 there is no runtime permission step, so the one-time import runs here;
            // above it, the import runs from onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !preferences.getBoolean(StringLoader.getDecodedString(this, R.string.settings_key_imported), false)) {
                runSettingsImport();
            }

            // The launch counter drives showShareDialog, which only appears on every eighth
            // launch.
            preferences.edit().putInt(StringLoader.getDecodedString(this, R.string.launch_count_string), preferences.getInt(StringLoader.getDecodedString(this, R.string.launch_count_string), 0) + 1).apply();
        }

        exitNativeAd = new NativeAd(this, AppConfig.facebookNativeId);
        exitDialogBuilder = new AlertDialog.Builder(this);

        exitDialogView = getLayoutInflater().inflate(R.layout.exit_dialog_musi, null);

        exitDialogBuilder.setView(exitDialogView);

        // The buttons are swapped on purpose relative to their labels: the positive button reads
        // NO and only cancels, while the negative button reads YES and closes the activity.
        exitDialogBuilder.setPositiveButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        exitDialogBuilder.setNegativeButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The interstitial is shown if it finished loading, and the activity finishes in
                // both cases.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    MusicMainActivity.this.finish();
                } else {
                    MusicMainActivity.this.finish();
                }
            }
        });
        exitDialog = exitDialogBuilder.create();

        // Only a successful load changes the dialog: the rendered ad is added to the native_ad_fb
        // slot of the exit view.
        exitNativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                View adView = NativeAdView.render(MusicMainActivity.this, exitNativeAd, NativeAdView.Type.HEIGHT_120);
                ((LinearLayout) exitDialogView.findViewById(R.id.native_ad_fb)).addView(adView);

            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
    }

    /**
     * Adds a line to the next crash report, keyed by the current time in milliseconds, so two
     * calls in the same millisecond share a key.
     */
    public static void logCustomData(String logString) {
        try {
            ACRA.getErrorReporter().putCustomData(String.valueOf(System.currentTimeMillis()), logString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a report for a caught throwable without crashing; any failure of the reporter itself
     * is only printed.
     */
    public static void reportSilentException(Throwable t) {
        try {
            ACRA.getErrorReporter().handleSilentException(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Warns with a snackbar when the download folder has less than 300 MiB (314572800 bytes) free;
     * the text shows the free space in short form such as 120 MB. Runs at startup and after each
     * finished download; a null folder (no permission or no usable storage) shows nothing.
     */
    private void checkStorageSpace() {
        File dir = getWritableDirectory();
        if (dir != null) {
            long availableSize = dir.getFreeSpace();
            if (dir.getFreeSpace() < 314572800L) {
                String text = String.format(StringLoader.getDecodedString(MusicMainActivity.this, R.string.low_space_x),
                        Formatter.formatShortFileSize(MusicMainActivity.this, availableSize)
                );
                Snackbar.make(swipeRefreshLayout, text, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the AdMob view, stops the ad refresh loop and unbinds the player, so no
        // callback touches this activity after it is gone.
        if (adView != null) {
            adView.destroy();
        }
        adRefreshHandler.removeCallbacksAndMessages(null);

        unbindPlayerService();

        super.onDestroy();

    }

    @Override
    protected void onResume() {
        // The flag is set before resuming the ad so that any work started by the ad already sees
        // the activity as resumed.
        resumed = true;

        if (adView != null) {
            adView.resume();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;

        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * Resets the app bar through its behavior: the offset goes to 0 and a 1-pixel nested
     * pre-scroll is passed to the behavior so it applies the change; if the bar has no behavior
     * nothing happens.
     */
    public void collapseAppBar() {
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
        if (behavior != null) {
            behavior.setTopAndBottomOffset(0);
            behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, 1, new int[2]);
        }
    }

    /**
     * Search intents arrive here while the activity is running; storing the intent keeps getIntent
     * current.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SampleMusicRecentSuggestionsProvider.authority, 1);
            // Queries that start with the predefined popular prefix are run but not stored in the
            // recent suggestions; other queries are stored lowercased and trimmed, so Rock  and
            // rock share one entry.
            if (!query.startsWith(StringLoader.getDecodedString(MusicMainActivity.this, R.string.str_search_predefined_popular_prefix))){
                suggestions.saveRecentQuery(query.toLowerCase(Locale.getDefault()).trim(), null);
            }
            searchTracks(query);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(appBarLayout.getWindowToken(), 0);
    }

    /**
     * Every search, refresh and popular-list request goes through here; the task reports through
     * onStart, onResults and onError.
     */
    public void searchTracks(String query) {
        executeAsyncTask(new YoutubeSearchTask(query, null, true, this, this));
    }

    /**
     * Back closes the first open layer in order: left drawer, right drawer, expanded search field;
     * only when none is open does it show the exit dialog.
     */
    @Override
    public void onBackPressed() {
        if (leftDrawer.isDrawerOpen()) {
            leftDrawer.closeDrawer();
            return;
        }

        if (rightDrawer.isDrawerOpen()) {
            rightDrawer.closeDrawer();
            return;
        }

        if (searchView != null && !searchView.isIconified()) {
            searchView.onActionViewCollapsed();
            return;
        }

        // The native ad load is started here so a slot can fill while the exit dialog is open.
        if (!exitNativeAd.isAdLoaded()) {
            exitNativeAd.loadAd();
        }


        exitDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_musi, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Item 0 must be the search item, since its action view is cast to SearchView.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.getItem(0));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryRefinementEnabled(true);
        searchView.setQueryHint(StringLoader.getDecodedString(MusicMainActivity.this, R.string.search_hint));

        // Titles are set by position; if the menu has fewer items the exception is printed and the
        // remaining items keep their titles from the menu resource.
        try {
            menu.getItem(1).setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_049));
            menu.getItem(2).setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_052));
            menu.getItem(3).setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.popular_today_text));
            menu.getItem(4).setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.clear_search_history));
            menu.getItem(5).setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.settings_title));
            menu.getItem(6).setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_056));
            menu.getItem(7).setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_060));
            menu.getItem(8).setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.follow_facebook_text));
            menu.getItem(9).setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.follow_twitter_text));
            menu.getItem(10).setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.feedback_menu_text));
            menu.getItem(7).setVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SampleMusicRecentSuggestionsProvider.authority, 1);
                suggestions.clearHistory();
                Toast.makeText(MusicMainActivity.this, StringLoader.getDecodedString(MusicMainActivity.this, R.string.clear_search_history_done), Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_music:
                leftDrawer.openDrawer();
                break;
            case R.id.action_video:
                rightDrawer.openDrawer();
                break;
            case R.id.action_popular:
                // An empty query runs the popular list; onStart shows the popular title on the tab
                // for it.
                searchTracks(StringLoader.getEmptyValue());
                break;
            case R.id.action_settings:
                MusicSettingsDialogFragment dialog = new MusicSettingsDialogFragment();
                dialog.show(getSupportFragmentManager(), "fragment_settings");
                break;
        }

        // Every case falls through to the superclass, so the return value is the superclass's for
        // all items.
        return super.onOptionsItemSelected(item);
    }

    private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();
    }

    /**
     * Shares a text made of a fixed message and this app's package name through the system
     * chooser.
     */
    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(StringLoader.getDecodedString(MusicMainActivity.this, R.string.text_plain_string));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_010));
        shareIntent.putExtra(Intent.EXTRA_TEXT, StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_012) + getPackageName());
        startActivity(Intent.createChooser(shareIntent, StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_056)));
    }

    /**
     * Shows on every eighth launch count: 8, 16, 24 and so on pass the modulo test, while 17
     * returns early. It also returns early when the activity is finishing or the user chose to
     * skip it.
     */
    private void showShareDialog() {
        if (isFinishing() || preferences.getBoolean(StringLoader.getDecodedString(MusicMainActivity.this, R.string.skip_share_string), false) || (preferences.getInt(StringLoader.getDecodedString(MusicMainActivity.this, R.string.launch_count_string), 0) % 8 != 0)) {
            return;
        }

        AlertDialog.Builder showDialog = new AlertDialog.Builder(this);
        View customDialogView = LayoutInflater.from(this).inflate(R.layout.checkbox_musi, null);
        final CheckBox checkboxDisableShares = (CheckBox) customDialogView.findViewById(R.id.layout_resource_012);
        checkboxDisableShares.setText(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_021));
        checkboxDisableShares.setChecked(false);

        showDialog
                .setView(customDialogView)
                .setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_074))
                .setMessage(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_075))
                .setPositiveButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_020), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shareApp();
                    }
                })
                .setNegativeButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_019), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the negative button stores the checkbox; the positive button shares
                        // without saving it, so a ticked box is ignored when the user shares.
                        preferences.edit().putBoolean(StringLoader.getDecodedString(MusicMainActivity.this, R.string.skip_share_string), checkboxDisableShares.isChecked()).apply();
                    }
                }).show();
    }

    /**
     * First pages replace the list and end the pull-to-refresh spinner; later pages are appended.
     * A null token marks the end of the results.
     */
    @Override
    public void onResults(ArrayList<Track> results, String nextPageToken, boolean firstLoad, int totalResults) {
        if (firstLoad) {
            musicAdapter.setTracks(results);
        } else {
            musicAdapter.addTracks(results);
        }

        if (firstLoad) {
            swipeRefreshLayout.setRefreshing(false);
        }

        this.nextPageToken = nextPageToken;
        this.loading = false;
        this.endReached = (nextPageToken == null);
        // Pull-to-refresh is turned off after results arrive and turned back on by onStart or
        // onError.
        swipeRefreshLayout.setEnabled(false);

        // Extra details for the listed tracks are fetched only when the search reported at least
        // one result.
        if (totalResults > 0) {
            executeAsyncTask(new VideoDetailsTask(musicAdapter, this));
        }
    }

    /**
     * Error codes 400 and above start the same search again; for every code the spinner stops and
     * pull-to-refresh is enabled so the user can retry by hand.
     */
    @Override
    public void onError(int code, String query) {
        if (code >= 400) {
            hasMorePages = true;
            searchTracks(query);
        }

        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Called when a search begins; firstTime marks a new query rather than a next page, and only
     * then is the list cleared, the search field closed and the spinner shown.
     */
    @Override
    public void onStart(String currentQuery, boolean firstTime) {
        if (searchView != null && firstTime) {
            searchView.onActionViewCollapsed();
        }

        if (selectedTab != null) {
            selectedTab.setText(currentQuery.isEmpty() ? StringLoader.getDecodedString(MusicMainActivity.this, R.string.popular_today_text) : currentQuery);
        }

        if (musicAdapter != null && firstTime) {
            musicAdapter.clearTracks();
        }

        this.currentQuery = currentQuery;
        this.loading = true;
        swipeRefreshLayout.setEnabled(true);
        if (firstTime) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Re-runs the current query, or the popular list when no query has run yet.
     */
    @Override
    public void onRefresh() {
        searchTracks(currentQuery != null ? currentQuery : StringLoader.getEmptyValue());
    }

    /**
     * A resolved track marks its row: right selects the play path (play state 1), otherwise the
     * download state becomes 7 with audioState as the type.
     */
    @Override
    public void onTrackResolved(Track track, boolean right, int audioState) {
        if (right) {
            musicAdapter.setPlayStateById(track.id, 1);
        } else {
            musicAdapter.setDownloadStateById(track.id, 7, audioState);
        }
    }

    /**
     * Entry point once a source lookup has found a playable name: the name is kept on the track so
     * onPlayClick can later start the player without another lookup.
     */
    @Override
    public void onTrackResolvedWithName(Track track, boolean right, String name, int track_type, int sourceType) {
        track.unusedNullText = name;

        if (right) {
            // A track still in audio state 6 has its label cleared and its download state reset to
            // 0 before playback starts.
            if (track.audioState == 6) {
                musicAdapter.setLabelById(track.id, null);
                musicAdapter.setDownloadStateById(track.id, 0, track_type);
            }
            // The player service receives the track and a result receiver that sends its progress
            // back to this activity's player callbacks.
            Intent intent = new Intent(this, getPlayerServiceClass());
            intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_track), track);
            intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_receiver), new DownloadResultReceiver(new Handler(), this, this));
            startService(intent);
        } else {
            // The download path sets state 5 and passes the URL, type and source id to the
            // download service, which reports back through onFinished, onQueued, onRetry and the
            // other receiver callbacks.
            musicAdapter.setDownloadStateById(track.id, 5, track_type);

            Intent intent = new Intent(this, ServiceMusicDownloadCustom.class);
            intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_url), name);
            intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_track), track);
            intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_receiver), new DownloadResultReceiver(new Handler(), this, this));
            intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_download_type), track_type);
            intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_engine_id), sourceType);
            startService(intent);

            // The notification starts with an indeterminate progress bar and an empty content
            // intent, so tapping it opens nothing.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle(track.title)
                    .setContentText(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_031))
                    .setProgress(100, 0, true);

            // Audio and video notifications use separate id ranges so both can be shown for one
            // track: for track 7, audio uses id 7 and video uses 1007.
            int notificationId = (track_type == 0) ? 0 : 1000;
            mNotificationManager.notify(notificationId + track.id, mBuilder.build());
        }

        activeDownloads++;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeAsyncTask(AsyncTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }
    }

    /**
     * Called when a source lookup fails. The connectionFailed flag carries the same value that was
     * passed as trymp3 when the source was created, and it decides whether the failure is shown on
     * the play state (with a toast) or on the download state (with a row label).
     */
    @Override
    public void onTrackResolvedWithUrl(final Track track, boolean connectionFailed, int index, String url, final int type) {
        // After the user has postponed an update, failures are not retried with another source;
        // the update-fail dialog offers the stored download or store target instead.
        if (updateWarningShown) {
            if (resumed) {
                new AlertDialog.Builder(this)
                        .setMessage(StringLoader.getDecodedString(this, R.string.string_resource_update_fail_text))
                        .setTitle(StringLoader.getDecodedString(this, R.string.string_resource_update_fail_title))
                        .setPositiveButton(StringLoader.getDecodedString(this, R.string.update_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (updateUseDirectDownload) {
                                        downloadUpdate(updateApkUrl);
                                    } else {
                                        openMarket(updateMarketId);
                                        finish();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(StringLoader.getDecodedString(this, R.string.string_resource_update_fail_negative), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
            if (connectionFailed) {
                musicAdapter.setPlayStateById(track.id, 0);
                Toast.makeText(MusicMainActivity.this, getErrorMessage(url), Toast.LENGTH_LONG).show();
            } else {
                musicAdapter.setDownloadStateById(track.id, -1, type);
                musicAdapter.setLabelById(track.id, getErrorMessage(url));
            }
        } else {
            // Video failures (type 1) are final: the row is marked failed and no other source is
            // tried.
            if (type == 1) {
                musicAdapter.setDownloadStateById(track.id, -1, type);
                musicAdapter.setLabelById(track.id, getErrorMessage(url));
                return;
            }
            // With a network, the failed source's index is recorded on the track so createEngine
            // skips it, and the next unused default source is started with a snackbar naming it.
            if (isNetworkAvailable()) {
                track.addTag(index);
                SourceTask engine = createEngine(track, connectionFailed);
                if (engine != null) {
                    Snackbar.make(swipeRefreshLayout, String.format(StringLoader.getDecodedString(MusicMainActivity.this, R.string.may_slow), engine.getLabel()), Snackbar.LENGTH_LONG).show();
                    executeAsyncTask(engine);
                } else {
                    if (connectionFailed) {
                        musicAdapter.setPlayStateById(track.id, 0);
                        Toast.makeText(MusicMainActivity.this, getErrorMessage(url), Toast.LENGTH_LONG).show();
                    } else {
                        musicAdapter.setDownloadStateById(track.id, -1, type);
                        musicAdapter.setLabelById(track.id, getErrorMessage(url));
                    }
                }
            } else if (connectionFailed) {
                musicAdapter.setPlayStateById(track.id, 0);
                Toast.makeText(MusicMainActivity.this, StringLoader.getDecodedString(MusicMainActivity.this, R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            } else {
                musicAdapter.setDownloadStateById(track.id, -1, type);
                musicAdapter.setLabelById(track.id, StringLoader.getDecodedString(MusicMainActivity.this, R.string.no_internet_connection));
            }
        }
    }

    /**
     * Plain membership test, used to check whether a source id is among the default sources.
     */
    public boolean containsInt(int[] array, int i) {
        return org.apache.commons.lang3.ArrayUtils.contains(array, i);
    }

    /**
     * Picks the first source id from SourceTask.levels that this track has not tried yet and that
     * is also in SourceTask.defaultLevels, records it as tried, and builds that source. Returns
     * null once every default id is on the track; callers then clear the tags to start over or
     * report failure.
     */
    private SourceTask createEngine(Track track, boolean trymp3) {
        for (int tag : SourceTask.levels) {
            if (!track.tags.contains(tag) && containsInt(SourceTask.defaultLevels, tag)) {
                track.addTag(tag);
                return createEngineById(tag, track, trymp3);
            }
        }
        return null;
    }

    /**
     * Maps source ids to tasks: 2 and 3 both build AlphaSource, 10 builds GigaSource, any other id
     * gives null.
     */
    private SourceTask createEngineById(int engineId, Track track, boolean trymp3) {
        if (engineId == 2) {
            return new AlphaSource(track, this, trymp3, this);
        }
        if (engineId == 10) {
            return new GigaSource(track, this, trymp3, this);
        }
        if (engineId == 3) {
            return new AlphaSource(track, this, trymp3, this);
        }
        return null;
    }

    /**
     * Turns the codes 0 to 4 into message text, with 0 and 3 sharing one message; any other string
     * is returned unchanged, so a ready-made message passes through.
     */
    private String getErrorMessage(String s) {
        switch (s) {
            case "3":
            case "0":
                s = StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_034);
                break;
            case "1":
                s = StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_033);
                break;
            case "2":
                s = StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_035);
                break;
            case "4":
                s = StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_067);
                break;
        }
        return s;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void showNoAdsDialog() {
        new AlertDialog.Builder(this)
                .setMessage(StringLoader.getDecodedString(MusicMainActivity.this, R.string.no_ads_play))
                .setPositiveButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.text_dismiss_dialog), null)
                .show();
    }

    /**
     * With ad blocking detected, play only shows a notice. Otherwise the player service is bound
     * first so later stop calls have a target.
     */
    @Override
    public void onPlayClick(Track track) {
        if (adBlockDetected) {
            showNoAdsDialog();
        } else {
            try {
                bindPlayerService();
                // Only play states 0 and 2 act: 0 marks the row as 1 and starts playback, 2 stops
                // it; a row already in state 1 ignores the tap.
                if (track.playState == 0) {
                    musicAdapter.setPlayStateById(track.id, 1);
                    // A track that already went through onTrackResolvedWithName carries its
                    // resolved name and goes straight to the player; others start the source
                    // chain.
                    if (track.unusedNullText != null) {
                        Intent intent = new Intent(this, getPlayerServiceClass());
                        intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_track), track);
                        intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_receiver), new DownloadResultReceiver(new Handler(), this, this));
                        startService(intent);
                    } else {
                        SourceTask engine = createEngine(track, true);
                        if (engine != null) {
                            executeAsyncTask(engine);
                        } else {
                            // When every source was already tried, the tags are cleared and the
                            // chain starts once more from the first source.
                            track.clearTags();
                            engine = createEngine(track, true);
                            if (engine != null) {
                                executeAsyncTask(engine);
                            }
                        }
                    }
                } else if (track.playState == 2) {
                    musicAdapter.setPlayStateById(track.id, 0);
                    // This call does not check playerService for null; the try block catches and
                    // prints the resulting exception.
                    playerService.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed; the flag is set right away,
     * before onServiceConnected runs.
     */
    void bindPlayerService() {
        if (!serviceBound) {
            Intent intent = new Intent(this, getPlayerServiceClass());
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    void unbindPlayerService() {
        if (serviceBound) {
            // Unbind from the service
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Does nothing while the download folder is unavailable, including while the storage
     * permission request is pending. Otherwise a tap either starts a download, cancels one in
     * progress, or opens the finished file.
     */
    @Override
    public void onAudioDownloadClick(final Track track) {
        File dir = getWritableDirectory();
        if (dir != null) {
            // A track counts as downloaded when it is cached, or when it reached state 3 and its
            // file still exists.
            boolean isDownloaded = track.isAudioCached() || (track.audioState == 3 && track.audioFile != null && track.audioFile.exists());
            // Downloads may start only when the track is not cached and its audio state is not 3
            // through 7; any of those states, and a state-3 track whose file is gone, take the
            // stop branch instead.
            boolean availableToDownload = !track.isAudioCached() && (track.audioState != 3) && (track.audioState != 4) &&
                    (track.audioState != 5) && (track.audioState != 6) && (track.audioState != 7);

            if (!isDownloaded) {
                if (availableToDownload) {
                    if (adBlockDetected) {
                        runDelayedAction(track, true);
                    } else {
                        startEngineDownload(track);
                    }
                } else {
                    // Sends a stop request for the track's video id with type 0 to the download
                    // service, which reports back through the receiver.
                    Intent intent = new Intent(this, ServiceMusicDownloadCustom.class);
                    intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_stop), track.videoId);
                    intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_id), track.id);
                    intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_receiver), new DownloadResultReceiver(new Handler(), this, this));
                    intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_type), 0);
                    startService(intent);
                }
            } else {
                // Cached files are found through the database by video id and type 0; files
                // finished in this session are opened through track.audioFile.
                final DbHelper db = DbHelper.getInstance(this);
                try {
                    final Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                    if (track.isAudioCached()) {
                        String localPath = db.findPath(track.videoId, 0);
                        final File file = new File(localPath);
                        // A database entry whose file is gone is removed from the database, the
                        // row and the left drawer, and the user is offered a new download.
                        if (!file.exists()) {
                            try {
                                if (track.isAudioCached()) {
                                    db.deleteRecord(track.videoId, 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            musicAdapter.setDownloadStateById(track.id, 0, 0);
                            track.audioCached = false;
                            leftDrawer.getAdapter().removeItem(track.videoId);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MusicMainActivity.this)
                                    .setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_036))
                                    .setMessage(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_007))
                                    .setCancelable(false)
                                    .setPositiveButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_020), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            track.audioCached = false;
                                            startEngineDownload(track);
                                        }
                                    })
                                    .setNegativeButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_019), null);

                            builder.create().show();
                            return;
                        } else {
                            // The file is passed to other apps as a URI with a read grant, with
                            // audio as the type.
                            videoIntent.setDataAndType(FileUris.getUriForPath(MusicMainActivity.this, localPath), StringLoader.getDecodedString(MusicMainActivity.this, R.string.audio_mpeg));
                            FileUris.addReadFlag(videoIntent);
                        }
                    } else {
                        videoIntent.setDataAndType(FileUris.getUriForFile(this, track.audioFile.getAbsoluteFile()), StringLoader.getDecodedString(MusicMainActivity.this, R.string.audio_mpeg));
                        FileUris.addReadFlag(videoIntent);
                    }
                    startActivity(videoIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Under ad blocking, an ad container shorter than 10 pixels ends the activity with a notice.
     * Otherwise a 101-step progress dialog runs for about ten seconds (100 ms per step) on a
     * worker thread before the download or media task starts.
     */
    private void runDelayedAction(final Track track, final boolean isDelayAudioAction) {

        if (adBlockDetected && adContainer.getHeight() < 10) {
            Toast.makeText(MusicMainActivity.this, R.string.oc_detected, Toast.LENGTH_LONG).show();
            finish();
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(MusicMainActivity.this);
            progressDialog.setMessage(StringLoader.getDecodedString(MusicMainActivity.this, R.string.adblock_wait));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, StringLoader.getDecodedString(MusicMainActivity.this, R.string.cancel_string), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                }
            });
            progressDialog.show();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // If the activity pauses, the thread marks itself interrupted, the remaining
                    // steps are skipped, and the action below is never run.
                    for (int i = 0; i <= 100; i++) {
                        if (!resumed) {
                            Thread.currentThread().interrupt();
                        }
                        if (!Thread.currentThread().isInterrupted()) {
                            progressDialog.setProgress(i);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (!Thread.currentThread().isInterrupted()) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Cancel only dismisses the dialog, so this check is what stops
                                // the action from running after the user cancelled.
                                if (progressDialog.isShowing()) {
                                    if (isDelayAudioAction) {
                                        startEngineDownload(track);
                                    } else {
                                        startMediaTask(track);
                                    }
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Starts the audio download through the source chain with trymp3 false, so failures are
     * reported on the download state; when all sources were tried it clears the tags and starts
     * over once.
     */
    private void startEngineDownload(Track track) {
        SourceTask engine = createEngine(track, false);
        if (engine != null) {
            executeAsyncTask(engine);
        } else {
            track.clearTags();
            engine = createEngine(track, false);
            if (engine != null) {
                executeAsyncTask(engine);
            }
        }
    }

    /**
     * Video downloads do not use the source chain; each click starts an EdgeSource task.
     */
    private void startMediaTask(Track track) {
        EdgeSource mediaTask = new EdgeSource(track, this, false, this);
        executeAsyncTask(mediaTask);
    }

    /**
     * Same flow as onAudioDownloadClick for video: type 1 is used for the stop request and the
     * database lookups, the right drawer is updated, and new downloads go through startMediaTask.
     */
    @Override
    public void onVideoDownloadClick(final Track track) {
        File dir = getWritableDirectory();
        if (dir != null) {
            // Downloaded means cached, or in state 3 with a video file that still exists; states 3
            // through 7 without a usable file send a stop request.
            boolean videoDownloaded = track.isVideoCached() || (track.videoState == 3 && track.videoFile != null && track.videoFile.exists());
            boolean availableToDownload = !track.isVideoCached() && (track.videoState != 3) && (track.videoState != 4) &&
                    (track.videoState != 5) && (track.videoState != 6) && (track.videoState != 7);

            if (!videoDownloaded) {
                if (availableToDownload) {
                    if (adBlockDetected) {
                        runDelayedAction(track, false);
                    } else {
                        startMediaTask(track);
                    }
                } else {
                    Intent intent = new Intent(this, ServiceMusicDownloadCustom.class);
                    intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_stop), track.videoId);
                    intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_id), track.id);
                    intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_receiver), new DownloadResultReceiver(new Handler(), this, this));
                    intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_type), 1);
                    startService(intent);
                }
            } else {
                final DbHelper db = DbHelper.getInstance(this);
                try {
                    final Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                    if (track.isVideoCached()) {
                        String localPath = db.findPath(track.videoId, 1);
                        final File file = new File(localPath);
                        if (!file.exists()) {
                            try {
                                if (track.isVideoCached()) {
                                    db.deleteRecord(track.videoId, 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            musicAdapter.setDownloadStateById(track.id, 0, 1);
                            track.videoCached = false;
                            rightDrawer.getAdapter().removeItem(track.videoId);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MusicMainActivity.this)
                                    .setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_036))
                                    .setMessage(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_007))
                                    .setCancelable(false)
                                    .setPositiveButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_020), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            track.videoCached = false;
                                            startMediaTask(track);
                                        }
                                    })
                                    .setNegativeButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_019), null);

                            builder.create().show();
                            return;
                        } else {
                            videoIntent.setDataAndType(FileUris.getUriForPath(MusicMainActivity.this, localPath), StringLoader.getDecodedString(MusicMainActivity.this, R.string.video_mpeg));
                            FileUris.addReadFlag(videoIntent);
                        }
                    } else {
                        videoIntent.setDataAndType(FileUris.getUriForFile(this, track.videoFile.getAbsoluteFile()), StringLoader.getDecodedString(MusicMainActivity.this, R.string.video_mpeg));
                        FileUris.addReadFlag(videoIntent);
                    }
                    startActivity(videoIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows title, the two count fields and both local paths; a missing path shows the
     * not-downloaded text.
     */
    @Override
    public void onInfoClick(Track track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MusicMainActivity.this);
        String audioPath = track.getLocalPath(MusicMainActivity.this, 0);
        String videoPath = track.getLocalPath(MusicMainActivity.this, 1);
        audioPath = audioPath == null ? StringLoader.getDecodedString(MusicMainActivity.this, R.string.info_not_downloaded) : audioPath;
        videoPath = videoPath == null ? StringLoader.getDecodedString(MusicMainActivity.this, R.string.info_not_downloaded) : videoPath;

        try {
            // Count fields are reformatted with the default locale's grouping, so 1234567 becomes
            // 1,234,567 in an English locale. This rewrites the track's own fields; text that does
            // not parse as a long is left as is and the error is printed.
            if (track.unusedLabel != null && track.unusedLabel.length() != 0) {
                track.unusedLabel = NumberFormat.getIntegerInstance().format(Long.parseLong(track.unusedLabel));
            }
            if (track.unusedText != null && track.unusedText.length() != 0) {
                track.unusedText = NumberFormat.getIntegerInstance().format(Long.parseLong(track.unusedText));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        builder.setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.info_title_string))
                .setMessage(Html.fromHtml(String.format(StringLoader.getDecodedString(MusicMainActivity.this, R.string.info_text_string),
                        track.title,
                        track.unusedLabel,
                        track.unusedText,
                        audioPath,
                        videoPath)))
                .setCancelable(false)
                .setNegativeButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_017), null)
                .create().show();
    }

    /**
     * Progress and completion from the download service. The row is found by trackId, while the
     * progress setter uses the passed track's id.
     */
    @Override
    public void onFinished(int trackId, int percent, File file, int track_type, Track track) {
        Track cachedTrack = musicAdapter.findById(trackId);
        if (cachedTrack != null) {
            musicAdapter.setDownloadProgressById(track.id, percent, track_type);
            // At 100 percent the row keeps the file, moves to state 3 for the finished type and
            // gets the matching done label.
            if (percent == 100) {
                cachedTrack.setLocalFile(file, track_type);
                if (track_type == 0) {
                    cachedTrack.audioState = 3;
                } else {
                    cachedTrack.videoState = 3;
                }
                cachedTrack.label = (track_type == 0) ? StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_037) : StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_038);
            }
        }
        // Finished files are added to the drawer for their type, marked selected, and free space
        // is checked again.
        if (percent == 100) {
            if (track_type == 0 && file != null && leftDrawer != null && leftDrawer.getAdapter() != null) {
                final DownloadEntry downloadEntry = new DownloadEntry(track.title, file.getAbsolutePath(), track.videoId);
                downloadEntry.selected = true;
                leftDrawer.updateList(downloadEntry);
            } else if (track_type == 1 && file != null && rightDrawer != null && rightDrawer.getAdapter() != null) {
                final DownloadEntry downloadEntry = new DownloadEntry(track.title, file.getAbsolutePath(), track.videoId);
                downloadEntry.selected = true;
                rightDrawer.updateList(downloadEntry);
            }
            if (file != null) {
                checkStorageSpace();
            }
        }
    }

    /**
     * The download service could not queue the job. Without a space problem the failure goes
     * through onTrackResolvedWithUrl with connectionFailed false, which may start the next source;
     * with a space problem a snackbar links to storage settings.
     */
    @Override
    public void onQueued(int id, Track track, boolean noSpace, int track_type, int index) {
        if (noSpace) {
            Snackbar.make(swipeRefreshLayout, StringLoader.getDecodedString(MusicMainActivity.this, R.string.user_hint_no_space_in_device), Snackbar.LENGTH_LONG)
                    .setAction(StringLoader.getDecodedString(MusicMainActivity.this, R.string.no_space_snackbar_action), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(StringLoader.getDecodedString(MusicMainActivity.this, R.string.storage_settings_intent));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).show();
        }
        if (!noSpace) {
            onTrackResolvedWithUrl(track, false, index, "", track_type);
        }
        // These updates run after any retry above, so the row still shows the failed state, the
        // matching label and zero progress.
        musicAdapter.setDownloadStateById(id, -1, track_type);
        musicAdapter.setLabelById(id, noSpace ? StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_039) : StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_040));
        musicAdapter.setDownloadProgressById(id, 0, track_type);
    }

    /**
     * The service is retrying: the row goes to state 2 with zero progress and a retry label.
     */
    @Override
    public void onRetry(int id, int track_type) {
        musicAdapter.setDownloadStateById(id, 2, track_type);
        musicAdapter.setDownloadProgressById(id, 0, track_type);
        musicAdapter.setLabelById(id, StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_041));
    }

    /**
     * A cancelled download returns the row to state 0 with zero progress and a cancelled label.
     */
    @Override
    public void onCancelled(int id, int track_type) {
        musicAdapter.setDownloadStateById(id, 0, track_type);
        musicAdapter.setDownloadProgressById(id, 0, track_type);
        musicAdapter.setLabelById(id, StringLoader.getDecodedString(MusicMainActivity.this, R.string.cancelled));
    }

    /**
     * Player callback: the track is loading, so its play state goes back to 0 and the player bar
     * is hidden until onStarted.
     */
    @Override
    public void onStart(int id) {
        musicAdapter.setPlayStateById(id, 0);
        playerLayout.setVisibility(View.GONE);
    }

    /**
     * Playback began: the player bar is shown, the buffered mark starts at 100 so the whole bar
     * can be sought, and the row moves to play state 2, which lets the next tap stop it.
     */
    @Override
    public void onStarted(int id, String title, boolean isOnline) {
        playerLayout.setVisibility(View.VISIBLE);
        playerSeekBar.setSecondaryProgress(100);

        playerTitle.setText(title);
        checkVolume();

        if (musicAdapter != null) {
            musicAdapter.setPlayStateById(id, 2);
        }
    }

    /**
     * A video became ready: the left drawer searches for the id and the player bar is hidden.
     */
    @Override
    public void onVideoReady(String videoId) {
        leftDrawer.search(videoId);
        playerLayout.setVisibility(View.GONE);
    }

    /**
     * A video started: the left drawer records the id, and the player bar is set up the same way
     * as in onStarted.
     */
    @Override
    public void onVideoStarted(String videoId, String title, boolean buffered) {
        leftDrawer.searchAndRecord(videoId);
        playerLayout.setVisibility(View.VISIBLE);
        playerSeekBar.setSecondaryProgress(100);

        playerTitle.setText(title);
        checkVolume();
    }

    @Override
    public void onVideoTitle(String videoId, String title) {

    }

    /**
     * The service is processing the file: the row shows state 4 with a processing label.
     */
    @Override
    public void onProcessing(int id, int track_type, int extra) {
        musicAdapter.setLabelById(id, StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_042));
        musicAdapter.setDownloadStateById(id, 4, track_type);
    }

    /**
     * The buffered amount limits how far the seek bar listener lets the user seek.
     */
    @Override
    public void onProgress(int id, int percent) {
        playerSeekBar.setSecondaryProgress(percent);
    }

    @Override
    public void onPaused(int id, int interval) {
        playerSeekBar.setProgress(interval);
    }

    @Override
    public void onVideoProgress(String id, int interval) {
        playerSeekBar.setProgress(interval);
    }

    @Override
    public void onCompleted() {
        Toast.makeText(MusicMainActivity.this, StringLoader.getDecodedString(MusicMainActivity.this, R.string.music_player_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Warns with a toast when the music stream volume is 0, so a silent start is not mistaken for
     * a failure.
     */
    private void checkVolume() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (currentVolume == 0) {
            showEnableSoundToast();
        }
    }

    private void showEnableSoundToast() {
        Toast.makeText(MusicMainActivity.this, StringLoader.getDecodedString(MusicMainActivity.this, R.string.enable_sound), Toast.LENGTH_LONG).show();
    }

    /**
     * Deletes the file if the database still points to one, removes the record, and resets every
     * row with that video id to state 0 for the given type.
     */
    @Override
    public void onItemDeleted(DownloadEntry entry, int type) {
        DbHelper db = DbHelper.getInstance(this);
        String path = db.findPath(entry.videoId, type);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        db.deleteRecord(entry.videoId, type);
        musicAdapter.setDownloadStateByVideoId(entry.videoId, 0, type);
    }

    /**
     * Plays a downloaded entry by sending it to the player service under the track-file extra; the
     * service is bound first so stop requests work.
     */
    @Override
    public void onItemPlay(DownloadEntry entry) {
        try {
            bindPlayerService();
            Intent intent = new Intent(this, getPlayerServiceClass());
            intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_trackfile), entry);
            intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.intent_extra_receiver), new DownloadResultReceiver(new Handler(), this, this));
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(MusicMainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After confirmation, removes only the database record and the drawer item and resets the row;
     * the file itself is left on disk.
     */
    @Override
    public void onItemDownload(final DownloadEntry entry, final int type) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MusicMainActivity.this)
                    .setTitle(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_036))
                    .setMessage(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_011))
                    .setCancelable(false)
                    .setPositiveButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_020), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DbHelper.getInstance(MusicMainActivity.this).deleteRecord(entry.videoId, type);
                            musicAdapter.setDownloadStateByVideoId(entry.videoId, 0, type);

                            if (type == 0) {
                                leftDrawer.getAdapter().removeItem(entry.videoId);
                            } else {
                                rightDrawer.getAdapter().removeItem(entry.videoId);
                            }
                        }
                    })
                    .setNegativeButton(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_resource_019), null);
            builder.create().show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemStop(DownloadEntry entry) {
        if (playerService != null) {
            playerService.stop();
        }
    }

    /**
     * Always looks up the video path (type 1); nothing happens when no record or file exists.
     */
    @Override
    public void onItemOpen(DownloadEntry entry) {
        final Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        String path = DbHelper.getInstance(this).findPath(entry.videoId, 1);

        if (path != null && new File(path).exists()) {
            try {
                videoIntent.setDataAndType(FileUris.getUriForPath(MusicMainActivity.this, path), StringLoader.getDecodedString(MusicMainActivity.this, R.string.video_mpeg));
                FileUris.addReadFlag(videoIntent);
                startActivity(videoIntent);
            } catch (Exception ex) {
                Toast.makeText(MusicMainActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Clears the container, including a leftover no-ads notice, and starts a new AdMob load; the
     * view is attached only when adListener reports it loaded.
     */
    private void loadAdMobBanner() {
        adContainer.removeAllViews();

        adView = new AdView(MusicMainActivity.this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(adListener);
        adView.setAdUnitId(AppConfig.admobBannerId);
        AdRequest adRequest = createAdRequest();

        adView.loadAd(adRequest);
    }

    /**
     * Runs the first search with the predefined popular query, starts the ad loop and may show the
     * share prompt; skipped entirely when the activity is already finishing, such as after a
     * hand-off.
     */
    @Override
    public void onConfigComplete() {
        if (!isFinishing()) {
            searchTracks(StringLoader.getDecodedString(MusicMainActivity.this, R.string.str_search_predefined_popular_musics));
            startAdRefresh();
            showShareIfNeeded();
        }
    }

    private void showShareIfNeeded() {
        if (!adFree && !isFinishing()) {
            showShareDialog();
        }
    }

    /**
     * Every 15 seconds, when no AdMob view or fallback Banner is live and no ad blocking was
     * detected, a new AdMob banner is loaded; the runnable posts itself again on each run.
     */
    private void startAdRefresh() {
        // One refresh loop at a time; onDestroy ends it.
        adRefreshHandler.removeCallbacksAndMessages(null);
        adRefreshHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adView == null && banner == null) {
                    if (!adBlockDetected) {
                        loadAdMobBanner();
                    }
                }
                adRefreshHandler.postDelayed(this, 15000);
            }
        });
    }

    /**
     * Installed means the package manager finds the package; a missing package gives false.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands off only to an installed package that is neither this app nor already in the launch
     * chain; the launch intent carries the chain with a separator and this package appended, so
     * the target can refuse to send the user back. Returns false when any check fails.
     */
    private boolean launchOtherApp(String appToLaunch) {
        String currentAppId = getPackageName().trim().toLowerCase(Locale.ENGLISH);
        appToLaunch = appToLaunch.trim().toLowerCase(Locale.ENGLISH);

        if ((appToLaunch.length() > 0)
                && !currentAppId.contains(appToLaunch)
                && !referrerPackage.contains(appToLaunch)
                && isPackageInstalled(appToLaunch)) {
            // getLaunchIntentForPackage can return null for a package without a launch activity;
            // the putExtra on it would then throw, which callers catch.
            Intent intent = getPackageManager()
                    .getLaunchIntentForPackage(appToLaunch);
            intent.putExtra(StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_from_name),
                    referrerPackage + StringLoader.getDecodedString(MusicMainActivity.this, R.string.string_comma_name) + getPackageName().trim().toLowerCase(Locale.ENGLISH)
            );
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Answer from the config fetch: a null package id means no update, so startup goes straight
     * on. Otherwise the app tries to hand off to that package and, when the hand-off is not
     * possible, offers an update as a blocking dialog or as a snackbar.
     */
    @Override
    public void onPackageReceived(String packageId, boolean showDialog, boolean useDirectDownload, String apkDownloadUrl) {
        if (packageId == null) {
            onConfigComplete();

        } else {
            if (isPackageInstalled(packageId.trim().toLowerCase(Locale.ENGLISH))) {
                try {
                    // launchOtherApp returns false for this app's own package or one already in
                    // the chain, which leads to the update prompt.
                    if (!launchOtherApp(packageId)) {
                        if (showDialog) {
                            showUpdateDialog(packageId, useDirectDownload, apkDownloadUrl);
                        } else {
                            showUpdateSnackbar(packageId, useDirectDownload, apkDownloadUrl);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (showDialog) {
                        showUpdateDialog(packageId, useDirectDownload, apkDownloadUrl);
                    } else {
                        showUpdateSnackbar(packageId, useDirectDownload, apkDownloadUrl);
                    }
                }
            } else {
                if (showDialog) {
                    showUpdateDialog(packageId, useDirectDownload, apkDownloadUrl);
                } else {
                    showUpdateSnackbar(packageId, useDirectDownload, apkDownloadUrl);
                }
            }
            // Rebuilds the options menu after an update offer.
            supportInvalidateOptionsMenu();

        }
    }

    /**
     * Exports settings first so they can be imported after reinstall, then stores the update
     * target for the update-fail dialog. The dialog cannot be cancelled and startup does not
     * continue while it is shown; each button either updates, postpones or closes the app.
     */
    private void showUpdateDialog(final String marketId, final boolean useDirectDownload, final String apkUrl) {
        try {
            runAppCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUseDirectDownload = useDirectDownload;
        updateMarketId = marketId;
        updateApkUrl = apkUrl;


        AlertDialog.Builder dialog = new AlertDialog.Builder(MusicMainActivity.this);
        dialog
                .setTitle(StringLoader.getDecodedString(this, R.string.string_resource_070))
                .setMessage(StringLoader.getDecodedString(this, R.string.string_resource_071))
                .setPositiveButton(StringLoader.getDecodedString(this, R.string.string_resource_058), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Store mode falls back to the direct download when no store activity
                            // can be opened.
                            if (useDirectDownload) {
                                downloadUpdate(apkUrl);
                            } else {
                                if (openMarket(marketId)) {
                                    finish();
                                } else {
                                    downloadUpdate(apkUrl);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                    }
                })
                .setNegativeButton(StringLoader.getDecodedString(this, useDirectDownload ? R.string.string_resource_update_later : R.string.string_resource_update_from_site), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With direct download the negative button postpones: showUpdateWarning
                        // marks the postponement and lets startup continue.
                        if (useDirectDownload) {
                            showUpdateWarning();
                        } else {
                            downloadUpdate(apkUrl);
                        }
                    }
                })
                .setNeutralButton(StringLoader.getDecodedString(this, R.string.string_resource_073), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false);
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Marks the update as postponed, which changes how source failures are handled, and continues
     * startup once the warning is dismissed.
     */
    private void showUpdateWarning() {
        updateWarningShown = true;
        new AlertDialog.Builder(this)
                .setTitle(StringLoader.getDecodedString(this, R.string.string_resource_update_warning_title))
                .setMessage(StringLoader.getDecodedString(this, R.string.string_resource_update_warning_text))
                .setCancelable(true)
                .setPositiveButton(StringLoader.getDecodedString(this, R.string.text_dismiss_dialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfigComplete();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The non-blocking form: settings are exported, startup continues at once, and an indefinite
     * snackbar offers the update.
     */
    private void showUpdateSnackbar(final String marketId, final boolean useDirectDownload, final String apkUrl) {
        try {
            runAppCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
        onConfigComplete();
        Snackbar.make(swipeRefreshLayout, StringLoader.getDecodedString(this, R.string.string_resource_027), Snackbar.LENGTH_INDEFINITE)
                .setAction(StringLoader.getDecodedString(this, R.string.update_now), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (useDirectDownload) {
                            downloadUpdate(apkUrl);
                        } else {
                            openMarket(marketId);
                        }
                    }
                }).show();
    }

    /**
     * Opens the store page built from the market URL pattern; returns false when no activity
     * handles it.
     */
    private boolean openMarket(String packageId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format(StringLoader.getDecodedString(this, R.string.market_url), packageId)));
            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the update URL in a browser-type activity: an empty URL is replaced by the default
     * one, and a URL without either allowed prefix gets the first prefix added in front.
     */
    private void openUrl(String apkUrl) {
        try {
            if (apkUrl.isEmpty()) {
                apkUrl = StringLoader.getDecodedString(MusicMainActivity.this, R.string.amdroidapps_apk_url);
            }
            if (!apkUrl.startsWith(StringLoader.getDecodedString(MusicMainActivity.this, R.string.youtube_mobile_http_str))
                    && !apkUrl.startsWith(StringLoader.getDecodedString(MusicMainActivity.this, R.string.youtube_mobile_https_str))) {
                apkUrl = StringLoader.getDecodedString(MusicMainActivity.this, R.string.youtube_mobile_http_str) + apkUrl;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the update file with a progress dialog that cannot be cancelled. On success the
     * system installer is opened and the activity finishes; on any failure the same URL is opened
     * for download in another app and the activity finishes.
     */
    private void downloadUpdate(final String apkUrl) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(0);
        progress.setMessage(StringLoader.getDecodedString(this, R.string.update_string_downloading));
        progress.setCancelable(false);
        progress.show();

        new ApkDownloader(MusicMainActivity.this, apkUrl, new ApkDownloader.DownloadListener() {
            @Override
            public void onProgressChanged(int i) {
                progress.setProgress(i);
            }

            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadComplete(File file) {
                if (file != null && file.exists()) {
                    try {
                        progress.dismiss();
                        // Up to API 23 a plain file URI is used; newer versions use a FileUris URI
                        // with a read grant, started from the application context with a new-task
                        // flag.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), StringLoader.getDecodedString(MusicMainActivity.this, R.string.update_string_mime));
                            startActivity(intent);
                            finish();
                        } else {
                            final Intent apkIntent = new Intent(Intent.ACTION_VIEW);
                            apkIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                            apkIntent.setDataAndType(FileUris.getUriForFile(MusicMainActivity.this, file), StringLoader.getDecodedString(MusicMainActivity.this, R.string.update_string_mime));
                            apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            FileUris.addReadFlag(apkIntent);
                            getApplicationContext().startActivity(apkIntent);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        openUrl(apkUrl);
                        finish();
                    }
                } else {
                    // A missing or null file is handled exactly like a failed download.
                    onDownloadFailed();
                }
            }

            @Override
            public void onDownloadFailed() {
                progress.dismiss();
                openUrl(apkUrl);
                finish();
            }
        }).execute();
    }

    @Override
    public void onAdReceived(int adLocationType, String adSource, String adText, String adHref) {
    }

    /**
     * Runs before each update offer, so settings survive the move to the updated package.
     */
    private void runAppCheck() {
        SettingsExporter exporter = new SettingsExporter(this, this);
        exporter.exportSettings();
    }

    /**
     * Restores settings saved by a previous export; completion arrives in onImportFinished.
     */
    private void runSettingsImport() {
        SettingsImporter importer = new SettingsImporter(this, this);
        importer.importSettings();
    }

    @Override
    public void onExportStarted() {
    }

    @Override
    public void onExportFinished() {
    }

    @Override
    public void onImportStarted() {
    }

    /**
     * Touches views, so it runs on the UI thread: the drawers reload their lists, and a non-empty
     * track list is replaced by the popular list.
     */
    @Override
    public void onImportFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MusicMainActivity.this, StringLoader.getDecodedString(MusicMainActivity.this, R.string.settings_read_done), Toast.LENGTH_LONG).show();
                leftDrawer.reloadList();
                rightDrawer.reloadList();

                if (musicAdapter.getItemCount() != 0) {
                    searchTracks(StringLoader.getEmptyValue());
                }
            }
        });
    }
}
