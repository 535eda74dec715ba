/*
 * The home screen, which hosts six fragments in a ViewPager under a sliding tab strip.
 * initViewPager sets the tab titles and colours and attaches the FragmentStatePagerAdapter. It
 * also registers a page listener that hides the keyboard, swaps the ad banner for one matching the
 * new tab and logs a "menu" analytics event. Intent extras can choose the starting page and
 * trigger a notice that the user was signed out. Each onResume registers the activity with
 * ApplicationController for authentication.
 */
package fr.telbezo.ipansement.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.fragments.CategoryListFragment;
import fr.telbezo.ipansement.fragments.FormationsFragment;
import fr.telbezo.ipansement.fragments.FragContainerFragment;
import fr.telbezo.ipansement.fragments.NewsListFragment;
import fr.telbezo.ipansement.fragments.ToolsListFragment;
import fr.telbezo.ipansement.fragments.WoundsListFragment;
import fr.telbezo.ipansement.utils.KissadAdBanner;
import fr.telbezo.ipansement.utils.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen with six tabs. The tab order in mTabs, getItem and the onPageSelected switch must
 * stay aligned by position.
 */
public class MainActivity extends AppCompatActivity {

	MainActivity self;

	ViewPager viewPager;
	/**
	 * Checked for null in the page listener before the keyboard is hidden.
	 */
	InputMethodManager imm;


	SlidingTabLayout mSlidingTabLayout;
	private List<String> mTabs = new ArrayList<>();

	KissadAdBanner adbanner;
	View banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			View v = findViewById(R.id.toolbar_shading);
			if(v!=null) {
				v.setVisibility(View.GONE);
			}
		}

		Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		self = this;

		viewPager = (ViewPager) findViewById(R.id.pager);
		// Keeps pages within three of the current one alive. From positions 2 to 3 all six
		// fragments are retained.
		viewPager.setOffscreenPageLimit(3);
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		banner = findViewById(R.id.myBanner);

		// This runs last because initViewPager uses the pager, the tab layout, the input manager
		// and the banner view assigned above.
		initViewPager();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no menu resource is loaded.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}
		else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void initViewPager() {
		// Clearing first keeps the list at exactly six titles if this is called again. Without it
		// a second call would grow the list to 12 entries.
		mTabs.clear();
		mTabs.add("Plaies");
		mTabs.add("Dispositifs");
		mTabs.add("Formations");
		mTabs.add("Guides");
		mTabs.add("Actualités");
		mTabs.add("Dossiers");

		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.tabTextColor);
			}

			@Override
			public int getDividerColor(int position) {
				// An ARGB value with alpha 0x11, that is 17 of 255, so the dividers are black at
				// about 7% opacity.
				return Color.parseColor("#11000000");
			}

			@Override
			public int getTextColor(int position) {
				return getResources().getColor(R.color.tabTextColor);
			}
		});

		// Create an adapter to provide the views for the ViewPager
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		mSlidingTabLayout.setViewPager(viewPager);

		// The listener is set on the tab layout, not on the ViewPager, so page changes reach it
		// through SlidingTabLayout.
		mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// This makes the framework run onCreateOptionsMenu again for the newly selected
				// tab.
				invalidateOptionsMenu();
				if (imm != null && imm.isActive() && MainActivity.this.getWindow() != null && MainActivity.this.getWindow().getDecorView() != null)
					imm.hideSoftInputFromWindow(MainActivity.this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// The previous banner is removed on every page change. For page 5 no new one is
				// created, so the field still points to the removed banner.
				if (adbanner != null) {
					adbanner.removeBanner();
				}

				// Positions 0 to 4 each map to an ad placement and an analytics item name; 5
				// (Dossiers) has no banner. Any other position logs "menu" with empty params.
				Bundle params = new Bundle();
				switch (position) {
					case 0:
						showAd("plaie");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Plaies");
						break;
					case 1:
						showAd("categories");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Dispositifs");
						break;
					case 2:
						showAd("formations");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Formations");
						break;
					case 3:
						showAd("guides");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Guides");
						break;
					case 4:
						showAd("actus");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Actualités");
						break;
					case 5:
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Dossiers");
						break;

					default:
						break;
				}

				// The event is logged for every selection, including positions that leave the
				// params empty.
				App.getInstance().getTracker().logEvent("menu", params);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// The default of -1 means a missing key causes no jump. ViewPager clamps larger
			// values, so page 9 would open the last tab, 5.
			int startPage = b.getInt("page", -1);
			if (startPage > -1)
				viewPager.setCurrentItem(startPage);

			// getBoolean is false when the key is absent, so the sign-out dialog appears only when
			// the flag is explicitly set.
			boolean isDisconnected = b.getBoolean("disconnected");
			if (isDisconnected) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Par mesure de sécurité, vous avez été déconnecté.");
				builder.setTitle("e-Pansement");
				builder.setPositiveButton("Ok", null);
				builder.show();

			}

		}
	}

	/**
	 * FragmentStatePagerAdapter creates a fragment through getItem when a page is needed and saves
	 * its state when the page is dropped, so the fragments built here are not reused directly.
	 */
	public class ViewPagerAdapter extends FragmentStatePagerAdapter {
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			switch (position) {
			case 0:
				return new WoundsListFragment();

			case 1:
				return new CategoryListFragment();

			case 2:
				return new FormationsFragment();

			case 3:
				return new ToolsListFragment();
				
			case 4:
				return new NewsListFragment();

			case 5:
				return new FragContainerFragment();

			default:

				return new WoundsListFragment();
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// mTabs.get would throw for a position at or past its size, so getCount must not
			// exceed the six titles added in initViewPager.
			return mTabs.get(position);

		}

		@Override
		public int getCount() {
			return 6;
		}

	}

	public void showAd(String location) {
		// The listener reads the adbanner field when it fires, not the instance built here. If
		// another page change replaced the field first, the newer banner is the one shown.
		adbanner = new KissadAdBanner(banner, KissadAdBanner.BannerType.AD_IMAGE, "ePansement", location, R.anim.slide_up, R.anim.slide_down, new KissadAdBanner.OnBannerReadyListener() {

			@Override
			public void onBannerReadyToShow() {
				adbanner.showBanner();

			}

			@Override
			public void onBannerFailedToShow() {

			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the authentication code always holds this activity once it is
		// back in the foreground.
		ApplicationController.setActivityForAuth(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


}
