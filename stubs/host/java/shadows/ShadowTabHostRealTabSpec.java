// Host stand-in: a Robolectric shadow of android.widget.TabHost.TabSpec that replaces
// Robolectric's ShadowTabHost.ShadowTabSpec. That one keeps the tag, indicator and content to
// itself, so TabHost's real addTab (see ShadowTabHostRealTabs) would find none; with this one every
// TabSpec method is the real one.
package shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowTabHostRealTabSpec {
}
