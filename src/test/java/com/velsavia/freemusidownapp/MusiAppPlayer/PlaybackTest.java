/*
 * Robolectric tests that drive the music player through its own screens and check the result in
 * three places: the media session's playback state, the values kept by InventoryStore, and the
 * queue titles read through PlayerHost. setUp starts the service before it builds the main
 * activity, and every simulated tap or drag is followed by PlayerHost.idle so that posted work has
 * run before an assertion reads it. Several tests destroy the service controller and get a new one
 * from Phone.bindPlayer, to show what survives a restart. The assertions rely on a library whose
 * titles sort as Blue Train, Green Fields, Red Sky and Yellow Sun, with Red Sky by Anna lasting
 * 3:21.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.velsavia.freemusidownapp.MusiAppPlayer.adapters.QueueAdapter;
import com.velsavia.freemusidownapp.MusiAppPlayer.EqualizerMusiActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.SongsFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.fragment.TabsFragment;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MainActivityMusi;
import com.velsavia.freemusidownapp.MusiAppPlayer.library.MediaLibrary;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MusicServiceMusi;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.QueueActivityMusi;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;
import com.velsavia.freemusidownapp.MusiAppPlayer.widget.StandardWidgetMusi;
import com.velsavia.freemusidownapp.AppConfig;
import com.velsavia.freemusidownapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import standin.DeviceEqualizer;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Reassigned whenever a test restarts the service, so helpers such as runStartedServices
     * always reach the live instance.
     */
    private ServiceController<MusicServiceMusi> service;
    private ActivityController<MainActivityMusi> activityController;
    /**
     * Reassigned by the restart test to the newly built activity, so that later panel and queue
     * helpers read the new screen.
     */
    private MainActivityMusi activity;

    @Before
    public void setUp() {
        // The service is started first so the activity can reach it during setup(); the final idle
        // then runs the work that both of them posted.
        service = PlayerHost.start();
        activityController = Robolectric.buildActivity(MainActivityMusi.class).setup();
        activity = activityController.get();
        PlayerHost.idle();
    }

    private RecyclerView songsList() {
        // The Songs tab is a child fragment of the tabs fragment, which is found by its tag, so
        // the search goes through that fragment's child manager.
        TabsFragment tabs = (TabsFragment) activity.getSupportFragmentManager().findFragmentByTag("TabMusiFragment");
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (fragment instanceof SongsFragment) {
                return (RecyclerView) fragment.getView().findViewById(R.id.recycleList);
            }
        }
        // Fails the test instead of returning null when the tab is absent.
        throw new AssertionError("no Songs tab");
    }

    /** Taps a row of the Songs tab, whose songs are listed by title. */
    private void playSongsRow(int row) {
        RecyclerView list = songsList();
        // The holder is created and bound directly with view type 0, so a row can be tapped
        // without the list having laid it out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, row);
        click(holder.itemView);
    }

    private View panel() {
        // A SlidingUpPanelLayout holds the main content as its first child and the sliding panel
        // as its second, so index 1 yields the now-playing panel.
        return ((ViewGroup) activity.findViewById(R.id.sliding_layout)).getChildAt(1);
    }

    private String text(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        // Runs the work the click posted, so the caller's next assertion sees its effect.
        PlayerHost.idle();
    }

    /** Lets a view's animated scroll finish, as the frames of a device do. */
    private static void settle(View view) {
        // Each of the two passes advances the clock by a second and asks the view to take one
        // scroll step, which is enough for the pager and the panel to come to rest.
        for (int frame = 0; frame < 2; frame++) {
            PlayerHost.idleFor(Duration.ofSeconds(1));
            view.computeScroll();
        }
        PlayerHost.idle();
    }

    private int state() {
        // Read through the activity's media controller, so it reports the state the service
        // published rather than the state the UI believes.
        return MediaControllerCompat.getMediaController(activity).getPlaybackState().getState();
    }

    private List<String> queue() {
        return PlayerHost.queueTitles(activity);
    }

    @Test
    public void tappingASongPlaysItAndThePanelDrivesTheService() {
        // Row 2 of the title-sorted list is Red Sky.
        playSongsRow(2);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals(Arrays.asList("Red Sky", "Anna", "Red Sky", "Anna", "3:21"),
                Arrays.asList(text(R.id.textTitle), text(R.id.textSubtitle), text(R.id.textTitleFull), text(R.id.textArtistFull), text(R.id.textDurationFull)));
        // After 2500 ms the elapsed time shows as 0:02, so partial seconds are dropped.
        PlayerHost.idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.textDurationNow));

        SeekBar bar = (SeekBar) panel().findViewById(R.id.songFullProgressBar);
        // Progress is in milliseconds: 60000 becomes 1:00. Only onStopTrackingTouch sends the
        // seek, so the listener is called by hand.
        bar.setProgress(60000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        PlayerHost.idle();
        assertEquals("1:00", text(R.id.textDurationNow));
        // Pausing from the small button keeps the 1:00 position; resuming from the full-screen
        // button shows that both buttons control the same player.
        click(panel().findViewById(R.id.btnPlay));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals("1:00", text(R.id.textDurationNow));
        click(panel().findViewById(R.id.btnPlayFull));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        ViewGroup controls = (ViewGroup) panel().findViewById(R.id.btnPlayFull).getParent();
        // Within the full-screen controls, child 3 moves from Red Sky to the next song and child 1
        // moves back again.
        click(controls.getChildAt(3));
        assertEquals("Yellow Sun", text(R.id.textTitleFull));
        click(controls.getChildAt(1));
        assertEquals("Red Sky", text(R.id.textTitleFull));

        // Each tap on the repeat button moves the saved mode one step: 0 goes to 1, then to 2,
        // then back to 0.
        for (int mode : new int[]{1, 2, 0}) {
            click(panel().findViewById(R.id.btnRepeat));
            assertEquals(mode, InventoryStore.getInstance().getRepeatMode(activity));
        }
        click(panel().findViewById(R.id.btnShuffle));
        assertTrue(InventoryStore.getInstance().isShuffle(activity));
        // Turning shuffle on keeps the playing song at the head of the queue; turning it off
        // restores the title order.
        assertEquals("Red Sky", queue().get(0));
        click(panel().findViewById(R.id.btnShuffle));
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Red Sky", "Yellow Sun"), queue());

        ViewPager art = (ViewPager) panel().findViewById(R.id.pager_album_art);
        settle(art);
        art.beginFakeDrag();
        // A leftward drag of 80% of the pager's width turns to the next page, which makes the next
        // song play; the idle lets the page change reach the service.
        art.fakeDragBy(-art.getWidth() * 0.8f);
        art.endFakeDrag();
        PlayerHost.idleFor(Duration.ofSeconds(1));
        assertEquals("Yellow Sun", text(R.id.textTitleFull));

        SlidingUpPanelLayout sliding = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        // The grandparent of the small title is the collapsed bar, and tapping it expands the
        // panel.
        click((View) panel().findViewById(R.id.textTitle).getParent().getParent());
        settle(sliding);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, sliding.getPanelState());
        // With the panel expanded, Back collapses it instead of finishing the activity.
        activity.onBackPressed();
        settle(sliding);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, sliding.getPanelState());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void queueScreenListsReordersPlaysAndRemoves() {
        playSongsRow(2);
        click(panel().findViewById(R.id.btnPlaylist));
        // The playlist button only records the start of the queue activity, so the test builds
        // that activity from the recorded intent.
        QueueActivityMusi queueScreen = Robolectric.buildActivity(QueueActivityMusi.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PlayerHost.idle();
        RecyclerView list = (RecyclerView) queueScreen.findViewById(R.id.songList);
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Red Sky", "Yellow Sun"), LibraryScreensTest.titles(list));

        // A drag starts on a row's handle only; dropping Yellow Sun at the top keeps Red Sky
        // playing, one row further down.
        QueueAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), QueueAdapter.class);
        // Row 3 is Yellow Sun; the first point lies inside the handle's bounds and the second lies
        // at the middle of the row.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(3);
        View handle = row.itemView.findViewById(R.id.dragView);
        assertTrue(adapter.onCheckCanStartDrag(row, 3, handle.getLeft() + 1, handle.getBottom() - 1));
        assertFalse(adapter.onCheckCanStartDrag(row, 3, row.itemView.getWidth() / 2, handle.getBottom() - 1));
        adapter.onMoveItem(3, 0);
        PlayerHost.idle();
        assertEquals(Arrays.asList("Yellow Sun", "Blue Train", "Green Fields", "Red Sky"), queue());
        // After the move, Red Sky sits at index 3, and the saved index follows it there.
        assertEquals(3, InventoryStore.getInstance().getSongIndex(activity));
        assertEquals("Red Sky", text(R.id.textTitleFull));

        // The rows moved by a drop are not bound again; a tap plays the song now at their place.
        click(list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("Blue Train", text(R.id.textTitleFull));

        // Removes row 0, which holds Yellow Sun after the earlier move.
        LibraryScreensTest.rowMenu(list, 0, R.id.menu_remove_from_queue);
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Red Sky"), queue());
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Red Sky"), LibraryScreensTest.titles(list));

        click(queueScreen.findViewById(R.id.fab));
        // The dialog is passed as the list callback's first argument, and item 0 is named
        // Favourites.
        LibraryScreensTest.dialog().onItemSelected(LibraryScreensTest.dialog(), new View(queueScreen), 0, "Favourites", false);
        // The first playlist returned is taken to be Favourites, and it holds five songs once the
        // queue is saved into it.
        long favourites = MediaLibrary.getInstance().listPlaylists(activity, true).get(0).getId();
        assertEquals(5, MediaLibrary.getInstance().listPlaylistSongs(activity, favourites).size());
        assertTrue(shadowOf(queueScreen).getResultIntent().getBooleanExtra("action_add_all_song_to_playlist", false));
    }

    /** Picks a drawer entry; the drawer acts once it has closed. */
    private void choose(int item) {
        ((NavigationView) activity.findViewById(R.id.navView)).getMenu().performIdentifierAction(item, 0);
        // 300 ms gives the drawer time to close, after which the chosen entry acts.
        PlayerHost.idleFor(Duration.ofMillis(300));
    }

    @Test
    public void drawerOpensEachPlaceAndItsHeaderShowsWhatPlays() {
        // Row 1 is Green Fields, by Ben.
        playSongsRow(1);
        View header = ((NavigationView) activity.findViewById(R.id.navView)).getHeaderView(0);
        assertEquals("Green Fields", ((TextView) header.findViewById(R.id.textNavTitle)).getText().toString());
        assertEquals("Ben", ((TextView) header.findViewById(R.id.textNavSubtitle)).getText().toString());

        Fragment library = activity.getSupportFragmentManager().findFragmentByTag("TabMusiFragment");
        choose(R.id.nav_library);
        // Choosing Library puts a new fragment under the same tag instead of keeping the old one.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TabMusiFragment") != library);
        choose(R.id.nav_play_queue);
        assertEquals(QueueActivityMusi.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        choose(R.id.nav_rate);
        // The rate entry opens an intent whose data is the configured store URL.
        assertEquals(AppConfig.storeUrl, shadowOf(activity).getNextStartedActivity().getDataString());
        choose(R.id.nav_sleep_timer);
        assertEquals("Sleep timer", LibraryScreensTest.dialog().getTitleView().getText().toString());
        choose(R.id.nav_equalizer);
        Intent equalizer = shadowOf(activity).getNextStartedActivity();
        assertEquals(EqualizerMusiActivity.class.getName(), equalizer.getComponent().getClassName());
        // The equalizer screen is given the player's audio session through this extra.
        assertTrue(equalizer.hasExtra("audio_session_id"));
    }

    /** Hands every started service intent to the service, as the system does. */
    private void runStartedServices() {
        Intent start;
        // Robolectric only records startService calls, so the loop drains that record until it
        // returns null.
        while ((start = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // Delivered with flags 0 and start id 1.
            service.withIntent(start).startCommand(0, 1);
        }
        PlayerHost.idle();
    }

    private void setSleepTimer() {
        choose(R.id.nav_sleep_timer);
        MaterialDialog dialog = LibraryScreensTest.dialog();
        // The 15-minute button must change the label to 15 min before the positive button saves
        // the timer.
        dialog.findViewById(R.id.btn15).performClick();
        assertEquals("15 min", ((TextView) dialog.findViewById(R.id.textSleepTimer)).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void sleepTimerStopsThePlayerAfterItsMinutesAndCancelClearsIt() {
        playSongsRow(0);
        setSleepTimer();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 15 × 60000 = 900000 ms after now, with one second of tolerance for time that passed
        // during setup.
        assertEquals(System.currentTimeMillis() + 15 * 60000, alarm.getTriggerAtMs(), 1000);

        choose(R.id.nav_sleep_timer);
        // After 2 more seconds about 14:58 remains, so only the "14:5" prefix is checked, which
        // leaves room for the seconds.
        PlayerHost.idleFor(Duration.ofSeconds(2));
        assertTrue(LibraryScreensTest.dialog().getActionButton(DialogAction.NEGATIVE).getText().toString().startsWith("Cancel timer (14:5"));

        // Firing the alarm only queues a service start; runStartedServices delivers it, after
        // which the service stops itself and the saved timer falls to 0.
        alarms.fireAlarm(alarm);
        PlayerHost.idle();
        runStartedServices();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, InventoryStore.getInstance().getSleepTimer(activity));

        setSleepTimer();
        choose(R.id.nav_sleep_timer);
        // The negative button of a running timer cancels the alarm and sets the saved timer back
        // to 0.
        LibraryScreensTest.dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, InventoryStore.getInstance().getSleepTimer(activity));
    }

    private EqualizerMusiActivity openEqualizer() {
        choose(R.id.nav_equalizer);
        // As with the queue screen, the activity is built from the intent the drawer recorded.
        EqualizerMusiActivity screen = Robolectric.buildActivity(EqualizerMusiActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PlayerHost.idle();
        return screen;
    }

    /** The equalizer the service attaches to its player, made anew when the service restarts. */
    private Equalizer restartedServiceEqualizer() {
        service.destroy();
        service = Phone.bindPlayer();
        // The equalizer is read from the service's private field, so the check covers what the
        // restarted player applies and not what the screen shows.
        return ReflectionHelpers.getField(service.get(), "equalizer");
    }

    @Test
    public void equalizerChoicesAreSavedAndAppliedByTheServiceAfterARestart() {
        playSongsRow(0);
        EqualizerMusiActivity screen = openEqualizer();
        LinearLayout bands = (LinearLayout) screen.findViewById(R.id.layout_bands);
        // Ten children for five bands; the assertions treat child 2k as a frequency label and
        // child 2k+1 as the group holding band k's seek bar.
        assertEquals(10, bands.getChildCount());
        assertEquals("60 Hz", ((TextView) bands.getChildAt(0)).getText().toString());
        Spinner presets = (Spinner) screen.findViewById(R.id.list_preset);
        assertEquals(Arrays.asList("Normal", "Rock", "Jazz", "Custom"), Arrays.asList(presets.getAdapter().getItem(0), presets.getAdapter().getItem(1), presets.getAdapter().getItem(2), presets.getAdapter().getItem(3)));

        click(screen.findViewById(R.id.switch1));
        // Turning the switch on and picking preset 1 (Rock) are both saved, and the restarted
        // service applies them: band 0 is at 500.
        presets.setSelection(1);
        PlayerHost.idleFor(Duration.ofSeconds(1));
        Equalizer applied = restartedServiceEqualizer();
        assertTrue(applied.getEnabled());
        assertEquals(1, applied.getCurrentPreset());
        assertEquals(500, applied.getBandLevel((short) 0));

        screen = openEqualizer();
        SeekBar band = (SeekBar) ((ViewGroup) ((LinearLayout) screen.findViewById(R.id.layout_bands)).getChildAt(5)).getChildAt(1);
        // A bar's progress is its band level plus 1500, so 1400 means Rock sets band 2 (child 5)
        // to -100.
        assertEquals(1500 - 100, band.getProgress());
        band.setProgress(1500 + 700);
        // setProgress from code counts as a change not made by the user, so the listener is called
        // with fromUser set to true.
        shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, band.getProgress(), true);
        PlayerHost.idleFor(Duration.ofSeconds(1));
        // A manual change saves all five levels joined by colons, with band 2 now at 700 (progress
        // 2200 − 1500), and moves the preset spinner to position 3, Custom.
        assertEquals("500:300:700:300:500", InventoryStore.getInstance().getEqualizerParams(activity));
        applied = restartedServiceEqualizer();
        assertEquals(700, applied.getBandLevel((short) 2));
        assertEquals("500:300:700:300:500", InventoryStore.getInstance().getEqualizerParams(activity));
        assertEquals(3, ((Spinner) openEqualizer().findViewById(R.id.list_preset)).getSelectedItemPosition());
    }

    /** Waits up to 10 s for the widget to show a title: Glide loads the art in its own threads first. */
    private static View widgetShowing(AppWidgetManager widgets, int widget, String title) throws InterruptedException {
        return widgetShowing(widgets, widget, title, 0);
    }

    /** Waits until the widget shows the title and, unless it is 0, the play button's image. */
    private static View widgetShowing(AppWidgetManager widgets, int widget, String title, int playImage) throws InterruptedException {
        // Each pass sleeps 50 ms and then runs the main looper, at most 200 times; when playImage
        // is nonzero, the image's source resource id must also match.
        for (int i = 0; i < 200 && !(title.equals(text(shadowOf(widgets).getViewFor(widget), R.id.textTitle))
                && (playImage == 0 || playImage == shadowOf(((ImageView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId())); i++) {
            Thread.sleep(50);
            PlayerHost.idle();
        }
        // Returns the widget's current view even if the wait timed out, so the caller's assertion
        // reports the mismatch.
        return shadowOf(widgets).getViewFor(widget);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void inTheBackgroundTheNotificationAndWidgetDriveTheServiceAndARestartResumes() throws Exception {

        AppWidgetManager widgets = AppWidgetManager.getInstance(activity.getApplicationContext());
        int widget = shadowOf(widgets).createWidget(StandardWidgetMusi.class, R.layout.widget_standard_musiplayer);
        // Every widget update rebuilds the whole view, so partial updates cannot leave a view that
        // looks correct only because of an earlier push.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        playSongsRow(2);
        View widgetView = widgetShowing(widgets, widget, "Red Sky");
        assertEquals(Arrays.asList("Red Sky", "Anna"), Arrays.asList(text(widgetView, R.id.textTitle), text(widgetView, R.id.textArtist)));

        // Putting the activity in the background leaves the service with its foreground
        // notification as the control for playback.
        activityController.pause().stop();
        PlayerHost.idle();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Red Sky", notification.extras.getString(Notification.EXTRA_TITLE));
        // Action 2 skips from Red Sky to Yellow Sun; its pending intent starts the service, which
        // runStartedServices then delivers.
        notification.actions[2].actionIntent.send();
        runStartedServices();
        assertEquals("Yellow Sun", text(widgetShowing(widgets, widget, "Yellow Sun"), R.id.textTitle));

        shadowOf(widgets).getViewFor(widget).findViewById(R.id.imgPlayPause).performClick();
        runStartedServices();
        // The paused state is read from InventoryStore, where the service saves it.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, InventoryStore.getInstance().getSongState(activity));
        // Each push replaces the whole widget: the paused one still shows its song.
        View pausedWidget = widgetShowing(widgets, widget, "Yellow Sun", R.drawable.ic_play_arrow_black_48dpoo);
        assertEquals(R.drawable.ic_play_arrow_black_48dpoo, shadowOf(((ImageView) pausedWidget.findViewById(R.id.imgPlayPause)).getDrawable()).getCreatedFromResId());
        assertEquals("Yellow Sun", text(pausedWidget, R.id.textTitle));
        // Pausing keeps a single notification posted, not a second one.
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size() == 1);

        // Seek into the song; swiping the notification away stops the service, which keeps the place.
        MediaControllerCompat.getMediaController(activity).getTransportControls().seekTo(90000);
        PlayerHost.idle();
        notification = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The delete intent fires when the notification is swiped away.
        notification.deleteIntent.send();
        runStartedServices();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        service.destroy();
        service = Phone.bindPlayer();
        activity = Robolectric.buildActivity(MainActivityMusi.class).setup().get();
        PlayerHost.idle();
        // After both restarts the full queue and Yellow Sun come back, and playing resumes at
        // 90000 ms, shown as 1:30.
        assertEquals(Arrays.asList("Blue Train", "Green Fields", "Red Sky", "Yellow Sun"), queue());
        assertEquals("Yellow Sun", text(R.id.textTitleFull));
        click(panel().findViewById(R.id.btnPlay));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("1:30", text(R.id.textDurationNow));
    }

    @Test
    public void onAFreshInstallSongsQueueUpBeforeAnyHasPlayed() {
        // With nothing played yet, Play next puts Red Sky first and Add to queue appends Blue
        // Train after it.
        LibraryScreensTest.rowMenu(songsList(), 2, R.id.menu_play_next);
        LibraryScreensTest.rowMenu(songsList(), 0, R.id.menu_add_to_queue);
        assertEquals(Arrays.asList("Red Sky", "Blue Train"), queue());
        click(panel().findViewById(R.id.btnPlaylist));
        QueueActivityMusi queueScreen = Robolectric.buildActivity(QueueActivityMusi.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PlayerHost.idle();
        RecyclerView list = (RecyclerView) queueScreen.findViewById(R.id.songList);
        click(list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("Red Sky", text(R.id.textTitleFull));
    }

    @Test
    public void aSavedSongThatCannotBePreparedIsDroppedWhenTheServiceRestarts() {
        playSongsRow(1);
        // The URI of the playing song is built from its MediaStore id; ShadowMediaPlayer then
        // throws on that source, so preparing it fails once the service restarts.
        Uri greenFields = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, InventoryStore.getInstance().getCurrentSong(activity).getId());
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity.getApplicationContext(), greenFields), new IOException("unreadable"));
        service.destroy();
        service = Phone.bindPlayer();
        // The unreadable Green Fields is removed, and the song after it becomes current.
        assertEquals(Arrays.asList("Blue Train", "Red Sky", "Yellow Sun"), queue());
        assertEquals("Red Sky", InventoryStore.getInstance().getCurrentSong(activity).getTitle());
    }

    /** Plays a song through to its end. */
    private void finishSong() {
        // 201 s is the 3:21 the panel shows for Red Sky.
        PlayerHost.idleFor(Duration.ofSeconds(201));
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheLastSong() {
        playSongsRow(3);
        finishSong();
        // With repeat at 0, finishing the last song stops playback and leaves it showing.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertEquals("Yellow Sun", text(R.id.textTitleFull));

        InventoryStore.getInstance().setRepeatMode(activity, 2);
        playSongsRow(3);
        finishSong();
        // Mode 2 starts the same song again; mode 1 wraps from the last song to the first.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("Yellow Sun", text(R.id.textTitleFull));

        InventoryStore.getInstance().setRepeatMode(activity, 1);
        finishSong();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("Blue Train", text(R.id.textTitleFull));
    }

    @Test
    public void audioFocusAndUnpluggedHeadphonesPauseAndAShortLossResumes() {
        playSongsRow(0);
        // A transient loss pauses, and regaining focus resumes.
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        PlayerHost.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        PlayerHost.idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // The noisy broadcast that the system sends when headphones are unplugged pauses playback,
        // and a later focus gain does not resume it.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        PlayerHost.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        PlayerHost.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    /** A device whose equalizer offers bands but no presets. */
    @Implements(Equalizer.class)
    public static class PresetlessEqualizer extends DeviceEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The request's first int names the parameter; it is read at an absolute index from a
            // duplicate in native order, so the original buffer's position and order are left as
            // they were.
            if (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_GET_NUM_OF_PRESETS) {
                // Reports 0 presets as a short, and leaves every other query to the parent class.
                return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    @Test
    @Config(shadows = PresetlessEqualizer.class)
    public void withoutPresetsTheBandsAreTheCustomSetting() {
        playSongsRow(0);
        EqualizerMusiActivity screen = openEqualizer();
        // With no presets the preset list is hidden, but the bands can still be changed.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.list_preset).getVisibility());
        // Child 1 holds band 0's bar; progress 1200 is a level of -300.
        SeekBar band = (SeekBar) ((ViewGroup) ((LinearLayout) screen.findViewById(R.id.layout_bands)).getChildAt(1)).getChildAt(1);
        band.setProgress(1500 - 300);
        shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, band.getProgress(), true);
        assertEquals("-300:0:0:0:0", InventoryStore.getInstance().getEqualizerParams(activity));
        assertEquals(-300, restartedServiceEqualizer().getBandLevel((short) 0));
        // The saved preset reads "0" when only bands are set.
        assertEquals("0", InventoryStore.getInstance().getEqualizerPreset(activity));
    }
}
