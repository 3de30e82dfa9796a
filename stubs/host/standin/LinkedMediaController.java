/*
 * Stand-in for the device's media session service (host, not app): a controller's commands and
 * transport controls reach the callback of the session that LinkedMediaSession recorded under the
 * same token, on that session's looper, and the session's metadata and queue reach its
 * controllers' callbacks, as they would through the system.
 */
package standin;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaController.class)
public class LinkedMediaController extends ShadowMediaController {
    private static final List<MediaController> CONTROLLERS = new ArrayList<>();

    @RealObject
    private MediaController controller;

    @Override
    @Implementation
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        setMetadata(LinkedMediaSession.metadataOf(token));
        synchronized (CONTROLLERS) {
            CONTROLLERS.add(controller);
        }
    }

    @Implementation
    protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
        dispatch(controller, "dispatchCommand", ClassParameter.from(String.class, command),
                ClassParameter.from(Bundle.class, args), ClassParameter.from(ResultReceiver.class, cb));
    }

    private static void dispatch(MediaController controller, String method, ClassParameter<?>... args) {
        MediaSession session = LinkedMediaSession.find(controller.getSessionToken());
        if (session != null) {
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            // Every command carries the controller's package with this process's own pid and uid,
            // because controller and session share one process here; on a device the system fills
            // in the caller's identity.
            all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                    new MediaSessionManager.RemoteUserInfo(controller.getPackageName(), Process.myPid(), Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            ReflectionHelpers.callInstanceMethod(session, method, all);
        }
    }

    /** Posts a session's new metadata or queue to the callbacks of every controller of that session. */
    static void post(MediaSession.Token token, String message, Object value) {
        int what = ReflectionHelpers.getStaticField(MediaController.class, message);
        synchronized (CONTROLLERS) {
            for (MediaController each : CONTROLLERS) {
                if (each.getSessionToken().equals(token)) {
                    if (message.equals("MSG_UPDATE_METADATA")) {
                        ((ShadowMediaController) Shadow.extract(each)).setMetadata((MediaMetadata) value);
                    }
                    ReflectionHelpers.callInstanceMethod(MediaController.class, each, "postMessage", ClassParameter.from(int.class, what),
                            ClassParameter.from(Object.class, value), ClassParameter.from(Bundle.class, null));
                }
            }
        }
    }

    /** A controller's transport controls reach its session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject
        private MediaController.TransportControls controls;

        private void dispatch(String method, ClassParameter<?>... args) {
            LinkedMediaController.dispatch(ReflectionHelpers.getField(controls, "this$0"), method, args);
        }

        /**
         * Only these six transport controls are linked to the session; any other control, such as
         * fastForward, keeps Robolectric's own behaviour and never reaches the session's callback.
         */
        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void skipToNext() {
            dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch("dispatchPrevious");
        }

        @Implementation
        protected void seekTo(long position) {
            dispatch("dispatchSeekTo", ClassParameter.from(long.class, position));
        }
    }
}
