/*
 * Stand-in for the device's search manager service (host, not app): Robolectric's SearchManager
 * knows no searchable activity, so a SearchView neither submits nor suggests. This one reads an
 * activity's searchable configuration from its android.app.searchable meta-data, as the device
 * does. Installed through robolectric.properties.
 */
package standin;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Constructor;

@Implements(SearchManager.class)
public class DeviceSearchManager extends ShadowSearchManager {
    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        try {
            Context context = RuntimeEnvironment.getApplication();
            ActivityInfo activity = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            int xml = activity.metaData == null ? 0 : activity.metaData.getInt("android.app.searchable");
            if (xml == 0) {
                return null;
            }
            XmlResourceParser parser = context.getResources().getXml(xml);
            while (parser.next() != XmlPullParser.START_TAG) {
                // up to the <searchable> element
            }
            Constructor<SearchableInfo> constructor = SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
            constructor.setAccessible(true);
            return constructor.newInstance(context, Xml.asAttributeSet(parser), component);
        } catch (Exception e) {
            return null;
        }
    }
}
