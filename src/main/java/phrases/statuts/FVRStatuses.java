/*
 * Shows a two-tab screen whose header icon and title are picked from resource arrays by the "mId"
 * extra. The screen holds a pager with a status-list fragment for the "mId1" category and a
 * category-list fragment. Before building the tabs, it makes sure the category table exists in the
 * "mystatuses" database, creating it when it is missing and updating it otherwise. Changing the
 * tab moves the pager, and scrolling the pager moves the tab, so both stay on the same index. The
 * current tab is saved and restored when the activity is recreated.
 */
package phrases.statuts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import phrases.statuts.newpopupmenu.GoogleAdListener;

public class FVRStatuses extends FragmentActivity implements
		ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

	MyPageAdapter pageAdapter;
	private SQLiteDatabase database;
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private static final String DB_MY = "mystatuses";
	private static final String TABLE_CAT = "mycategories";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_main);

		// Backup
		AppStUpdate.app_stbackup(this);

		// Google ADs
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.setAdListener(new GoogleAdListener(FVRStatuses.this, adView));
		adView.loadAd(adRequest);

		// The intent must carry "mId". It indexes both R.array.senderMenu and
		// R.array.sender_icons, so the two arrays are expected to be in the same order.
		Bundle extras = getIntent().getExtras();
		int mId = extras.getInt("mId");

		String mHello = getStringFromArray(R.array.senderMenu, mId);

		TypedArray imgs = getResources()
				.obtainTypedArray(R.array.sender_icons);

		ImageView img = findViewById(R.id.option_icon1);
		TextView mTextView = findViewById(R.id.hello);
		// An entry that holds no resource reference yields the default -1.
		img.setImageResource(imgs.getResourceId(mId, -1));
		// The TypedArray is recycled once the id has been read from it.
		imgs.recycle();

		mTextView.setText(mHello);

		// The SMS sender icon from the shared header layout is hidden and made unclickable on this
		// screen.
		ImageView sender = findViewById(R.id.sms_sender);
		sender.setVisibility(View.INVISIBLE);
		sender.setClickable(false);

		// The header's more button becomes a search button here.
		ImageButton more = findViewById(R.id.more);
		more.setImageResource(R.drawable.search32);

		more.setImageResource(R.drawable.search32);

		more.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Advanced search
				Intent i = new Intent(getApplicationContext(),
						AdvancedSearchActivity.class);
				startActivity(i);
				// Finishing removes this screen from the back stack, so going back from the search
				// does not return here.
				finish();
			}

		});

		// check status DB
		ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this,
				DB_MY);
		database = dbOpenHelper.openDataBase();
		boolean TableOK = false;
		TableOK = ExternalDbOpenHelper.isTableExists(TABLE_CAT, database);

		// The first connection is used only to test whether the table exists. It is closed, and a
		// fresh one is opened before the create or update runs.
		dbOpenHelper.close();

		dbOpenHelper = new ExternalDbOpenHelper(this, DB_MY);
		database = dbOpenHelper.openDataBase();

		if (!TableOK) {
			ExternalDbOpenHelper.createTableCat(this, database);
		} else {
			ExternalDbOpenHelper.updateTableCat(this, database);
		}
		dbOpenHelper.close();

		mViewPager = findViewById(R.id.viewpager);
		// The tab host is set up before the page listener is registered, because onPageScrolled
		// dereferences mTabHost.
		initialiseTabHost();
		List<Fragment> fragments = getFragments();
		pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(pageAdapter);
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the tab index under "LastTab". onRestoreInstanceState applies it to both the tab
		// widget and the pager.
		outState.putInt("LastTab", mTabHost.getCurrentTab());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mTabHost.getTabWidget().setCurrentTab(savedInstanceState.getInt("LastTab"));
		mViewPager.setCurrentItem(savedInstanceState.getInt("LastTab"));
	}

	private static void AddTab(FVRStatuses activity, TabHost tabHost,
			TabHost.TabSpec tabSpec, String string) {
		// The custom indicator view built here replaces the text indicator already set on the spec
		// in initialiseTabHost.
		tabSpec.setContent(new MyTabFactory(activity));
		tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), string,
				android.R.drawable.star_on));
		tabHost.addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tag) {
		// The tab index is used directly as the pager index, so the tab order in initialiseTabHost
		// must match the fragment order in getFragments.
		int pos = this.mTabHost.getCurrentTab();
		this.mViewPager.setCurrentItem(pos);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Reads the pager's current item rather than the position argument, so the tab follows the
		// page the pager has settled on.
		int pos = this.mViewPager.getCurrentItem();
		mTabHost.setCurrentTab(pos);
	}

	@Override
	public void onPageSelected(int position) {
	}

	private List<Fragment> getFragments() {
		List<Fragment> fList = new ArrayList<Fragment>();
		Bundle extras = getIntent().getExtras();
		// The category id comes from the separate "mId1" extra, not from the "mId" header index.
		int catId = extras.getInt("mId1");

		FVRStatusFragment f1 = FVRStatusFragment
				.newInstance(catId);
		FVRCatFragment f2 = FVRCatFragment
				.newInstance("CatList");

		// Order matters: index 0 is the statuses tab (Tab1) and index 1 is the categories tab
		// (Tab2).
		fList.add(f1);
		fList.add(f2);
		return fList;
	}

	private void initialiseTabHost() {
		mTabHost = findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabHost.TabSpec spec;
		spec = mTabHost.newTabSpec("Tab1").setIndicator(
				getString(R.string.statuses));
		AddTab(FVRStatuses.this, mTabHost, spec,
				getString(R.string.statuses));
		spec = mTabHost.newTabSpec("Tab2").setIndicator(getString(R.string.dirs));
		AddTab(FVRStatuses.this, mTabHost, spec,
				getString(R.string.dirs));
		mTabHost.setOnTabChangedListener(FVRStatuses.this);
	}

	private static View getTabIndicator(Context context, String title, int icon) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout,
				null);
		ImageView iv = view.findViewById(R.id.imageView);
		iv.setImageResource(icon);
		TextView tv = view.findViewById(R.id.textView);
		tv.setText(title);
		return view;
	}

	private String getStringFromArray(int id, int index) {
		String mString;
		mString = "";
		// Any failure is caught and yields the empty string; for example, index 5 in a 3-item
		// array returns "".
		try {
			Resources res = getResources();
			String[] bases = res.getStringArray(id);
			mString = bases[index];
		} catch (Exception e) {
		}
		return mString;
	}
}
