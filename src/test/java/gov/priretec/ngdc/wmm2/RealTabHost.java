package gov.priretec.ngdc.wmm2;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration: pass-through shadows that put the real TabHost back, since Robolectric's own
 * TabHost shadows never add the tab indicators to the TabWidget.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
