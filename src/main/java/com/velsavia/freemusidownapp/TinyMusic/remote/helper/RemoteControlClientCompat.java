/*
 * Thin wrapper over android.media.RemoteControlClient. The constructor builds the client from the
 * media-button PendingIntent, and the state and flag setters pass straight through. editMetadata
 * returns a chaining editor, and nothing reaches the client until apply is called. getClientClass
 * loads the platform class by name through the given loader and throws ClassNotFoundException
 * where it is absent.
 */
package com.velsavia.freemusidownapp.TinyMusic.remote.helper;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * The lock-screen remote control: wraps android.media.RemoteControlClient, whose registration
 * RemoteControlHelper looks up by reflection.
 */
public class RemoteControlClientCompat {
    private final RemoteControlClient client;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    public static Class getClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    /**
     * Typed as Object, so callers must cast it or reach it by reflection.
     */
    public Object getClient() {
        return client;
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    public void setTransportControlFlags(int flags) {
        client.setTransportControlFlags(flags);
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(client.editMetadata(startEmpty));
    }

    public static class MetadataEditorCompat {
        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        /**
         * Returns this so several putString calls can chain before one apply.
         */
        public MetadataEditorCompat putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
