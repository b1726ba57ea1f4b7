// Host stand-in: a Robolectric shadow of android.widget.TabHost that replaces Robolectric's own
// ShadowTabHost. That one only records added tabs and creates no tab views, so
// getTabWidget().getChildAt(i) is null; this one lets TabHost run its real code, addTab included
// (creating the indicator views in the TabWidget and the tabs' content). Register it together
// with ShadowTabHostRealTabSpec, whose real TabSpec the real addTab needs.
package shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TabHost.class)
public class ShadowTabHostRealTabs extends ShadowViewGroup {
    @RealObject
    private TabHost realTabHost;

    /** Calls through to TabHost's real addTab. */
    @Implementation
    protected void addTab(TabHost.TabSpec tabSpec) {
        reflector(TabHostReflector.class, realTabHost).addTab(tabSpec);
    }

    @ForType(TabHost.class)
    interface TabHostReflector {
        @Direct
        void addTab(TabHost.TabSpec tabSpec);
    }
}
