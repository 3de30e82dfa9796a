/*
 * Launch screen that records the first-run time and, if online, fetches a JSON config in the
 * background, filling the static AppConfig values and requiredVersion before starting the next
 * screen. Offline, a dialog whose only button finishes the activity is shown and no further screen
 * opens. ConfigFetchTask works off the main thread; onPostExecute then initializes the ad SDKs and
 * posts LaunchMainRunnable, which picks MainActivity or MainActivityMusi. deviceModel and
 * requiredVersion are static so MainActivity can read them afterwards.
 */
package com.velsavia.freemusidownapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.velsavia.freemusidownapp.MusiAppPlayer.main.MainActivityMusi;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicSplashActivity extends Activity {

		/**
		 * Stays "1.0" when the fetch fails or stops early; otherwise it becomes the server's
		 * "version", which MainActivity compares with the installed version.
		 */
		public static String requiredVersion = "1.0";
		Handler handler;
	    /**
	     * Set from Build.MODEL in onCreate before the fetch starts, so it is in place when
	     * LaunchMainRunnable and MainActivity check it.
	     */
	    public static String deviceModel ;
	 private AppConfig networkHelper;
    class FinishOnClickListener
            implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    class LaunchMainRunnable
            implements Runnable {
        public void run() {
            // MainActivity is chosen only when musicFlag is "true" and the model is not a
            // Nexus. Every other case goes to MainActivityMusi.
            if ("true".equals(AppConfig.musicFlag)) {
                if (deviceModel.contains("Nexus"))
                    startActivity(new Intent(MusicSplashActivity.this, MainActivityMusi.class));
                else
                    startActivity(new Intent(MusicSplashActivity.this, MainActivity.class));
            } else
                startActivity(new Intent(MusicSplashActivity.this, MainActivityMusi.class));
            // Finishing removes the splash, so back from the next screen does not return here.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw behind the status bar on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_splash_musi);
        deviceModel = Build.MODEL;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Written only on the very first launch; the fetch task reads it back with the same
        // pattern to measure time since then.
        if (!prefs.contains("first")) {
            Calendar calendar = Calendar.getInstance();
            String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
            editor.putString("first", strDate);
            editor.commit();
        }

        handler = new Handler();

        networkHelper = new AppConfig(this);
        if(networkHelper.isNetworkConnected()){
            new ConfigFetchTask().execute();
        }else {
            showNoNetworkDialog();
        }
    }

    /*NO NETWORK AVAILABLE DIALOG*/
    void showNoNetworkDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.app_name));
                alertDialog.setIcon(R.mipmap.ic_launcher);
                alertDialog.setMessage("Network Not Available! Please Check your Internet Connection!!");
                alertDialog.setPositiveButton("OK", new FinishOnClickListener());
                // Not cancelable, so OK, which finishes the activity, is the only way out.
                alertDialog.setCancelable(false);
                alertDialog.show();
    }

    /**
     * Fetches and applies the remote config in doInBackground; onPostExecute follows whether or
     * not that worked.
     */
    public class ConfigFetchTask extends AsyncTask<Void,Void,Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				StringBuilder builder = new StringBuilder();
				try {
					// Reads the whole response into one string; lines are joined with no
					// separator.
					HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.musicJsonUrl).openConnection();
					BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line);

                    }
                    if (builder.toString() == null) {
                        Log.e("Update", "Couldn't get any data from the url");
                        return null;
                    }
                    // Each getString below throws JSONException if its key is absent, which stops
                    // the assignments at that point and leaves the remaining values as they were.
                    JSONObject jsonObject = new JSONObject(builder.toString());

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    String myt = prefs.getString("myt", "false");
                    String first = prefs.getString("first", "");
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");

                    Date pre = dateFormat.parse(first);
                    Calendar c = Calendar.getInstance();
                    System.out.println("Current time => " + c.getTime());
                    // Formatting and reparsing the current time drops the milliseconds, so both
                    // dates have whole-second precision like the stored one.
                    String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
                    Date cur = dateFormat.parse(strDate);
                    long diff = cur.getTime() - pre.getTime();
                    // 2000000 ms is about 33 minutes (2000000 / 60000 ≈ 33.3). Until then
                    // mytFlag stays "false". After that the server's "myt" is stored, and
                    // once a stored value is not "false" the flag is forced to "true" for good.
                    if (diff < 2000000)
                    {
                        AppConfig.mytFlag = "false";
                    }
                    else
                    {
                        if (myt.equals("false"))
                        {
                            editor.putString("myt", jsonObject.getString("myt"));
                            editor.commit();
                            AppConfig.mytFlag = jsonObject.getString("myt");
                        }
                        else
                        {
                            editor.putString("myt", "true");
                            editor.commit();
                            AppConfig.mytFlag= "true";
                        }
                    }
                    // These four are set only when every earlier step succeeded.
                    AppConfig.musicFlag = jsonObject.getString("music");
                    requiredVersion = jsonObject.getString("version");
                    AppConfig.developerAccount = jsonObject.getString("accname");
                    AppConfig.storeUrl = jsonObject.getString("update_app_url");
					return null;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every failure path ends here with null, and onPostExecute still runs, so the app
			// moves on with whatever AppConfig values it already had.
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			initAdsAndContinue(result);
		}
		/**
		 * Runs on the main thread: initializes AdMob with admobAppId and AdsInitializer, then
		 * posts the launch with zero delay to the handler made in onCreate, so it runs after the
		 * current message finishes.
		 */
		protected void initAdsAndContinue(Void result) {
			super.onPostExecute(result);
			MobileAds.initialize(getApplicationContext(), AppConfig.admobAppId);
			AdsInitializer.initialize(getApplicationContext());
			handler.postDelayed(new LaunchMainRunnable(), 0);
		}
	}

    @Override
    protected void onStop() {
        super.onStop();
    }
}
