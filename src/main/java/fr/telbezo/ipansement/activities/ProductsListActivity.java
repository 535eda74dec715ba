/*
 * Lists products for a category, optionally narrowed to one medical device and optionally to one
 * wound, using ids passed as extras. onCreate picks one of four product queries, builds the
 * adapter once from its result, and hides the list when it is empty. It also shows the device's
 * short description when one is found. The activity registers itself with the app controller so
 * that onEnded refreshes the adapter, and it unregisters in onDestroy. An ad banner is rebuilt on
 * each resume.
 */
package fr.telbezo.ipansement.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.adapters.ProductAdapter;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.models.MedicalDevice;
import fr.telbezo.ipansement.utils.KissadAdBanner;

public class ProductsListActivity extends AppCompatActivity implements OperationListener {

    /**
     * Bundle.getLong returns 0 for a missing key, so a value of 0 or less selects the
     * category-only queries.
     */
    long medicalDeviceId;
    long categoryId;
    long woundId;
    boolean fromWound;
    TextView noData;
    TextView description;
    View banner;
    KissadAdBanner adbanner;

    //RecyclerView
    RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_products);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Dispositifs");

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View shading = findViewById(R.id.toolbar_shading);
            if(shading != null) {
                shading.setVisibility(View.GONE);
            }
        }

        this.mRecyclerView = findViewById(R.id.recycler_view);
        this.noData = (TextView) findViewById(R.id.txtNoData);
        this.description = (TextView) findViewById(R.id.textDescription);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.medicalDeviceId = extras.getLong("medicalDevice_id");
            this.categoryId = extras.getLong("category_id");
            // A missing "fromWound" extra reads as false, so the plain category or device queries
            // are used.
            this.fromWound = extras.getBoolean("fromWound");
            Log.e("fromWound ",""+ fromWound);
            this.woundId = extras.getLong("woundId");
            String title = extras.getString("medicalDeviceName");

            if(!TextUtils.isEmpty(title)) {
                getSupportActionBar().setTitle(title);
            }
        }

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Picks the query. Example: medicalDeviceId 0 with fromWound true gives
        // queryProductsByCategoryFromWound(woundId, categoryId). A positive device id with
        // fromWound false gives queryProductsByMedicalDevice(categoryId, medicalDeviceId). Note
        // the different argument orders.
        if(this.medicalDeviceId <= 0){
            if(this.fromWound){
                mAdapter = new ProductAdapter(App.appController.productController.queryProductsByCategoryFromWound(this.woundId, this.categoryId), this);
            }else{
                mAdapter = new ProductAdapter(App.appController.productController.queryProductsByCategory(this.categoryId), this);
            }
        }
        else{
            if(!this.fromWound){
                mAdapter = new ProductAdapter(App.appController.productController.queryProductsByMedicalDevice(this.categoryId, this.medicalDeviceId), this);
            }
            else{
                mAdapter = new ProductAdapter(App.appController.productController.queryProductsByMedicalDeviceFromWound(this.woundId, this.medicalDeviceId, this.categoryId), this);
            }
        }


        // Specify an adapter
        mRecyclerView.setAdapter(mAdapter);

        // Checked once after the adapter is built. Later refreshes through onEnded do not
        // re-evaluate the empty state.
        if(mAdapter.getItemCount() == 0){
            noData.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }

        // The device is matched on its server id. When no row matches or its small description is
        // empty, the description view is hidden.
        MedicalDevice md = new Select().from(MedicalDevice.class).where("db_id = ?", this.medicalDeviceId).executeSingle();

        if(md != null && !TextUtils.isEmpty(md.small_description)){
            this.description.setText(md.small_description);
        }
        else{
            this.description.setVisibility(View.GONE);
        }

        // Registration makes onEnded fire on this activity. It is undone in onDestroy so the
        // controller stops calling into a destroyed screen.
        App.appController.addListener(this);

        banner = findViewById(R.id.myBanner);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() follows the system back handling before the slide-out transition is applied.
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.compress);
    }

    @Override
    public void onResume(){
        super.onResume();

        // A new banner is built on each resume with placement "laboratoires". It shows itself when
        // ready, and a failure is ignored.
        adbanner = new KissadAdBanner(this, banner, KissadAdBanner.BannerType.AD_IMAGE, "YOUR_KISSAD_APP_KEY", "laboratoires", R.anim.slide_up, R.anim.slide_down,
                new KissadAdBanner.OnBannerReadyListener() {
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
    public void onDestroy(){
        super.onDestroy();
        App.appController.removeListener(this);
    }

    @Override
    public void onEnded() {
        // Only redraws the adapter. The list the adapter was built with in onCreate is not
        // re-queried here.
        mAdapter.notifyDataSetChanged();
    }


}
