/*
 * Stand-in for the device's app-widget service (host, not app): Robolectric's AppWidgetManager
 * drops an update addressed to a provider. This one hands it to every widget of that provider, as
 * the system does. Installed with @Config(shadows = ...).
 */
package standin;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class LinkedAppWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
