/*
 * Ends a sleep timer when its broadcast arrives: it resets the stored timer to 0, then starts the
 * music service with the stop action so playback halts.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsavia.freemusidownapp.MusiAppPlayer.main.MusicServiceMusi;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;

public class SleepTimerMusiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        InventoryStore.getInstance().setSleepTimer(context, 0L);
        Intent intentStop = new Intent(context, MusicServiceMusi.class);
        intentStop.setAction("com.velsavia.freemusidownapp.ACTION_STOP");
        context.startService(intentStop);
    }
}
