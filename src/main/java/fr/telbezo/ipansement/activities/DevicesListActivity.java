/*
 * Lists the medical devices of one category, either all of them or only those tied to a wound when
 * the "fromWounds" extra is true. The category id, wound id, display name and flag come from
 * intent extras, and a category id of 0 ends the activity. In onCreate the activity registers as
 * an OperationListener on the app controller, and onDestroy removes it. onEnded redraws the list.
 * A new ad banner is created on each onResume.
 */
package fr.telbezo.ipansement.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.adapters.MedicalDeviceAdapter;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.utils.KissadAdBanner;

public class DevicesListActivity extends AppCompatActivity implements OperationListener {

	long categoryId, woundId;
	TextView noData, txtcategory;
	boolean fromWounds;

	RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	RecyclerView.LayoutManager mLayoutManager;

	KissadAdBanner adbanner;
	View banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Classes");

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			View v = findViewById(R.id.toolbar_shading);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		noData = (TextView) findViewById(R.id.txtNoData);
		txtcategory = (TextView) findViewById(R.id.txtCategory);
		txtcategory.setVisibility(View.VISIBLE);
		txtcategory.setText("CLASSES THERAPEUTIQUES");

		Bundle b = getIntent().getExtras();
		if (b != null) {
			categoryId = b.getLong("categoryId");
			woundId = b.getLong("woundId");
			String name = b.getString("categoryName");
			fromWounds = b.getBoolean("fromWounds");
			// The title falls back to "Classes" when the extras carry no category name or an empty
			// one.
			if (!TextUtils.isEmpty(name)) {
				getSupportActionBar().setTitle(name);
			}
		}

		// finish() does not return from onCreate, so the code below still runs with category 0
		// before the activity closes.
		if (categoryId == 0) {
			finish();
		}

		mRecyclerView.setHasFixedSize(false);

		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// The flag picks both the query and the adapter's mode. The wound id goes to the adapter
		// only in wound mode; otherwise it gets 0.
		if (!fromWounds) {
			mAdapter = new MedicalDeviceAdapter(App.appController.medicalDeviceController.queryMedicalDevicesFromCategory(categoryId), categoryId, this, false, 0);

		} else {
			mAdapter = new MedicalDeviceAdapter(App.appController.medicalDeviceController.queryMedicalDeviceFromWound(woundId, categoryId), categoryId, this, true, woundId);

		}

		mRecyclerView.setAdapter(mAdapter);

		// Only the empty case is handled. A non-empty list keeps the visibility the layout gives
		// the list and the no-data text.
		if (mAdapter.getItemCount() == 0) {
			noData.setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.GONE);
		}

		// This registration is paired with removeListener in onDestroy, so the controller stops
		// calling onEnded once the activity is destroyed.
		App.appController.addListener(this);

		banner = findViewById(R.id.myBanner);

	}

	@Override
	public void onResume() {
		super.onResume();
		adbanner = new KissadAdBanner(this, banner, KissadAdBanner.BannerType.AD_IMAGE, "ePansement", "categories", R.anim.slide_up, R.anim.slide_down, new KissadAdBanner.OnBannerReadyListener() {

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
	public boolean onCreateOptionsMenu(Menu menu) {
		// An empty menu resource is inflated so the toolbar shows no actions besides the up arrow.
		getMenuInflater().inflate(R.menu.menu_empty, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.compress);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		App.appController.removeListener(this);

	}

	@Override
	public void onEnded() {
		// Called by the app controller when an operation ends. The adapter is redrawn in place and
		// is not rebuilt from a new query.
		mAdapter.notifyDataSetChanged();

	}

}
