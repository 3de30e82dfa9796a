/*
 * Shows the music settings screen from a preference XML resource and attaches click handlers to
 * three preferences by key. Picking search sources opens a multi-choice dialog whose ticks are
 * saved through AppSettings only on confirm. Picking the download folder launches a directory
 * chooser with request code 1, and onActivityResult checks the returned path before storing it and
 * refreshing the summary. The settings object is created in onCreate before setupPreferences runs,
 * because the handlers and the summary refresh all read or write it.
 */
package com.velsavia.freemusidownapp.TinyMusic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.velsavia.freemusidownapp.FacebookAds;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.apache.commons.lang3.ArrayUtils;

public class SettingsMusicActivity extends PreferenceActivity {

    /**
     * Holds the summary text from the XML, so each refresh appends the current folder to that
     * original text rather than to the last refresh's result: "Folder\n/a" becomes "Folder\n/b",
     * not "Folder\n/a\n/b".
     */
    private String downloadDirSummary = "";
    private AppSettings settings;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_tiny_musi);
        // Must be assigned before setupPreferences, which calls updateDirectorySummary and so
        // reads the saved folder.
        settings = new AppSettings(this);
        setupPreferences();
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Only the action bar home item is handled, by closing the screen. Any other item returns
        // false so default handling goes on.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    private void setupPreferences() {
        // findPreference returns null for a key that is not in the XML, so these keys must match
        // settings_tiny_musi.
        final Preference sourcesPref = findPreference("search_sources");
        sourcesPref.setOnPreferenceClickListener(searchSourcesListener);



        final Preference aboutPref = findPreference("about");
        aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                settings.showAbout();
                // Returning false leaves the click unhandled, so the preference's default click
                // behaviour still runs.
                return false;
            }
        });

        final Preference downloadDirPref = findPreference("song_download_directory");
        // Read once, before the first update changes the summary.
        downloadDirSummary = downloadDirPref.getSummary().toString();
        updateDirectorySummary();

        downloadDirPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                FacebookAds.setupFacebookInterstitial(getApplicationContext());
                final Intent chooserIntent = new Intent(SettingsMusicActivity.this, DirectoryChooserActivity.class);

                final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .newDirectoryName("tinytunesdownloads")
                        .allowNewDirectoryNameModification(true)
                        .allowReadOnlyDirectory(true)
                        .build();

                // The chooser reads its options from the "config" extra.
                chooserIntent.putExtra("config", config);

                // onActivityResult matches on this request code 1.
                startActivityForResult(chooserIntent, 1);
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // A result code of 1 means a folder was picked. Any other code, such as a cancel, is
            // ignored.
            if(resultCode == 1) {
                final String path = data.getStringExtra("selected_dir");

                try {
                    String validityProblem = null;
                    final File dir = new File(path);
                    // Checks run in order and only the first failure is reported as a toast.
                    // Nothing is saved unless all three checks pass.
                    if (!dir.exists()) {
                        validityProblem = getResources().getString(R.string.location_does_not_exists, path);
                    } else if (!dir.isDirectory()) {
                        validityProblem = getResources().getString(R.string.location_not_directory, path);
                    } else if (!dir.canWrite()) {
                        validityProblem = getResources().getString(R.string.location_not_writable, path);
                    }

                    if (validityProblem != null) {
                        Toast.makeText(this, validityProblem, Toast.LENGTH_LONG).show();
                    } else {
                        // Saved first, so the refresh below reads the new path back from settings.
                        settings.setSongDownloadDirectory(path);
                        updateDirectorySummary();
                    }

                } catch (Exception ex) {
                }
            }
        }
    }

    private void updateDirectorySummary() {
        final Preference downloadDirPref = findPreference("song_download_directory");
        downloadDirPref.setSummary(downloadDirSummary + "\n" + settings.getSongDownloadDirectory());
    }
    private final OnPreferenceClickListener searchSourcesListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final List<String> labels = new ArrayList<>();
            final List<Boolean> selected = new ArrayList<>();
            final List<SearchSource> sources = new ArrayList<>();

            final List<SearchSource> currentSources = settings.getSearchSources();

            // UNKNOWN is skipped. The three lists grow together, so dialog row i maps to
            // sources.get(i) and selected.get(i).
            for (SearchSource source : SearchSource.values()) {
                if(source == SearchSource.UNKNOWN) {
                    continue;
                }
                sources.add(source);
                // Labels are numbered by position, not by enum ordinal, so the first source after
                // UNKNOWN is skipped still shows number 1.
                labels.add(getResources().getString(R.string.source) + " " + '\u2192' + " " + (labels.size() + 1));
                selected.add(currentSources.contains(source));
            }

            // The dialog takes a primitive boolean array, so the boxed values are unboxed through
            // this array.
            final Boolean[] selectedArray = selected.toArray(new Boolean[0]);

            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsMusicActivity.this);
            builder.setTitle(R.string.choose_search_engines_title)
                    .setMultiChoiceItems(labels.toArray(new CharSequence[0]), ArrayUtils.toPrimitive(selectedArray), new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Ticks change only this list. Nothing is saved until OK is pressed.
                            selected.set(which, isChecked);
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            FacebookAds.setupFacebookInterstitial(getApplicationContext());
                            final List<SearchSource> newSources = new ArrayList<SearchSource>();
                            // Collects the ticked sources in enum order. If none are ticked, an
                            // empty list is saved.
                            for (int i = 0; i < selected.size(); i++) {
                                if (selected.get(i)) {
                                    newSources.add(sources.get(i));
                                }
                            }
                            settings.setSearchSources(newSources);
                        }

                    })
                    .setNegativeButton(getResources().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel discards the ticks, because the lists are rebuilt from saved
                            // settings each time the dialog opens.
                            FacebookAds.setupFacebookInterstitial(getApplicationContext());
                        }
                    });

            final AlertDialog dialog = builder.create();
            dialog.show();

            return false;
        }
    };
}
