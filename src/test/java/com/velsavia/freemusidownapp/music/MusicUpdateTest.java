/*
 * Robolectric tests of how the music screen offers an update when the config it is fed names a
 * package other than the running one. Each test sets the config JSON first, then opens the main
 * screen, so the screen reads that config as it starts. With "f", "o" and a "link" in the config,
 * a dialog is shown; its positive button saves the settings, downloads the APK once and hands it
 * to the package installer. With only "p", a snackbar over the card list opens the store page
 * instead. The host is started before every test, and the shared web server is stopped once, after
 * the last test.
 */
package com.velsavia.freemusidownapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.StubWebServer;
import standin.VideoSite;

@RunWith(RobolectricTestRunner.class)
public class MusicUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        MusicHost.start(true);
    }

    @AfterClass
    public static void stopServer() {
        StubWebServer.stop();
    }

    @Test
    public void aConfigNamingANewerPackageAsksToUpdateAndUpdateHandsTheDownloadedApkToTheInstallerAfterSavingTheSettings() throws Exception {
        // The package in "p" is not the running one, and that difference is what makes the screen
        // offer an update; "f", "o" and "link" decide that a dialog is shown and where the APK is
        // fetched from.
        MusicHost.config("{\"p\": \"com.velsavia.freemusidownapp.two\", \"f\": true, \"o\": true, \"link\": \"http://apk.example/music/app-2.apk\"}");
        MusicMainActivity home = MusicHost.open().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version of the app is ready. Please update it.", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

        // The checks below need the download and the installer hand-off to be complete, so they
        // wait until the screen is finishing rather than reading state right after the click.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MusicHost.waitFor(home::isFinishing);

        File storage = MusicMainActivity.getStorageDir(app);
        assertTrue(new File(storage, "settings.json").exists());
        // The saved file must hold the whole 22-byte body, and the request count shows the link
        // was fetched exactly once, not retried.
        assertEquals(22, new File(storage, "update.apk").length());
        assertEquals(Integer.valueOf(1), VideoSite.requests.get("/music/app-2.apk"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's own provider, mapped under external/MYT,
        // rather than a file path.
        assertEquals("content://com.velsavia.freemusidownapp.provider/external/MYT/update.apk", install.getDataString());
        // This extra is Intent.EXTRA_NOT_UNKNOWN_SOURCE, and it must be set to true.
        assertTrue(install.getBooleanExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", false));
    }

    @Test
    public void withoutTheDialogFlagTheUpdateIsASnackbarOverTheListWhoseActionOpensTheStore() throws Exception {
        MusicHost.config("{\"p\": \"com.velsavia.freemusidownapp.two\"}");
        MusicMainActivity home = MusicHost.open().get();
        // Four cards show that the list still loads under the snackbar, so the update notice does
        // not block the screen.
        assertEquals(4, MusicHost.cards(home).size());
        TextView snackbar = home.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("A new version is available", snackbar.getText().toString());

        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The store link is built from the package named in "p", not from the running app's
        // package.
        assertEquals("market://details?id=com.velsavia.freemusidownapp.two", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
