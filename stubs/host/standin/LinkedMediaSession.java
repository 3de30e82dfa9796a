/*
 * Stand-in for the device's media session service (host, not app): Robolectric keeps no link from
 * a MediaController to its MediaSession. This shadow records every session that is made, so that
 * LinkedMediaController can hand a controller's commands to the session with the same token, and
 * hands the session's metadata and queue to that session's controllers.
 * Tests and the start install both with @Config(shadows = ...).
 */
package standin;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaSession.class)
public class LinkedMediaSession extends ShadowMediaSession {
    private static final List<MediaSession> SESSIONS = new ArrayList<>();

    @RealObject
    private MediaSession session;
    private MediaMetadata metadata;

    @Override
    @Implementation
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        synchronized (SESSIONS) {
            SESSIONS.add(session);
        }
    }

    /**
     * This replaces the session's own setMetadata: the value is kept only on this shadow, where
     * metadataOf gives it to controllers made later, and is posted to the controllers that already
     * exist.
     */
    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        LinkedMediaController.post(session.getSessionToken(), "MSG_UPDATE_METADATA", metadata);
    }

    @Implementation
    protected void setQueue(List<MediaSession.QueueItem> queue) {
        LinkedMediaController.post(session.getSessionToken(), "MSG_UPDATE_QUEUE", queue);
    }

    static MediaSession find(MediaSession.Token token) {
        synchronized (SESSIONS) {
            // The search runs from newest to oldest, so when two recorded sessions share a token,
            // the most recent one wins.
            for (int i = SESSIONS.size() - 1; i >= 0; i--) {
                if (SESSIONS.get(i).getSessionToken().equals(token)) {
                    return SESSIONS.get(i);
                }
            }
        }
        return null;
    }

    static MediaMetadata metadataOf(MediaSession.Token token) {
        MediaSession found = find(token);
        return found == null ? null : ((LinkedMediaSession) Shadow.extract(found)).metadata;
    }
}
