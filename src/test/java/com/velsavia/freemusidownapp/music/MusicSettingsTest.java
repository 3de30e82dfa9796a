/*
 * Checks the settings sheet's switches and the settings.json file the screen writes to shared
 * storage, which a later install reads back. The first test opens the sheet from the menu, toggles
 * one switch and reopens the sheet to see that the value was stored. The second test fills the
 * database, opens the screen with a custom config, and waits for the file. It then wipes the app's
 * data, denies storage and answers the permission request, and checks that settings, drawer rows
 * and database records come back. setUp starts the host with storage granted, and each test opens
 * the screen itself.
 */
package com.velsavia.freemusidownapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velsavia.freemusidownapp.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ConfigServer;
import standin.Phone;
import standin.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class MusicSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Unlike the other suites, the screen is not opened here, because the second test must
        // fill the database and config before the first open.
        MusicHost.start(true);
    }

    @AfterClass
    public static void stopServer() {
        StubWebServer.stop();
    }

    @Test
    public void theSettingsSheetShowsItsFourSwitchesAndSavesThem() throws Exception {
        MusicMainActivity home = MusicHost.open().get();

        PreferenceFragmentCompat sheet = openSettings(home);
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = sheet.getListView().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(((TextView) MusicHost.row(sheet.getListView(), i).findViewById(android.R.id.title)).getText().toString());
        }
        // Row titles come from freshly bound rows, so headings and switches are listed together in
        // sheet order.
        assertEquals(Arrays.asList("Downloads", "Tag downloads", "Save thumbnails", "Notifications", "Keep finished downloads",
                "Contribute", "Help improve the app"), rows);
        assertFalse(((TwoStatePreference) sheet.findPreference("settings_tag")).isChecked());
        assertFalse(((TwoStatePreference) sheet.findPreference("settings_thumb")).isChecked());
        assertTrue(((TwoStatePreference) sheet.findPreference("settings_contribute")).isChecked());

        // Adapter position 4 is "Keep finished downloads" in the list above (0 Downloads, 1 Tag
        // downloads, 2 Save thumbnails, 3 Notifications).
        sheet.getListView().findViewHolderForAdapterPosition(4).itemView.performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // the download service reads this switch
        assertTrue(prefs.getBoolean(home.getString(R.string.settings_clear_key), false));
        // Removing the sheet's parent fragment means the next openSettings builds a new sheet,
        // which must read the switch back from storage.
        sheet.getActivity().getSupportFragmentManager().beginTransaction().remove(sheet.getParentFragment()).commitNow();
        assertTrue(((TwoStatePreference) openSettings(home).findPreference("settings_clear")).isChecked());
    }

    private static PreferenceFragmentCompat openSettings(MusicMainActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_settings);
        MusicHost.idle();
        // The sheet is a child of the fragment tagged fragment_settings, held in its
        // setting_content_mn container; the looper is idled first so the click's transaction has
        // run.
        return (PreferenceFragmentCompat) home.getSupportFragmentManager().findFragmentByTag("fragment_settings")
                .getChildFragmentManager().findFragmentById(R.id.setting_content_mn);
    }

    @Test
    public void theSettingsFileWrittenBeforeAnUpdatePromptIsReadBackOnceOnAFreshInstall() throws Exception {
        File folder = MusicMainActivity.getDownloadDirectory(app);
        File song = write(new File(folder, "Blue Train.mp3"), "song");
        File video = write(new File(folder, "Night Drive.avi"), "video");
        DbHelper db = DbHelper.getInstance(app);
        // Two type 0 records, one whose file exists and one whose file was never written, plus one
        // type 1 record for the video.
        db.insertRecord("aB3dE5fG7h1", song.getPath(), "Blue Train", 0);
        db.insertRecord("gone", new File(folder, "Gone.mp3").getPath(), "Gone", 0);
        db.insertRecord("dE5fG6hI9j4", video.getPath(), "Night Drive", 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_clear", true).commit();
        // This config is served for the next open; the file is written only after that open.
        MusicHost.config("{\"p\": \"com.other.music\", \"f\": false}");

        MusicHost.open().get();
        File file = new File(MusicMainActivity.getStoragePath(app) + "/settings.json");
        // Polls until the text ends with "}", so a file still being written is not parsed; read
        // returns no bytes while the file is missing or unreadable, and the poll then keeps going.
        MusicHost.waitFor(() -> file.length() > 0 && new String(read(file)).trim().endsWith("}"));
        String text = new String(read(file), StandardCharsets.UTF_8);
        // The file opens with this comment line, yet it is parsed as a whole by JSONObject below.
        assertTrue(text.startsWith("// Music settings, read back on a new install\n"));
        JSONObject saved = new JSONObject(text);
        // Of the two type 0 records only the one whose file exists is saved, so the array holds
        // just Blue Train.
        assertEquals(1, saved.getJSONArray("tracks").length());
        assertEquals("Blue Train", saved.getJSONArray("tracks").getJSONObject(0).getString("title"));
        assertEquals(video.getPath(), saved.getJSONArray("videos").getJSONObject(0).getString("path"));
        assertTrue(saved.getJSONObject("settings").getBoolean("settings_clear"));
        // The stored switch is saved, and no packages entry is.
        assertFalse(saved.getJSONObject("settings").has("packages"));

        // A fresh install: the app's data goes, the shared storage stays; the user is asked for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // The database is closed before deletion, and the static instance is nulled so the next
        // getInstance opens a new, empty database.
        db.close();
        app.deleteDatabase("downloads.db");
        Field instance = DbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The usual config file is served again, so this open runs with default settings.
        ConfigServer.use("/music/info", new File("stubs/config/music.json"));
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MusicMainActivity home = MusicHost.open().get();
        // With storage denied, opening the screen requests the permission with code 133.
        assertEquals(133, shadowOf(home).getLastRequestedPermission().requestCode);

        Phone.answerPermissionRequest(home);
        // The toast marks the end of the restore; the stored switch and both drawers then come
        // back from the file, the right-hand drawer holding the video.
        MusicHost.waitFor(() -> "Your settings were restored".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("settings_clear", false));
        assertEquals(Collections.singletonList("Blue Train"), MusicHost.drawerRows(MusicHost.drawerList(home, R.id.fragment_drawer)));
        assertEquals(Collections.singletonList("Night Drive"), MusicHost.drawerRows(MusicHost.drawerList(home, R.id.fragment_drawer_right)));

        Phone.answerPermissionRequest(home);
        // After the second answer, background work gets 300 ms of real time and then the main
        // looper is idled, before the database is read.
        Thread.sleep(300);
        MusicHost.idle();
        // The new database holds one type 0 record again, from the restored file.
        assertEquals(1, DbHelper.getInstance(app).listByType(0).size());
    }

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Returns an empty array on any failure, so polling before the file exists does not throw.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
