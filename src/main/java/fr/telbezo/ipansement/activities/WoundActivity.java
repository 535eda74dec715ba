/*
 * Shows one wound's details in four swipeable tabs, with a sliding tab strip bound to a ViewPager.
 * The wound id and display name come from the launching intent's extras; the id is passed to each
 * page's fragment as it is built. Without extras, or with no id, the activity finishes. A new ad
 * banner is created on every resume and shown once it reports ready. Going back finishes with a
 * custom transition.
 */
package fr.telbezo.ipansement.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.fragments.WoundDetailMedicalDeviceFragment;
import fr.telbezo.ipansement.fragments.WoundDetailsFragment;
import fr.telbezo.ipansement.utils.KissadAdBanner;
import fr.telbezo.ipansement.utils.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class WoundActivity extends AppCompatActivity {
    /**
     * Tab titles indexed by pager position and read by getPageTitle. Their count has to match the
     * four pages returned by getCount.
     */
    private List<String> mTabs = new ArrayList<>();

    ViewPager viewPager;

    SlidingTabLayout mSlidingTabLayout;

    /**
     * Wound id from the intent extras, handed to every page fragment. The value -1 marks a missing
     * extra.
     */
    long woundId;

    KissadAdBanner adbanner;
    View banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            View shad = findViewById(R.id.toolbar_shading);
            if (shad != null) {
                shad.setVisibility(View.GONE);
            }
        }

        viewPager = (ViewPager)findViewById(R.id.pager);
        // A limit of 3 on each side of the current page, with four pages, keeps every page alive
        // once built.
        viewPager.setOffscreenPageLimit(3);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        initViewPager();

        // Looked up once here and handed to the banner created on each resume.
        banner = findViewById(R.id.myBanner);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void initViewPager() {
        // Clearing first keeps repeated calls from duplicating the titles.
        mTabs.clear();

        mTabs.add("Informations");
        mTabs.add("Signes cliniques");
        mTabs.add("Propositions de soins");
        mTabs.add("Dispositifs médicaux");

        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabTextColor);
            }

            @Override
            public int getDividerColor(int position) {
                // Parsed as #AARRGGBB: black with an alpha of 0x11, so a near-transparent divider.
                return Color.parseColor("#11000000");
            }

            @Override
            public int getTextColor(int position) {
                return getResources().getColor(R.color.tabTextColor);
            }
        });

        // getItem reads woundId when a page is built, so the field has to be set before the pager
        // creates its fragments.
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));

        mSlidingTabLayout.setViewPager(viewPager);

        // finish only schedules closing and does not return, so the method goes on to read the
        // wound name.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            woundId = bundle.getLong("wound_id", -1);
            if (woundId == -1)
                finish();
            String woundName = bundle.getString("wound_name");
            if (!TextUtils.isEmpty(woundName))
                getSupportActionBar().setTitle(woundName);
        }
        else
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new banner is built on every resume. When it is ready, the callback shows it through
        // the adbanner field, and failures are ignored.
        adbanner = new KissadAdBanner(this, banner, KissadAdBanner.BannerType.AD_IMAGE, "ePansement", "plaie", R.anim.slide_up, R.anim.slide_down, new KissadAdBanner.OnBannerReadyListener() {
            @Override
            public void onBannerReadyToShow() {
                adbanner.showBanner();
            }

            @Override
            public void onBannerFailedToShow() {
                // do nothing
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The transition is overridden after finish, so these animations apply to closing this
        // activity.
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.compress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    /**
     * State pager adapter over four fixed pages. Each page's fragment is created on demand from
     * woundId.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The tab order does not follow the mode numbers: tab 0 shows the observations, tab 1
            // the clinical symptoms and tab 2 the care proposals. Any other position returns null.
            switch (position) {
                case 0:
                    return WoundDetailsFragment.createInstance(woundId, WoundDetailsFragment.OBSERVATIONS);
                case 1:
                    return WoundDetailsFragment.createInstance(woundId, WoundDetailsFragment.CLINICAL_SYMPTOMS);
                case 2:
                    return WoundDetailsFragment.createInstance(woundId, WoundDetailsFragment.CARE_PROPOSALS);
                case 3:
                    return WoundDetailMedicalDeviceFragment.createInstance(woundId);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from mTabs by position, so positions 0 to 3 must all exist in the list.
            return mTabs.get(position);
        }

        @Override
        public int getCount() {
            // Fixed page count matching the four cases in getItem.
            return 4;
        }

    }
}
