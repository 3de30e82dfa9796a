/*
 * The app's main screen. A navigation drawer's menu swaps the library tabs into the content
 * container, opens the play queue or the store page, shows the sleep-timer dialog or sends an
 * equalizer command to the media session. onCreate binds the drawer views, commits a TabsFragment
 * under the tag "TabMusiFragment" and then installs the drawer listener. The later library
 * callbacks look that fragment up by the same tag to refresh it, so the tag must match everywhere.
 * Metadata updates fill the drawer header, and Back closes an open drawer before leaving the
 * screen.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.AppConfig;
import com.velsavia.freemusidownapp.FacebookAds;
import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.TabsFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.PlayerDialogs;
import com.velsavia.freemusidownapp.MusiAppPlayer.helper.StoragePermission;
import com.velsavia.freemusidownapp.R;

public class MainActivityMusi extends PlaybackActivity {
    private FragmentManager fragmentManager;
    /**
     * Kept as a field but rebuilt before every replace, because a committed FragmentTransaction
     * cannot be committed a second time.
     */
    private FragmentTransaction fragmentTransaction;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView headerImage;
    private TextView navTitleView;
    private TextView navSubtitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_musiplayer);
        // The order matters: setupControls reads navigationView's menu and setupListeners uses
        // both drawer views, so bindViews has to run first.
        bindViews();
        setupControls();
        setupListeners();
    }

    private void bindViews() {
        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        navigationView = (NavigationView)findViewById(R.id.navView);
    }

    @SuppressLint("CommitTransaction")
    private void setupControls() {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        TabsFragment tabsFragment = new TabsFragment();
        // replace removes whatever fragment containerView already holds. The tag is the key that
        // onSongDeleted, onPlaylistChanged and onStoragePermissionGranted later use to find this
        // fragment.
        fragmentTransaction.replace(R.id.containerView, tabsFragment, "TabMusiFragment");
        fragmentTransaction.commit();
        Menu menu = navigationView.getMenu();
        // Marks the first drawer item as checked. The library branch of the listener re-checks the
        // same index after it rebuilds the tabs.
        menu.getItem(0).setChecked(true);
    }

    private void setupListeners() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @SuppressLint("CommitTransaction")@Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer starts closing at once, while each action below is posted 250 ms
                // later on the main thread, so the action happens after the close has begun.
                drawerLayout.closeDrawers();
                if (menuItem.getItemId() == R.id.nav_library) {
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh transaction and a new TabsFragment are used on every pick,
                            // so choosing the library entry rebuilds the tabs even when they are
                            // already shown.
                            fragmentTransaction = fragmentManager.beginTransaction();
                            TabsFragment tabsFragment = new TabsFragment();
                            fragmentTransaction.replace(R.id.containerView, tabsFragment, "TabMusiFragment");
                            fragmentTransaction.commit();
                            navigationView.getMenu().getItem(0).setChecked(true);
                        }
                    }, 250);
                } else if (menuItem.getItemId()==R.id.nav_play_queue) {
                    // The interstitial call comes before the permission check, so it runs even
                    // when the queue then fails to open.
                    AdFrequencyManager.showRotatingInterstitial(getApplicationContext());
                    if (StoragePermission.isGranted(MainActivityMusi.this)) {
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The queue screen is started for a result under request code 10.
                                startActivityForResult(new Intent(MainActivityMusi.this, QueueActivityMusi.class), 10);
                            }
                        }, 250);
                    } else {
                        // Without storage permission only the explanation toast appears and no
                        // screen is opened.
                        Toast.makeText(MainActivityMusi.this, getString(R.string.allow_storage_explain), Toast.LENGTH_LONG).show();
                    }
                } else if (menuItem.getItemId()==R.id.nav_rate) {
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.storeUrl)));
                        }
                    }, 250);
                } else if (menuItem.getItemId()==R.id.nav_sleep_timer) {
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlayerDialogs.showSleepTimerDialog(MainActivityMusi.this);
                        }
                    }, 250);
                } else if (menuItem.getItemId() == R.id.nav_equalizer) {
                    AdFrequencyManager.showRotatingInterstitial(getApplicationContext());
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The equalizer is not opened here. It is requested from the media
                            // session as the custom command "command_start_equalizer" through the
                            // controller attached to this activity, with no extras and no result
                            // receiver.
                            MediaControllerCompat.getMediaController(MainActivityMusi.this).sendCommand("command_start_equalizer", null, null);
                        }
                    }, 250);
                }
                // Returning false leaves the tapped item unselected in the drawer. Only the
                // library branch marks an item checked, and it does so itself.
                return false;
            }
        });
    }




    public void onBackPressed() {
        // A press while the drawer is open only closes the drawer and does not reach the
        // activity's default Back handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else {
            // The comparison is an exact, case-sensitive String.equals, so any value other than
            // "true" skips the ad setup.
            if(AppConfig.musicFlag.equals("true")){
                FacebookAds.setupFacebookInterstitial(MainActivityMusi.this.getApplicationContext());
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
        super.onMetadataChanged(metadata);
        if (metadata != null) {
            // the nav header views are not bound in bindViews; they are looked up once, on the
            // first non-null metadata, with navTitleView as the marker
            if (navTitleView == null) {
                headerImage = (ImageView) findViewById(R.id.imgNavHeader);
                navTitleView = (TextView) findViewById(R.id.textNavTitle);
                navSubtitleView = (TextView) findViewById(R.id.textNavSubtitle);
            }

            // getString returns null for a key that is absent, and setText with null shows empty
            // text.
            String imageUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            String subtitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);

            navTitleView.setText(title);
            navSubtitleView.setText(subtitle);

            // The art is cropped to fill the header image with no fade. default_artoo is shown
            // while the image loads.
            Glide.with(MainActivityMusi.this).load(Uri.parse(imageUri)).centerCrop().dontAnimate().placeholder(R.drawable.default_artoo).into(headerImage);

        }
    }

    @Override
    public void onSongDeleted() {
        super.onSongDeleted();

        // Found by the tag set in setupControls. refreshAllPages(true) reloads every tab after the
        // base class has handled the deletion.
        TabsFragment tf = (TabsFragment) getSupportFragmentManager().findFragmentByTag("TabMusiFragment");

        tf.refreshAllPages(true);
    }

    @Override
    public void onPlaylistChanged() {
        super.onPlaylistChanged();

        TabsFragment tf = (TabsFragment) getSupportFragmentManager().findFragmentByTag("TabMusiFragment");

        // Only the playlist content is refreshed here, not the other tabs.
        tf.refreshPlaylists();
    }

    @Override
    public void onStoragePermissionGranted(int id) {
        super.onStoragePermissionGranted(id);

        // Only permission request id 1 triggers a full tab refresh. Other ids get just the base
        // class handling.
        if (id == 1) {
            TabsFragment tf = (TabsFragment) getSupportFragmentManager().findFragmentByTag("TabMusiFragment");

            tf.refreshAllPages(true);
        }
    }
}
