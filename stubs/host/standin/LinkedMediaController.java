/*
 * Stand-in for the device's media session service (host, not app): a controller's commands reach
 * the callback of the session that LinkedMediaSession recorded under the same token, on that
 * session's looper, as they would through the system.
 */
package standin;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaController.class)
public class LinkedMediaController extends ShadowMediaController {
    @RealObject
    private MediaController controller;

    @Implementation
    protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
        MediaSession session = LinkedMediaSession.find(controller.getSessionToken());
        if (session != null) {
            MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid());
            ReflectionHelpers.callInstanceMethod(session, "dispatchCommand",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller),
                    ClassParameter.from(String.class, command),
                    ClassParameter.from(Bundle.class, args),
                    ClassParameter.from(ResultReceiver.class, cb));
        }
    }
}
