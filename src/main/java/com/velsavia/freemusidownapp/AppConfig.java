package com.velsavia.freemusidownapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Global ad and app settings are static fields. An instance adds SharedPreferences access and a
 * network check for one Context.
 */
public class AppConfig {
    public static String admobAppId = "YOUR_ADMOB_APP_ID";
    public static String admobBannerId = "YOUR_ADMOB_BANNER_ID";
    public static String admobInterstitialId = "YOUR_ADMOB_INTERSTITIAL_ID";

    public static String startAppId = "YOUR_STARTAPP_ID";
    public static String startAppDevId = "YOUR_STARTAPP_DEV_ID";

    public static String facebookBannerId = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
    public static String facebookInterstitialId = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";

    public static String facebookNativeId ="YOUR_FACEBOOK_NATIVE_PLACEMENT_ID";

    //How often, relate to per interstitial ad
    public static int adFrequency = 5;

    //Counter variable must start with 1
    public static int adCounter = 1;

    /**
     * When false, AdFrequencyManager always uses the AdMob interstitial and never alternates with
     * Facebook.
     */
    public static boolean adsEnabled = true;
    /** The config's "music"; "true" makes the splash open the hub. */
    public static String musicFlag = "false";
    /** The config's "myt"; "true" makes the hub's MYT button open the MYT screen. */
    public static String mytFlag = "false";



    /** The config's "accname", the developer id in the store's developer page link. */
    public static String developerAccount = "";

    /**
     * The config's "update_app_url", the store page that the update dialog and Rate us open.
     */
    public static String storeUrl = "market://details?id=";



    public static String musicJsonUrl= "http://config.example/JsonFile/app.json";

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public String defaultBitrate = "BIT128";

    public String streamingEnabled = "true";

    Context context = null;

    public AppConfig (Context context) {
        // Settings file "USER PREFS", private to this app. Every instance reads and writes the
        // same file.
        prefs = context.getSharedPreferences("USER PREFS", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        this.context = context;
    }

    /**
     * True as soon as any network reports CONNECTED. False when the service or its network list is
     * null.
     */
    public boolean isNetworkConnected() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null != connectivityManager) {
            NetworkInfo[] nets = connectivityManager.getAllNetworkInfo();

            if (nets != null) {
                for (int index = 0; index < nets.length; index++) {
                    if (nets[index].getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }
        return isConnected;
    }
}
