/*
 * Feeds the view pager from a list the caller owns: the page count is the list size, and position
 * n returns its n-th fragment. The list is kept, not copied, so its order is the page order.
 */
package phrases.statuts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter of the favourites screen: page n is the n-th fragment of the list, in tab order.
 */
public class MyPageAdapter extends FragmentPagerAdapter {

	private final List<Fragment> fragments;

	public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return this.fragments.get(position);
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}
}
