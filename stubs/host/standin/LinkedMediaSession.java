/*
 * Stand-in for the device's media session service (host, not app): Robolectric keeps no link from
 * a MediaController to its MediaSession. This shadow records every session that is made, so that
 * LinkedMediaController can hand a controller's commands to the session with the same token.
 * Tests and the start install both with @Config(shadows = ...).
 */
package standin;

import android.content.Context;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaSession.class)
public class LinkedMediaSession extends ShadowMediaSession {
    private static final List<MediaSession> SESSIONS = new ArrayList<>();

    @RealObject
    private MediaSession session;

    @Override
    @Implementation
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        synchronized (SESSIONS) {
            SESSIONS.add(session);
        }
    }

    static MediaSession find(MediaSession.Token token) {
        synchronized (SESSIONS) {
            for (int i = SESSIONS.size() - 1; i >= 0; i--) {
                if (SESSIONS.get(i).getSessionToken().equals(token)) {
                    return SESSIONS.get(i);
                }
            }
        }
        return null;
    }
}
