/*
 * Builds an equalizer screen on an android.media.audiofx.Equalizer attached to the audio session
 * id passed in the intent, and keeps its settings in InventoryStore. onCreate first creates one
 * labelled seek bar per band. It then fills the preset spinner with the device presets plus a
 * final custom entry, applies the stored on/off flag, and last reapplies the stored preset or the
 * stored custom levels. Moving a seek bar writes that band's level, saves all levels as a colon
 * separated string and selects the custom entry. Picking a spinner entry applies a preset or the
 * saved custom levels and moves the bars to match.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer;

import android.content.Context;
import android.graphics.Typeface;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velsavia.freemusidownapp.AdFrequencyManager;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.BaseMusicActivity;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.StringChecks;
import com.velsavia.freemusidownapp.R;

import java.util.ArrayList;

public class EqualizerMusiActivity extends BaseMusicActivity {
    private Equalizer equalizer;
    /**
     * Band level range reported by the equalizer, in millibels; seek bar progress is kept as an
     * offset from minBandLevel.
     */
    private short minBandLevel;
    private short maxBandLevel;
    /**
     * Stays 0 when the equalizer reports no bands, which leaves bandSeekBars empty and makes
     * saveBandLevels return early.
     */
    private short bandCount;
    private int audioSessionId;
    private LinearLayout bandsContainer;
    private AppCompatSpinner presetSpinner;
    private SwitchCompat equalizerSwitch;
    /**
     * Device preset names followed by one custom entry, so the last index stands for the custom
     * levels.
     */
    private String[] presetNames;
    private String[] bandLevelValues;
    /**
     * Index i holds the seek bar of band i, which restoreCustomLevels and the spinner listener
     * rely on when they move bars by band number.
     */
    private ArrayList<AppCompatSeekBar> bandSeekBars = new ArrayList<AppCompatSeekBar>();
    public Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer_musicplayer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.equalizer));

        bandsContainer = (LinearLayout) findViewById(R.id.layout_bands);
        presetSpinner = (AppCompatSpinner) findViewById(R.id.list_preset);
        equalizerSwitch = (SwitchCompat) findViewById(R.id.switch1);
        equalizerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AdFrequencyManager.showRotatingInterstitial(getApplicationContext());

                // The flag is stored before updateEnabledState runs, because that method reads it
                // back from the store rather than from the switch.
                InventoryStore.getInstance().setEqualizerEnabled(EqualizerMusiActivity.this, equalizerSwitch.isChecked());
                updateEnabledState();
            }
        });
        // Falls back to session 0 when the caller passes no extra.
        audioSessionId = getIntent().getIntExtra("audio_session_id", 0);
        // Order matters: the spinner setup and restoreSavedPreset use the equalizer, band range
        // and seek bars created here, and restoreSavedPreset also needs presetNames to find the
        // custom index.
        createBandViews();
        setupPresetSpinner();
        updateEnabledState();
        restoreSavedPreset();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the audio effect's engine resources, since the effect would otherwise outlive the
        // screen.
        if (equalizer != null)
            equalizer.release();
        if (bandSeekBars != null) {
            bandSeekBars.clear();
            bandSeekBars = null;
        }
    }

    private void createBandViews() {
        equalizer = new Equalizer(0, audioSessionId);
        equalizer.setEnabled(InventoryStore.getInstance().isEqualizerEnabled(this));
        bandCount = equalizer.getNumberOfBands();
        // With no bands or no usable level range, no band views are built, but the equalizer stays
        // created and the enabled state is still applied to it.
        if (bandCount == 0) {
            return;
        }
        short[] bandLevelRange = equalizer.getBandLevelRange();
        if (bandLevelRange == null || bandLevelRange.length < 2) {
            return;
        }
        minBandLevel = bandLevelRange[0];
        maxBandLevel = bandLevelRange[1];
        TextView label;
        LinearLayout row;
        TextView minDbLabel;
        TextView maxDbLabel;
        LinearLayout.LayoutParams seekBarParams;
        AppCompatSeekBar seekBar;
        for (short i = 0; i < bandCount; i++) {
            label = new TextView(this);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            label.setLayoutParams(params);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz: a 60000 mHz center
            // reads "60 Hz".
            label.setText((equalizer.getCenterFreq(i) / 1000) + " Hz");
            label.setTextColor(getResources().getColor(R.color.black));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            bandsContainer.addView(label);

            row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            minDbLabel = new TextView(this);
            minDbLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Levels are millibels; integer division by 100 truncates to whole dB, so -1500 shows
            // as "-15 dB".
            minDbLabel.setText((minBandLevel / 100) + " dB");
            minDbLabel.setTextColor(getResources().getColor(R.color.black));
            minDbLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            maxDbLabel = new TextView(this);
            maxDbLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            maxDbLabel.setText((maxBandLevel / 100) + " dB");
            maxDbLabel.setTextColor(getResources().getColor(R.color.black));
            maxDbLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            seekBarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            seekBarParams.weight = 1;
            seekBar = new AppCompatSeekBar(this);
            seekBar.setLayoutParams(seekBarParams);
            // Progress runs from 0 to the range width: for a -1500..1500 range the max is 3000,
            // and a current level of 300 sets progress 1800.
            seekBar.setMax(maxBandLevel - minBandLevel);
            seekBar.setProgress(equalizer.getBandLevel(i) - minBandLevel);
            seekBar.setOnSeekBarChangeListener(new BandSeekListener(i));
            bandSeekBars.add(seekBar);
            row.addView(minDbLabel);
            row.addView(seekBar);
            row.addView(maxDbLabel);
            bandsContainer.addView(row);
        }
    }

    private void setupPresetSpinner() {
        if (equalizer == null)
            presetSpinner.setVisibility(View.INVISIBLE);
        else {
            short eqPresetCount = equalizer.getNumberOfPresets();
            if (eqPresetCount > 0) {
                // One slot past the presets holds the custom entry: 5 presets give 6 names, with
                // index 5 meaning custom.
                presetNames = new String[eqPresetCount + 1];
                for (short i = 0; i < eqPresetCount; ++i)
                    presetNames[i] = equalizer.getPresetName(i);
                presetNames[eqPresetCount] = getString(R.string.custom);
                PresetAdapter presetAdapter = new PresetAdapter(this, R.layout.item_preset_name_musicplayer, presetNames, typeface);
                presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                presetSpinner.setAdapter(presetAdapter);
                presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The chosen index is stored as text, which restoreSavedPreset parses back
                        // on the next start.
                        InventoryStore.getInstance().setEqualizerPreset(EqualizerMusiActivity.this, String.valueOf(position));
                        // Any index below the last is a device preset; the last one reloads the
                        // saved custom levels.
                        if (position < presetNames.length - 1)
                            equalizer.usePreset((short) position);
                        else
                            restoreCustomLevels();
                        // The bars are moved in code, so their listeners see fromUser false and
                        // don't save levels or change the selection again.
                        for (short i = 0; i < bandCount; i++) {
                            bandSeekBars.get(i).setProgress(equalizer.getBandLevel(i) - minBandLevel);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                // Without presets the custom entry is the only one, at index 0.
                presetNames = new String[]{getString(R.string.custom)};
                presetSpinner.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateEnabledState() {
        // The stored flag drives the spinner, the effect, each seek bar and the switch, keeping
        // all of them in the same state.
        boolean enabled = InventoryStore.getInstance().isEqualizerEnabled(this);
        presetSpinner.setEnabled(enabled);
        if (equalizer != null) {
            equalizer.setEnabled(enabled);
        }
        if (bandSeekBars.size() > 0)
            for (int i = 0; i < bandSeekBars.size(); i++) {
                bandSeekBars.get(i).setEnabled(enabled);
            }
        equalizerSwitch.setChecked(enabled);

    }

    private void restoreSavedPreset() {
        if (equalizer == null)
            return;
        String savedPresetIndexStr = InventoryStore.getInstance().getEqualizerPreset(this);
        boolean presetRestored = false;
        if (!StringChecks.isEmpty(savedPresetIndexStr)) {
            if (StringChecks.isNumeric(savedPresetIndexStr)) {
                short savedPresetIndex = Short.parseShort(savedPresetIndexStr);
                short eqPresetCount = equalizer.getNumberOfPresets();
                // A stored index counts as a device preset only when 0 <= index < preset count;
                // the custom index equals the count, so with 5 presets a stored "5" falls through
                // to the custom levels.
                if (eqPresetCount > 0 && savedPresetIndex < eqPresetCount && savedPresetIndex >= 0) {
                    presetRestored = true;
                    equalizer.usePreset(savedPresetIndex);
                    presetSpinner.setSelection(savedPresetIndex);
                }
            }
        }
        if (!presetRestored)
            restoreCustomLevels();
    }

    private void restoreCustomLevels() {
        if (equalizer == null)
            return;
        String bandLevelsString = InventoryStore.getInstance().getEqualizerParams(this);
        if (!StringChecks.isEmpty(bandLevelsString)) {
            // Splits the "level:level:..." form written by saveBandLevels; entry i goes to band i
            // and to its seek bar.
            bandLevelValues = bandLevelsString.split(":");
            if (bandLevelValues.length > 0) {
                int i = 0;
                for (String value : bandLevelValues) {
                    equalizer.setBandLevel((short) i, Short.parseShort(bandLevelValues[i]));
                    bandSeekBars.get(i).setProgress(Short.parseShort(bandLevelValues[i]) - minBandLevel);
                    i++;
                }
                // Loading custom levels also selects the custom entry and stores it as the current
                // preset.
                presetSpinner.setSelection(presetNames.length - 1);
                InventoryStore.getInstance().setEqualizerPreset(EqualizerMusiActivity.this, String.valueOf(presetNames.length - 1));
            }
        }
    }

    private void saveBandLevels() {
        if (equalizer == null || bandCount <= 0)
            return;
        String bandLevelsToSave = "";
        for (short i = 0; i < bandCount; i++) {
            // Produces one level per band joined by colons, e.g. three bands at -300, 0 and 600
            // give "-300:0:600".
            bandLevelsToSave += equalizer.getBandLevel(i);
            if (i < bandCount - 1)
                bandLevelsToSave += ":";
        }
        // Any manual change makes the custom entry the stored preset.
        InventoryStore.getInstance().setEqualizerPreset(EqualizerMusiActivity.this, String.valueOf(presetNames.length - 1));
        InventoryStore.getInstance().setEqualizerParams(this, bandLevelsToSave);
    }

    /**
     * Bound to one band index, so each seek bar writes only its own band.
     */
    class BandSeekListener implements SeekBar.OnSeekBarChangeListener {

        final short band;

        BandSeekListener(short band) {
            this.band = band;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the effect; setProgress calls made when a preset is picked
            // pass fromUser false and are ignored here.
            if (fromUser) {
                // Turns progress back into millibels: progress 1800 with a minimum of -1500 sets
                // the band to 300.
                equalizer.setBandLevel(band, (short) (minBandLevel + progress));
                // Saving before selecting the custom entry means that if the spinner listener runs
                // for it, restoreCustomLevels reads the levels just written.
                saveBandLevels();
                presetSpinner.setSelection(presetNames.length - 1);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Spinner adapter that shows each preset name in the given typeface in the closed spinner; the
     * drop-down rows use the resource set by the activity and the base ArrayAdapter's handling.
     */
    public static class PresetAdapter extends ArrayAdapter<String> {
        private Context context;
        private String[] presetNames;
        private Typeface typeface;

        PresetAdapter(Context context, int textViewResourceId, String[] objects, Typeface typeface) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.presetNames = objects;
            this.typeface = typeface;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; the holder travels with the
            // view as its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_preset_name_musicplayer, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.nameView.setText(presetNames[position]);
            holder.nameView.setTypeface(typeface);
            return convertView;
        }

        private static class ViewHolder {
            TextView nameView;
        }

    }

}
