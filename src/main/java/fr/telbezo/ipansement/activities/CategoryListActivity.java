/*
 * Shows the categories linked to one wound in a vertical list, with a status text for the loading
 * and empty states and an ad banner below. onCreate reads an optional wound id from the intent and
 * builds a CategoryAdapter from the category controller's query. It then sets the list and text
 * visibility from the adapter's item count. Each onResume asks the controller to update its
 * database and, on success or failure alike, redraws the list and calls toggleDataNotifier(false).
 * A banner is created in onCreate and again on every onResume.
 */
package fr.telbezo.ipansement.activities;

import android.os.Build;
import android.os.Bundle;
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
import fr.telbezo.ipansement.adapters.CategoryAdapter;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.utils.KissadAdBanner;

public class CategoryListActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    TextView noData, txtcategory;

    KissadAdBanner adbanner;
    View banner;

    /**
     * Stays 0 when the intent carries no extras, and that 0 is passed unchanged to the category
     * query and to the adapter.
     */
    long woundId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);
        // The shading view is hidden only above KitKat, and it is looked up with a null check, so
        // the layout works with or without it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View v = findViewById(R.id.toolbar_shading);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar was called on
        // the line before, so these two steps must keep their order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Catégories");

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        noData = (TextView) findViewById(R.id.txtNoData);
        txtcategory = (TextView) findViewById(R.id.txtCategory);
        txtcategory.setVisibility(View.GONE);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Bundle.getLong returns 0 when the key is missing, so extras without "woundId" still
            // switch the title and header but query wound 0.
            woundId = b.getLong("woundId");
            getSupportActionBar().setTitle("Dispositifs");
            txtcategory.setVisibility(View.VISIBLE);

        }

        mRecyclerView.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new CategoryAdapter(App.appController.categoryController.queryCategoriesByWound(woundId), this, true, woundId);
        mRecyclerView.setAdapter(mAdapter);

        // An empty adapter at creation is shown as loading with the list hidden. The updateData
        // call in onResume later passes false, which turns the text into the no-data message, but
        // the list stays hidden while it has no items.
        if (mAdapter.getItemCount() == 0) {
            toggleDataNotifier(true);

        } else {
            toggleDataNotifier(false);

        }

        banner = findViewById(R.id.myBanner);

        // The listener shows the banner as soon as it is ready, and a failure is ignored, so the
        // banner view is left as the layout defines it.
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

    public void updateData() {

        // The success and failure callbacks do the same work, so the screen never reports an
        // update error to the user. Either way it redraws and leaves the loading state.
        App.appController.categoryController.updateDatabase(true, new UpdateListener() {
            @Override
            public void onUpdateCompleted() {
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
            }

            @Override
            public void onUpdateFailed(String message) {
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is routed through onBackPressed, so it gets the same finish and
        // slide transition as the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateData();

        // This replaces the adbanner reference created in onCreate, so on first launch two banners
        // are built, one after the other.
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() and the custom transition run after the default back handling, so the exit
        // always uses slide_left_in and compress.
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.compress);

    }

    /**
     * true hides the list and shows the loading text. false shows the list, and hides the text,
     * only when it has items; otherwise only the text changes.
     */
    public void toggleDataNotifier(boolean isLoading) {


        if (!isLoading) {
            if (mAdapter.getItemCount() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
            } else {
                noData.setText("Aucune donnée n'est disponible.");
            }
        } else {
            mRecyclerView.setVisibility(View.GONE);
            noData.setText("Chargement en cours des données...");
        }
    }

}
