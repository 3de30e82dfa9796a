/*
 * What a phone gives the app's screens (host, not app), shared by the start and the tests: the
 * media store, media info for Robolectric's MediaPlayer (every song lasts 200 s), the user's yes
 * to a screen's storage request, and the local player's service, which the system creates and
 * binds when a player screen's MediaBrowser connects (Robolectric binds nothing by itself).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.velsavia.freemusidownapp.MusiAppPlayer.main.MusicServiceMusi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

public final class Phone {
    private Phone() {
    }

    /** The media store and its songs' media info; the storage permission too if the user gave it before. */
    public static void start(boolean storageGranted) {
        // Every media source here lasts 200 s and prepares with no delay, while a real MediaPlayer
        // takes the duration from the media itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** The user answers yes to the permissions the screen asked for last; false if it asked none. */
    public static boolean answerPermissionRequest(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        // Every permission the screen asked for is granted here, while a real user may refuse some
        // of them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Creates the local player's service, as the system does when a screen's MediaBrowser binds it (or after a restart), and lets that bind reach it. */
    public static ServiceController<MusicServiceMusi> bindPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, MusicServiceMusi.class);
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        ServiceController<MusicServiceMusi> service = Robolectric.buildService(MusicServiceMusi.class, browse).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, name, service.get().onBind(browse));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
