/*
 * Drives the playback screen for a media session: a sliding panel that shows a mini player when
 * collapsed and a full player when expanded, an album-art pager, two seek bars, shuffle and repeat
 * toggles, and a per-song menu. The overridden setContentView binds views, restores toggle styling
 * and installs listeners, so the layout must be set through it before any session callback
 * arrives. Session callbacks reload the static queue from InventoryStore, move the pager to the
 * stored song index, fill titles and durations, and start a Handler loop that extrapolates the
 * position once per second while playing. Transport actions go through MediaControllerCompat, and
 * each skip counts toward an interstitial shown on every fifth one.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.AppConfig;
import com.velsavia.freemusidownapp.FacebookAds;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.AlbumArtPagerAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.PlayerDialogs;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Playlist;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.TypefaceCache;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import jp.wasabeef.blurry.Blurry;

import java.util.ArrayList;
import java.util.List;

/**
 * The main playback controller activity. Works with a fragment that handles
 * displaying the playing media's album art.
 */
public class PlaybackActivity extends BaseMusicActivity {
    private static final String logTag = "PlaybackActivityMusi";
    private InterstitialAd interstitialAd;

    /**
     * Assigned in bindViews from the window's decor view and handed to the banner setup; being
     * static, it holds the root of the most recently bound instance.
     */
    public static View rootView;

    private ImageView playButton;
    private ImageView playlistButton;
    private ImageView menuButton;
    private ImageView expandButton;
    private TextView titleView;
    private TextView subtitleView;
    private SeekBar miniProgressBar;
    private ImageView addToPlaylistButton;
    private ImageView backgroundArtView;
    private SlidingUpPanelLayout slidingPanel;
    private ViewPager albumArtPager;
    private ImageView fullPlayButton;
    private SeekBar fullProgressBar;
    private TextView fullTitleView;
    private TextView fullArtistView;
    private TextView nowDurationView;
    private TextView fullDurationView;
    private ImageView shuffleButton;
    private ImageView repeatButton;

    /**
     * Skips since the last interstitial was shown; maybeShowAd increments it and resets it to 0
     * only when an ad is actually shown.
     */
    private int adCounter = 0;
    /**
     * Index of the last page selected in the album-art pager, starting at 0; the menu actions use
     * it as the index into queue, so it must track the pager even for programmatic page changes.
     */
    private int currentPosition;

    /**
     * Runs the progress runnable; all its callbacks are cleared in onStop and whenever the state
     * is not playing, so at most one loop is pending.
     */
    private Handler handler = new Handler();
    /**
     * Latest non-null state from the session; stays null until the first state arrives, and
     * playClick does nothing while it is null.
     */
    private PlaybackStateCompat playbackState;
    /**
     * Static, so every instance sees one list; onQueueChanged replaces it wholesale with the list
     * stored in InventoryStore.
     */
    public static ArrayList<Song> queue = new ArrayList<>();
    private AlbumArtPagerAdapter albumArtAdapter;
    /**
     * True from a user drag (scroll state 1) until the pager goes idle (state 0); it separates
     * user swipes from setCurrentItem calls so only swipes issue skips.
     */
    private boolean isDragging = false;
    /**
     * Created lazily and reused, so extras from several actions accumulate in the one result
     * handed to setResult.
     */
    Intent resultIntent;

    /**
     * Setup runs after inflation so findViewById finds the layout's views; bindViews must come
     * first because the other two steps use the fields it fills.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        bindViews();
        setupControls();
        setupListeners();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Stops the progress loop while the screen is hidden; it restarts on the next
        // playback-state change.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel and only leaves the activity when the
        // panel is already collapsed or hidden.
        if (slidingPanel != null &&
                (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                        || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the queue screen started by showCurrentListClick.
        if (requestCode == 10 && resultCode == RESULT_OK) {

            // The runtime subclass name is compared, so any screen other than MainActivityMusi
            // passes the queue screen's result on to its own caller.
            if (!getClass().getSimpleName().equalsIgnoreCase("MainActivityMusi")) {
                setResult(RESULT_OK, data);
            }

            // A delete takes precedence; the three playlist flags share one refresh hook.
            if (data.getBooleanExtra("action_delete_song", false)) {
                onSongDeleted();
            } else if (data.getBooleanExtra("action_add_song_to_playlist", false)
                    || data.getBooleanExtra("action_add_all_song_to_playlist", false)
                    || data.getBooleanExtra("action_remove_song_from_playlist", false)) {
                onPlaylistChanged();
            }
        }
    }

    /**
     * Empty hook called after a delete here or on the queue screen; subclasses override it to
     * refresh their own views.
     */
    public void onSongDeleted() {

    }

    /**
     * Empty hook called after a playlist change here or on the queue screen; subclasses override
     * it to refresh their own views.
     */
    public void onPlaylistChanged() {

    }


    private void bindViews() {
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        backgroundArtView = (ImageView) findViewById(R.id.imgBackgroundArt);
        rootView = getWindow().getDecorView().getRootView();

        FacebookAds.setupFacebookBanner(getApplicationContext(), rootView);
        AdFrequencyManager.init(getApplicationContext());

        expandButton = (ImageView) findViewById(R.id.imgExpand);
        playButton = (ImageView) findViewById(R.id.btnPlay);
        titleView = (TextView) findViewById(R.id.textTitle);
        subtitleView = (TextView) findViewById(R.id.textSubtitle);
        miniProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        addToPlaylistButton = (ImageView) findViewById(R.id.btnAddToPlaylist);
        playlistButton = (ImageView) findViewById(R.id.btnPlaylist);
        menuButton = (ImageView) findViewById(R.id.btnMenu);
        albumArtPager = (ViewPager) findViewById(R.id.pager_album_art);
        fullPlayButton = (ImageView) findViewById(R.id.btnPlayFull);
        fullProgressBar = (SeekBar) findViewById(R.id.songFullProgressBar);
        fullTitleView = (TextView) findViewById(R.id.textTitleFull);
        fullArtistView = (TextView) findViewById(R.id.textArtistFull);
        nowDurationView = (TextView) findViewById(R.id.textDurationNow);
        fullDurationView = (TextView) findViewById(R.id.textDurationFull);
        shuffleButton = (ImageView) findViewById(R.id.btnShuffle);
        repeatButton = (ImageView) findViewById(R.id.btnRepeat);

        // All six text views use the same Roboto-Regular face, loaded through TypefaceCache.
        titleView.setTypeface(TypefaceCache.loadTypeface(this, "Roboto-Regular"));
        subtitleView.setTypeface(TypefaceCache.loadTypeface(this, "Roboto-Regular"));
        fullTitleView.setTypeface(TypefaceCache.loadTypeface(this, "Roboto-Regular"));
        fullArtistView.setTypeface(TypefaceCache.loadTypeface(this, "Roboto-Regular"));
        nowDurationView.setTypeface(TypefaceCache.loadTypeface(this, "Roboto-Regular"));
        fullDurationView.setTypeface(TypefaceCache.loadTypeface(this, "Roboto-Regular"));
    }

    @SuppressLint("CommitTransaction")
    private void setupControls() {
        // The ad listener reloads on close, so after one ad is shown the next one starts loading
        // at once.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AppConfig.admobInterstitialId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
            }
        });
        loadAd();



        albumArtAdapter = new AlbumArtPagerAdapter(getSupportFragmentManager());
        albumArtPager.setAdapter(albumArtAdapter);
        // Keeps three pages on each side of the current one alive, so nearby art is ready while
        // swiping.
        albumArtPager.setOffscreenPageLimit(3);

        // Shuffle styling: accent at full opacity when on, white at half opacity when off;
        // shuffleClick and onQueueChanged apply the same pair.
        if (InventoryStore.getInstance().isShuffle(this)) {
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            shuffleButton.setAlpha(1.0f);
        } else {
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.tintColorWhite));
            shuffleButton.setAlpha(0.5f);
        }

        // repeat modes: 0 = off, 1 = repeat all, 2 = repeat one
        switch (InventoryStore.getInstance().getRepeatMode(this)) {
            case 0:
                repeatButton.setImageResource(R.drawable.ic_repeat_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.tintColorWhite));
                repeatButton.setAlpha(0.5f);
                break;
            case 1:
                repeatButton.setImageResource(R.drawable.ic_repeat_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                repeatButton.setAlpha(1.0f);
                break;
            case 2:
                repeatButton.setImageResource(R.drawable.ic_repeat_one_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                repeatButton.setAlpha(1.0f);
                break;
        }

        // Clears the SeekBar's default padding so the mini bar fills its bounds.
        miniProgressBar.setPadding(0, 0, 0, 0);
    }

    private void setupListeners() {
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {

                // When expanded, hide the mini player views and show the full player buttons.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    miniProgressBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);


                    titleView.setVisibility(View.GONE);
                    subtitleView.setVisibility(View.GONE);

                    playlistButton.setVisibility(View.VISIBLE);
                    addToPlaylistButton.setVisibility(View.VISIBLE);
                    menuButton.setVisibility(View.VISIBLE);
                    expandButton.setImageResource(R.drawable.ic_expand_more_white_48dpoo);
                }

                // Collapsing reverses the expanded layout; intermediate states such as dragging or
                // anchored leave the views as they were last set.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    miniProgressBar.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.VISIBLE);


                    titleView.setVisibility(View.VISIBLE);
                    subtitleView.setVisibility(View.VISIBLE);

                    playlistButton.setVisibility(View.GONE);
                    addToPlaylistButton.setVisibility(View.GONE);
                    menuButton.setVisibility(View.GONE);
                    expandButton.setImageResource(R.drawable.ic_expand_less_white_48dpoo);


                }
            }
        });

        albumArtPager.addOnPageChangeListener(pageChangeListener);

        // Progress is in milliseconds because the max is set to the metadata duration; a seek is
        // sent only when the thumb is released, not on every change.
        fullProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MediaControllerCompat.getMediaController(PlaybackActivity.this).getTransportControls().seekTo(seekBar.getProgress());
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popupMenu = new PopupMenu(PlaybackActivity.this, view);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Every item acts on the song at currentPosition; returning false does not
                        // stop the menu from closing.
                        switch (item.getItemId()) {
                            case R.id.menu_add_to_playlist:

                                addToPlaylist();

                                break;

                            case R.id.menu_set_as_ringtone:

                                setAsRingtone();

                                break;

                            case R.id.menu_delete_song:

                                deleteSong();

                                break;

                        }

                        return false;
                    }

                });

                popupMenu.inflate(R.menu.song_in_playback_menu_musiplayer);
                popupMenu.show();
            }
        });

        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToPlaylist();
            }
        });
    }


    /**
     * Initialised when the activity object is built, before setContentView, so it is non-null when
     * setupListeners registers it.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new
            ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(final int position) {

                    Log.d(logTag, "onPageSelected call");

                    // Only drag-driven selections skip, so the setCurrentItem calls in
                    // onMetadataChanged and onQueueChanged cannot loop back into new skips.
                    // Example: currentPosition 3, swipe to 4 sends skipToNext, swipe to 2 sends
                    // skipToPrevious.
                    if (isDragging) {
                        Log.d(logTag, "play new song after onPageSelected call");
                        if (currentPosition < position) {
                            MediaControllerCompat.getMediaController(PlaybackActivity.this)
                                    .getTransportControls().skipToNext();
                        } else if (currentPosition > position) {
                            MediaControllerCompat.getMediaController(PlaybackActivity.this)
                                    .getTransportControls().skipToPrevious();
                        }
                        maybeShowAd();
                    }

                    // Updated for every selection, user or programmatic, so menu actions use the
                    // page on screen.
                    currentPosition = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {


                    Log.d(logTag, "onPageScrollStateChanged call: " + state);


                    // State 2 (settling) leaves the flag unchanged, so the selection made at the
                    // end of a fling still counts as a user swipe.
                    if (state == 0) { // idle
                        isDragging = false;
                    } else if (state == 1) { // dragging
                        isDragging = true;
                    }

                }
            };

    private void loadAd() {
        // The request registers the device id from the test_device string resource as a test
        // device.
        AdRequest request = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device))
                .build();
        interstitialAd.loadAd(request);

    }

    /**
     * Example: on the fifth skip, if an ad is loaded it is shown and the counter goes back to 0;
     * if none is loaded the counter keeps rising and the first later skip that finds an ad loaded
     * shows it.
     */
    private void maybeShowAd() {
        adCounter++;
        if (adCounter >= 5 && interstitialAd.isLoaded()) {
            interstitialAd.show();
            adCounter = 0;
        }
    }

    /**
     * Toggles from the last known state: playing pauses, and any other state (paused, stopped,
     * error) sends play.
     */
    public void playClick(View view) {
        if (playbackState != null) {
            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                MediaControllerCompat.getMediaController(PlaybackActivity.this)
                        .getTransportControls().pause();
            } else {
                MediaControllerCompat.getMediaController(PlaybackActivity.this)
                        .getTransportControls().play();
            }
        }
    }

    public void nextClick(View view) {
        MediaControllerCompat.getMediaController(PlaybackActivity.this)
                .getTransportControls().skipToNext();
        maybeShowAd();
    }

    public void previousClick(View view) {
        MediaControllerCompat.getMediaController(PlaybackActivity.this)
                .getTransportControls().skipToPrevious();
        maybeShowAd();
    }

    /**
     * Persists the flipped flag, restyles the button and tells the session through a custom
     * command named for the new state.
     */
    public void shuffleClick(View view) {

        if (InventoryStore.getInstance().isShuffle(this)) {
            InventoryStore.getInstance().setShuffle(PlaybackActivity.this, false);
            shuffleButton.setColorFilter(ContextCompat.getColor(this, 	R.color.tintColorWhite ));
            shuffleButton.setAlpha(0.5f);
            MediaControllerCompat.getMediaController(PlaybackActivity.this)
                    .sendCommand("command_shuffle_off", null, null);
        } else {
            InventoryStore.getInstance().setShuffle(PlaybackActivity.this, true);
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            shuffleButton.setAlpha(1.0f);
            MediaControllerCompat.getMediaController(PlaybackActivity.this)
                    .sendCommand("command_shuffle_on", null, null);
        }
    }

    /**
     * Cycles 0 to 1 to 2 to 0, persisting the mode and restyling the button; no session command is
     * sent here, so the stored value is the only effect.
     */
    public void repeatClick(View view) {
        switch (InventoryStore.getInstance().getRepeatMode(this)) {
            case 0:
                InventoryStore.getInstance().setRepeatMode(this, 1);
                repeatButton.setImageResource(R.drawable.ic_repeat_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                repeatButton.setAlpha(1.0f);

                break;
            case 1:
                InventoryStore.getInstance().setRepeatMode(this, 2);
                repeatButton.setImageResource(R.drawable.ic_repeat_one_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
                repeatButton.setAlpha(1.0f);

                break;
            case 2:
                InventoryStore.getInstance().setRepeatMode(this, 0);
                repeatButton.setImageResource(R.drawable.ic_repeat_black_24dpoo);
                repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.tintColorWhite));
                repeatButton.setAlpha(0.5f);
                break;
        }

    }

    public void miniPanelClick(View view) {
        // Tapping the mini panel only expands; it never collapses.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    public void expandClick(View view) {
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    public void showCurrentListClick(View view) {
        // Request code 10 is the one onActivityResult handles.
        startActivityForResult(new Intent(this, QueueActivityMusi.class), 10);
    }

    private void addToPlaylist() {
        // Does nothing on an empty queue; otherwise the chooser lists the playlists read here, and
        // the callback keeps that same list for indexing.
        if (queue != null && queue.size() != 0) {
            String callerName = getClass().getSimpleName();

            ArrayList<Playlist> playlists =
                    MediaLibrary.getInstance().listPlaylists(PlaybackActivity.this, true);
            PlayerDialogs.showPlaylistChooser(this, playlists, new AddToPlaylistCallback(playlists, callerName));
        }
    }

    private void deleteSong() {
        if (queue != null && queue.size() != 0) {

            // The song is taken when the dialog opens, so the callback deletes this song even if
            // playback moves on meanwhile.
            Song song = queue.get(currentPosition);
            PlayerDialogs.showDeleteSongDialog(this, song, new DeleteSongCallback(song, getClass().getSimpleName()));
        }
    }

    private void setAsRingtone() {
        if (queue != null && queue.size() != 0) {
            final Song song = queue.get(currentPosition);

            MusicUtils.setAsRingtone(PlaybackActivity.this, song);
        }
    }


    /**
     * The queue is loaded first so the pager has pages before the metadata step moves it; null is
     * passed because onQueueChanged ignores its argument and reads InventoryStore.
     */
    @Override
    protected void onSessionReady(MediaControllerCompat mediaController) {
        onQueueChanged((List<MediaSessionCompat.QueueItem>) null);
        onMetadataChanged(mediaController.getMetadata());
        onPlaybackStateChanged(mediaController.getPlaybackState());
    }

    /* media playback state callbacks */

    @Override
    protected void onMetadataChanged(MediaMetadataCompat newMetadata) {

        // With no metadata, text and bars are reset to empty and 0:00; the pager and the
        // background art keep their last content.
        if (newMetadata == null) {
            Log.d(logTag, "Metadata is null");
            titleView.setText("");
            subtitleView.setText("");
            fullTitleView.setText("");
            fullArtistView.setText("");
            miniProgressBar.setProgress(0);
            fullProgressBar.setProgress(0);
            nowDurationView.setText("0:00");
            fullDurationView.setText("0:00");
            return;
        }

        Log.d(logTag, "Metadata changed");


        // Moves the pager to the stored index; isDragging is false here, so the resulting
        // onPageSelected only updates currentPosition.
        int playingPosition = albumArtPager.getCurrentItem();
        int positionInQueue = InventoryStore.getInstance().getSongIndex(this);
        if (playingPosition != positionInQueue) {
            albumArtPager.setCurrentItem(positionInQueue, true);
        }

        String title = newMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
        String subtitle = newMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);

        // The duration in milliseconds is cast to int and becomes the max of both bars and the
        // full-duration text.
        int mediaDuration = (int) newMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

        titleView.setText(title);
        fullTitleView.setText(title);

        subtitleView.setText(subtitle);
        fullArtistView.setText(subtitle);

        miniProgressBar.setMax(mediaDuration);
        fullProgressBar.setMax(mediaDuration);

        String finalDuration = MusicUtils.formatDuration(
                mediaDuration);
        fullDurationView.setText(finalDuration);

        // Loaded as a bitmap and blurred with radius 25 at 2x downsampling into the background; on
        // failure the default art drawable is blurred instead, so the background is always
        // replaced.
        String albumArtUrl = newMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        Glide.with(this).load(Uri.parse(albumArtUrl))
                .asBitmap()
                .centerCrop()
                .dontAnimate()
                .error(R.drawable.default_artoo)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        Blurry.with(PlaybackActivity.this)
                                .radius(25)
                                .sampling(2)
                                .async()
                                .from(bitmap)
                                .into(backgroundArtView);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        Blurry.with(PlaybackActivity.this)
                                .radius(25)
                                .sampling(2)
                                .async()
                                .from(((BitmapDrawable) errorDrawable).getBitmap())
                                .into(backgroundArtView);
                    }

                });
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackStateCompat newState) {
        // A null state is ignored, keeping the previous state, icons and progress loop.
        if (newState == null) {
            Log.d(logTag, "State is null");

            return;
        }

        Log.d(logTag, "State changed");

        this.playbackState = newState;
        // Runs one refresh at once; for any non-playing state the loop it schedules is removed a
        // few lines below, so a paused screen shows one final position and then stops updating.
        startProgressUpdates();

        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            playButton.setImageResource(R.drawable.ic_pause_black_48dpoo);
            fullPlayButton.setImageResource(R.drawable.ic_pause_black_48dpoo);
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_black_48dpoo);
            fullPlayButton.setImageResource(R.drawable.ic_play_arrow_black_48dpoo);
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
        super.onQueueChanged(queue);


        // Assigns the static queue from InventoryStore rather than the session's list, then
        // refreshes the pager and moves it to the stored index.
        this.queue = InventoryStore.getInstance().getSongList(getApplicationContext());
        // refresh the album art pages
        albumArtAdapter.notifyDataSetChanged();

        if (albumArtPager.getCurrentItem() != InventoryStore.getInstance().getSongIndex(this)) {
            albumArtPager.setCurrentItem(InventoryStore.getInstance().getSongIndex(this), true);
        }

        // Shuffle styling is reapplied here because the flag in InventoryStore may change while
        // this screen is not the one toggling it.
        if (InventoryStore.getInstance().isShuffle(this)) {
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            shuffleButton.setAlpha(1.0f);
        } else {
            shuffleButton.setColorFilter(ContextCompat.getColor(this, R.color.tintColorWhite));
            shuffleButton.setAlpha(0.5f);
        }
    }


    private void startProgressUpdates() {
        // Pending callbacks are removed first so only one loop runs; runOnUiThread runs the
        // runnable immediately when called on the UI thread, and it then reposts itself every 1000
        // ms.
        if (playbackState != null) {
            handler.removeCallbacksAndMessages(null);
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // While the existing "playing" state holds, its position is advanced by the
                    // milliseconds elapsed since its last position update, multiplied by its
                    // playback speed. For example, a position of 10,000 updated 2,500 ms ago at
                    // speed 1.0 shows 12,500. Both bars and the elapsed-time text get the same
                    // value.
                    long currentPosition = playbackState.getPosition();
                    if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        int delta = (int) (SystemClock.elapsedRealtime() -
                                playbackState.getLastPositionUpdateTime());
                        currentPosition += delta * playbackState.getPlaybackSpeed();
                    } else if (playbackState.getState() == PlaybackStateCompat.STATE_ERROR) {
                        // An error state shows 0; paused and other states show the stored position
                        // unchanged.
                        currentPosition = 0;
                    }
                    miniProgressBar.setProgress((int) currentPosition);
                    fullProgressBar.setProgress((int) currentPosition);
                    nowDurationView.setText(MusicUtils.formatDuration((int) currentPosition));
                    handler.postDelayed(this, 1000);
                }
            };

            runOnUiThread(r);
        }
    }

    /**
     * The picked position indexes the playlists shown in the chooser. The song added is read
     * from queue at click time, not when the dialog opened.
     */
    class AddToPlaylistCallback implements MaterialDialog.ListCallback {
        /**
         * The playlists shown in the chooser, indexed by the picked position.
         */
        final ArrayList<Playlist> playlists;
        final String callerName;

        AddToPlaylistCallback(ArrayList<Playlist> playlists, String callerName) {
            this.playlists = playlists;
            this.callerName = callerName;
        }

        @Override
        public void onSelection(MaterialDialog dialog, View
                itemView, int position, CharSequence text) {
            // After adding, the local hook runs, and screens other than MainActivityMusi also
            // record the change in the shared result intent so their caller can refresh.
            MusicUtils.addToPlaylist(PlaybackActivity.this,
                    queue.get(currentPosition).getId(), playlists.get(position).getId());
            onPlaylistChanged();

            if (!callerName.equalsIgnoreCase("MainActivityMusi")) {
                if (resultIntent == null) {
                    resultIntent = new Intent();
                }
                setResult(RESULT_OK, resultIntent.putExtra("action_add_song_to_playlist", true));
            }
        }
    }

    /**
     * Confirms deletion of the song captured when the dialog opened, both on the device through
     * MusicUtils and in the session.
     */
    class DeleteSongCallback implements MaterialDialog.SingleButtonCallback {
        final Song song;
        final String callerName;

        DeleteSongCallback(Song song, String callerName) {
            this.song = song;
            this.callerName = callerName;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            MusicUtils.deleteSong(PlaybackActivity.this, song.getId());
            // The session receives the deleted id under the key song_id with the custom delete
            // command.
            Bundle arg = new Bundle();
            arg.putLong("song_id", song.getId());

            MediaControllerCompat.getMediaController(PlaybackActivity.this)
                    .sendCommand("command_delete_song", arg, null);
            onSongDeleted();

            // Only screens other than MainActivityMusi report the delete; the shared intent keeps
            // any playlist flag set earlier.
            if (!callerName.equalsIgnoreCase("MainActivityMusi")) {
                if (resultIntent == null) {
                    resultIntent = new Intent();
                }
                setResult(RESULT_OK, resultIntent.putExtra("action_delete_song", true));
            }
        }
    }
}
