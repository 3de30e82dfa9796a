/*
 * Drives a home-screen widget that shows the current song's title, artist and album art, with
 * previous, play/pause and next buttons. onReceive turns either of two custom broadcasts into an
 * update mode and calls onUpdate for this provider's widget ids. onUpdate builds one RemoteViews,
 * binds the buttons to pending intents aimed at MusicServiceMusi, and sets the play/pause icon
 * from InventoryStore. It then hands the views to updateMetadata, which pushes them at once when
 * there is no current song. Otherwise the push happens later, from Glide's ArtworkTarget, once the
 * album art or the default image has loaded.
 */
package com.velsavia.freemusidownapp.MusiAppPlayer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velsavia.freemusidownapp.MusiAppPlayer.models.Song;
import com.velsavia.freemusidownapp.MusiAppPlayer.storage.InventoryStore;
import com.velsavia.freemusidownapp.MusiAppPlayer.utils.MusicUtils;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MainActivityMusi;
import com.velsavia.freemusidownapp.MusiAppPlayer.main.MusicServiceMusi;
import com.velsavia.freemusidownapp.R;

public class StandardWidgetMusi extends AppWidgetProvider {
    private String logTag = "StandardWidgetMusi";
    // 1: a metadata broadcast, 2: a play-state broadcast, otherwise the system's update
    private int updateMode;

    /**
     * The push goes by ComponentName, so every placed instance of this provider gets the same
     * views and appWidgetIds is not used past the superclass call.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(logTag, "onUpdate");
        ComponentName componentName = new ComponentName(context, StandardWidgetMusi.class);
        ComponentName mService = new ComponentName(context, MusicServiceMusi.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The RemoteViews is new on each call, so the click intents must be bound again before any
        // push.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_standard_musiplayer);
        bindControls(context, views, mService);
        // A push replaces the whole widget, so each mode sets both the play state and the song.
        if(updateMode == 1) {
            updatePlayPauseState(context, views);
            updateMetadata(context, views, manager, componentName);
        } else if(updateMode == 2) {
            updatePlayPauseState(context, views);
            updateMetadata(context, views, manager, componentName);
        } else {
            updatePlayPauseState(context, views);
            updateMetadata(context, views, manager, componentName);
        }
    }

    /**
     * Only the two custom actions trigger an extra onUpdate here, and they are matched without
     * regard to case; every intent still goes on to super.onReceive, which handles the standard
     * widget actions.
     */
    public void onReceive(Context context, Intent intent) {
        //calls onUpdate method
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        String action = intent.getAction();
        if (action != null) {
            ComponentName compName = new ComponentName(context.getPackageName(), getClass().getName());
            // These are the ids of all placed instances of this provider; with none placed, an
            // empty array is passed on.
            int[] appWidgetIds = manager.getAppWidgetIds(compName);
            if(action.equalsIgnoreCase("com.velsavia.freemusidownapp.update.metadata")) {
                updateMode = 1;
                onUpdate(context, manager, appWidgetIds);
            } else if(action.equalsIgnoreCase("com.velsavia.freemusidownapp.update.state")) {
                updateMode = 2;
                onUpdate(context, manager, appWidgetIds);
            }
        } else {
            Log.d(logTag, "onReceive: no action");
        }
        super.onReceive(context, intent);
        Log.d(logTag, "onReceive");
    }

    private void updatePlayPauseState(Context context, RemoteViews views) {
        Log.d("StandardWidgetMusi", "update widget state");
        // The state comes from the shared store, not from the broadcast, so both broadcasts show
        // the latest stored state.
        int state = InventoryStore.getInstance().getSongState(context);
        // state 3 means playing, so the button offers pause
        if(state == 3) {
            views.setImageViewResource(R.id.imgPlayPause, R.drawable.ic_pause_black_48dpoo);
        } else {
            views.setImageViewResource(R.id.imgPlayPause, R.drawable.ic_play_arrow_black_48dpoo);
        }
    }
    private void updateMetadata(Context context, RemoteViews views, AppWidgetManager manager, ComponentName componentName) {
        Log.d("StandardWidgetMusi", "update widget metadata");
        // With no current song, the views are pushed with only the controls and icon set, so
        // title, artist and art keep what the layout defines.
        Song song = InventoryStore.getInstance().getCurrentSong(context);
        if(song == null) {
            manager.updateAppWidget(componentName, views);
        } else {
            views.setTextViewText(R.id.textTitle, song.getTitle());
            views.setTextViewText(R.id.textArtist, song.getArtist());
            // asBitmap is needed because RemoteViews takes a Bitmap; the push is deferred to
            // ArtworkTarget, which reuses these views with the text already set.
            Glide.with(context).load(MusicUtils.getAlbumArtUri(song.getAlbumId())
            ).asBitmap().dontAnimate().into(new ArtworkTarget(views, manager, componentName, context));
        }
    }

    /**
     * Each control gets its own request code (12, 13, 11) and action, so the three service intents
     * stay separate pending intents; with flags 0, a matching existing one is reused.
     */
    private void bindControls(Context context, RemoteViews views, ComponentName service) {
        views.setOnClickPendingIntent(R.id.imgPrevious, PendingIntent.getService(context,
                12, new Intent(context, MusicServiceMusi.class).setAction("com.velsavia.freemusidownapp.ACTION_PREVIOUS").setComponent(service), 0));
        views.setOnClickPendingIntent(R.id.imgPlayPause, PendingIntent.getService(context,
                13, new Intent(context, MusicServiceMusi.class).setAction("com.velsavia.freemusidownapp.ACTION_PLAY_PAUSE").setComponent(service), 0));
        views.setOnClickPendingIntent(R.id.imgNext, PendingIntent.getService(context,
                11, new Intent(context, MusicServiceMusi.class).setAction("com.velsavia.freemusidownapp.ACTION_NEXT").setComponent(service), 0));
        // Tapping the artwork opens the main activity rather than sending a command to the
        // service.
        views.setOnClickPendingIntent(R.id.imgArt, PendingIntent.getActivity(context,
                0, new Intent(context, MainActivityMusi.class), 0));
    }

    /**
     * Keeps the views, manager and provider name so the bitmap can be added and the whole widget
     * pushed when Glide calls back off the request.
     */
    class ArtworkTarget extends SimpleTarget<Bitmap> {

        final RemoteViews views;
        final AppWidgetManager manager;
        final ComponentName name;
        final Context context;
        ArtworkTarget(RemoteViews views, AppWidgetManager manager, ComponentName name, Context context) {
            this.views = views;
            this.manager =  manager;
            this.name = name;
            this.context = context;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // The bitmap joins the text and click intents already on these views, and the push
            // then sends all of them together.
            views.setImageViewBitmap(R.id.imgArt, resource);
            manager.updateAppWidget(name, views);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // Falls back to the bundled default artwork at 128x128, which keeps the bitmap small
            // for the widget host; the inner target handles only success, so nothing is pushed if
            // this load also fails.
            super.onLoadFailed(e, errorDrawable);
            //use default artwork
            Glide.with(context).load(R.drawable.default_artoo)
                    .asBitmap().override(128, 128).dontAnimate().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    views.setImageViewBitmap(R.id.imgArt, resource);
                    manager.updateAppWidget(name, views);
                }
            });
        }
    }
}
