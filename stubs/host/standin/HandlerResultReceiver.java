/*
 * Stand-in for the device's ResultReceiver delivery (host, not app): Robolectric's calls
 * onReceiveResult at once on the sending thread; on a device a receiver made with a Handler gets
 * each result on that Handler's thread, as here. Installed through robolectric.properties.
 */
package standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.util.ReflectionHelpers;

@Implements(ResultReceiver.class)
public class HandlerResultReceiver extends ShadowResultReceiver {
    @RealObject
    private ResultReceiver receiver;

    @Implementation
    @Override
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                ReflectionHelpers.ClassParameter.from(int.class, resultCode), ReflectionHelpers.ClassParameter.from(Bundle.class, resultData));
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
