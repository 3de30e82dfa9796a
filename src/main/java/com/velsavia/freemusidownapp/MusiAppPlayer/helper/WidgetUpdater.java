package com.velsavia.freemusidownapp.MusiAppPlayer.helper;

import android.content.Context;
import android.content.Intent;

/** Tells the home-screen widget that the song or the playing state changed. */
public class WidgetUpdater {
    public static void sendStateUpdate(Context context) {
        context.sendBroadcast(new Intent("com.velsavia.freemusidownapp.update.state").setPackage(context.getPackageName()));
    }

    public static void sendMetadataUpdate(Context context) {
        context.sendBroadcast(new Intent("com.velsavia.freemusidownapp.update.metadata").setPackage(context.getPackageName()));
    }
}
