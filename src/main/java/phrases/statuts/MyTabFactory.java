/*
 * Every tab gets a new bare View built on the stored context, whatever its tag. All tabs therefore
 * look alike and hold no content of their own.
 */
package phrases.statuts;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Content of a favourites tab: an empty, zero-sized view, since the ViewPager below the tabs
 * shows the pages.
 */
public class MyTabFactory implements TabHost.TabContentFactory {

	private final Context mContext;

	public MyTabFactory(Context context) {
		mContext = context;
	}

	public View createTabContent(String tag) {
		View v = new View(mContext);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
