/*
 * Gives the music tests one place to set up the device and drive the app under Robolectric.
 * start() must run first in each test: it starts VideoSite and ConfigServer, clears static state,
 * and creates the player and download services that the rest of the class feeds. open() builds the
 * screens, and the view helpers then read or tap them. Every wait goes through waitFor, which also
 * hands each intent the app started a service with to player or downloads through
 * deliverServiceIntents. The two service controllers and the start id counter are static and
 * shared by every call within a test.
 */
package com.velsavia.freemusidownapp.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velsavia.freemusidownapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ConfigServer;
import standin.Phone;
import standin.VideoSite;

/**
 * What a device and the network give the music part: the video site, the config server, the media
 * store (and its scanner), media info for Robolectric's MediaPlayer (every stream lasts 200 s),
 * unless a test asks the user first the storage permissions, and the player and download
 * services, which the system binds and hands each started intent to, parcelled as between
 * processes. Each test is a new process, so the part's singletons and the file provider's paths
 * start afresh.
 */
final class MusicHost {
    /**
     * Created in start() and registered so that binding with an intent for ServicePlayMusicCustom
     * reaches its binder; tests read the running service through get().
     */
    static ServiceController<ServicePlayMusicCustom> player;
    /**
     * Created but never registered for binding, so it only sees the intents deliverServiceIntents
     * starts it with.
     */
    static ServiceController<ServiceMusicDownloadCustom> downloads;
    /**
     * Start id passed to startCommand, shared by both services and only ever incremented, so the
     * first delivered intent gets 1 and the next 2; start() does not reset it.
     */
    private static int startId;

    private MusicHost() {
    }

    /**
     * storageGranted is only passed on to Phone.start. The services are created last, after
     * Phone.start, so their onCreate runs against the device as this test has set it up.
     */
    static void start(boolean storageGranted) throws Exception {
        VideoSite.start();
        ConfigServer.start();
        // Nulling these static fields makes DbHelper, PicassoHolder and ApiKeyPool build new
        // instances on first use. Without it, a database or key list left by an earlier test in
        // the same JVM would carry over.
        for (Object[] singleton : new Object[][] {{DbHelper.class, "instance"}, {PicassoHolder.class, "instance"}, {ApiKeyPool.class, "keys"}}) {
            Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider caches the paths it reads for each authority in this static map; clearing
        // it makes the next lookup read them again for this test's files.
        Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache");
        fileProviderPaths.setAccessible(true);
        ((Map<?, ?>) fileProviderPaths.get(null)).clear();
        // Whatever an earlier run left in this static field is replaced with the same three values
        // at every start.
        SourceTask.levels = new int[] {2, 3, 10};
        Phone.start(storageGranted);
        Application app = RuntimeEnvironment.getApplication();
        Intent play = new Intent(app, ServicePlayMusicCustom.class);
        player = Robolectric.buildService(ServicePlayMusicCustom.class, play).create();
        // onBind is called once here, and its binder is what every later bindService with this
        // intent receives, so all bindings share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play, new ComponentName(app, ServicePlayMusicCustom.class), player.get().onBind(play));
        downloads = Robolectric.buildService(ServiceMusicDownloadCustom.class).create();
    }

    /** Has the config server answer the music part with this JSON. */
    static void config(String json) throws IOException {
        // The same file in the cache directory is overwritten on each call, so the last JSON given
        // is what /music/info serves.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "music.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        ConfigServer.use("/music/info", file);
    }

    /** Hands each intent that the app started a service with to that service. */
    static void deliverServiceIntents() {
        Intent started;
        // Drains every queued start; an intent for any other component is taken off the queue and
        // dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Writing the intent to a parcel and reading it back gives the service a copy, as it
            // would get across processes, so extras that cannot be parcelled fail here and not
            // only on a device.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // The copy's extras are unparcelled later, on first access, and need a class loader
            // that can find the app's own Parcelable types.
            delivered.setExtrasClassLoader(MusicHost.class.getClassLoader());
            // A result receiver crosses as a binder, which reaches the same receiver.
            for (String key : started.getExtras() == null ? new HashSet<String>() : started.getExtras().keySet()) {
                if (started.getExtras().get(key) instanceof ResultReceiver) {
                    delivered.putExtra(key, (ResultReceiver) started.getExtras().get(key));
                }
            }
            if (started.getComponent().getClassName().equals(ServicePlayMusicCustom.class.getName())) {
                player.withIntent(delivered).startCommand(0, ++startId);
            } else if (started.getComponent().getClassName().equals(ServiceMusicDownloadCustom.class.getName())) {
                downloads.withIntent(delivered).startCommand(0, ++startId);
            }
        }
    }

    static ActivityController<MusicMainActivity> open() throws InterruptedException {
        return open(null);
    }

    /**
     * Opens the part as the hub does, through MainFormMusicActivity, with the given referrer chain,
     * and waits for the first list, a dialog, or the screen to close.
     */
    static ActivityController<MusicMainActivity> open(String from) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent form = new Intent(app, MainFormMusicActivity.class);
        if (from != null) {
            form.putExtra("from", from);
        }
        Robolectric.buildActivity(MainFormMusicActivity.class, form).setup();
        // MainFormMusicActivity's setup starts MusicMainActivity, and the intent it started,
        // carrying whatever it forwards, is taken from the queue and used to build the real
        // screen.
        Intent main = shadowOf(app).getNextStartedActivity();
        ActivityController<MusicMainActivity> controller = Robolectric.buildActivity(MusicMainActivity.class, main).setup();
        // The window manager shows the screen's window (Robolectric leaves it hidden).
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        RecyclerView list = controller.get().findViewById(R.id.list_lay);
        // Besides a non-empty list, the wait also ends on a finishing screen or a showing dialog,
        // so tests of those outcomes do not run the full 10 s.
        waitFor(() -> list.getAdapter().getItemCount() > 0 || controller.get().isFinishing()
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return controller;
    }

    /** The toolbar's search box, open. */
    static SearchView searchBox(MusicMainActivity home) {
        // The search item must be the toolbar menu's first item; the main looper is idled after
        // expanding it so the action view is set up before it is returned.
        MenuItem item = ((Toolbar) home.findViewById(R.id.toolbar_lay)).getMenu().getItem(0);
        item.expandActionView();
        idle();
        return (SearchView) item.getActionView();
    }

    /** Submits a query in the search box; the system hands the search intent back to the screen. */
    static void search(ActivityController<MusicMainActivity> controller, String query) throws InterruptedException {
        // Submitting with true makes the SearchView start a search activity. Passing that intent
        // back through newIntent delivers it to the screen that is already open, and the wait then
        // lasts until the refresh spinner stops.
        searchBox(controller.get()).setQuery(query, true);
        Intent search = shadowOf(controller.get()).getNextStartedActivity();
        controller.newIntent(search);
        waitFor(() -> !((SwipeRefreshLayout) controller.get().findViewById(R.id.swipe_container)).isRefreshing());
    }

    /** Pulls the list down, as a finger does. */
    static void pull(MusicMainActivity home) throws Exception {
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_container);
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, so no touch gestures need to be simulated.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    /** Lets a drawer's slide run to its end. */
    static void settle(DrawerLayout drawers) {
        // 20 steps of 50 ms move the device clock by 1 s in all. Each step calls computeScroll so
        // the drawer's drag helper advances its slide.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawers.computeScroll();
        }
    }

    /** The list of the drawer that holds the given fragment. */
    static RecyclerView drawerList(MusicMainActivity home, int fragmentId) {
        // The fragment must be attached and have a view, and its layout must hold a list with id
        // drawerList.
        return home.getSupportFragmentManager().findFragmentById(fragmentId).getView().findViewById(R.id.drawerList);
    }

    /** The titles of a drawer's rows. */
    static List<String> drawerRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each title is read from a freshly bound row, so rows not laid out on screen are
            // included.
            rows.add(((TextView) row(list, i).findViewById(R.id.item_name)).getText().toString());
        }
        return rows;
    }

    /** A result card's button as the card shows it now; tapping it taps the card's. */
    static AppCompatButton button(MusicMainActivity home, String title, int buttonId) {
        RecyclerView list = home.findViewById(R.id.list_lay);
        TrackCardAdapter adapter = (TrackCardAdapter) list.getAdapter();
        // Returns the first card whose title matches exactly; a title seen twice gives the earlier
        // card.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).title.equals(title)) {
                return row(list, i).findViewById(buttonId);
            }
        }
        throw new AssertionError("no card " + title);
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the device clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 10 s for work that runs on threads of its own; the device's clock moves on with
     * the time waited, so that the delayed messages of those threads' loopers come due.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, Duration.ofMillis(20));
    }

    /** Waits as above, with the device's clock moving on by the given step each 20 ms. */
    static void waitFor(BooleanSupplier done, Duration step) throws InterruptedException {
        // At most 500 passes of 20 ms of real sleep, so about 10 s. With a 500 ms step the device
        // clock runs 25 times faster than real time, up to 250 s over a full wait. A wait that
        // times out returns quietly, so callers assert on the state afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            deliverServiceIntents();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    /** A list's row at a position as the list shows it now, bound to a holder of its own. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder is created and bound for each call, so the view is independent of what the
        // list has laid out and is not recycled while the test holds it.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Each result card's title, channel and duration, as it shows them. */
    static List<String> cards(MusicMainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list_lay);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View card = row(list, i);
            // Each entry reads title, channel and duration joined by " | ", as in "Red Sky | Anna
            // Vale | 3:21".
            cards.add(((TextView) card.findViewById(R.id.textView)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.textView2)).getText() + " | "
                    + ((TextView) card.findViewById(R.id.duration)).getText());
        }
        return cards;
    }
}
