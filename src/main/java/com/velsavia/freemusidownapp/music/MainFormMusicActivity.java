/*
 * Pass-through launcher that copies the extra keyed by string_from_name onto an intent for
 * MusicMainActivity and adds a fixed start key and value. It then opens that activity, finishes
 * itself and initialises the mobile ads SDK.
 */
package com.velsavia.freemusidownapp.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velsavia.freemusidownapp.AppConfig;
import com.velsavia.freemusidownapp.R;
import com.google.android.gms.ads.MobileAds;

public class MainFormMusicActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays the loader's empty value when the intent lacks the extra or reading it throws.
        String fromName = StringLoader.getEmptyValue();
        try {
            if (getIntent() != null && getIntent().hasExtra(StringLoader.getDecodedString(this, R.string.string_from_name))) {
                fromName = getIntent().getStringExtra(StringLoader.getDecodedString(this, R.string.string_from_name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent mainIntent = new Intent(this, MusicMainActivity.class);
        mainIntent.putExtra(StringLoader.getDecodedString(this, R.string.string_from_name), fromName);
        mainIntent.putExtra(StringLoader.getDecodedString(this, R.string.string_activity_start_extra_key), StringLoader.getDecodedString(this, R.string.string_activity_start_extra_val));
        // REORDER_TO_FRONT brings a running MusicMainActivity forward instead of stacking a second
        // copy.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mainIntent);
        finish();
        MobileAds.initialize(getApplicationContext(), AppConfig.admobAppId);
    }
}
