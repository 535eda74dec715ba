/*
 * Lists the users a patient's wound follow-up is shared with and lets the user add a share. The
 * ids come from the launch intent. The adapter receives the list returned by
 * patientController.getSharedUsers() together with the ids and a listener. Each fetch through
 * requestForShares ends by redrawing the adapter, leaving the loading state and stopping the
 * refresh spinner. Fetches start from onResume, from pull-to-refresh after a one-second delay,
 * when the share dialog ends, and when the adapter reports an update. Pull-to-refresh is disabled
 * while loading and enabled once a fetch ends.
 */
package fr.telbezo.ipansement.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.adapters.SharesPracticianAdapter;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.dialogs.ShareDialog;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.iseeu.floatingactionbutton.FloatingActionButton;

/**
 * Activité pour afficher les partages liés à un suivi particulier
 */
public class CaresShareActivity extends AppCompatActivity {

    //Non static fields
    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;

    CaresShareActivity self;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_actions);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Partage");

        // Passes this activity to ApplicationController.setActivityForAuth before any share
        // request is started.
        ApplicationController.setActivityForAuth(this);

        // Above KitKat the toolbar_shading view is hidden. The null check allows layouts that lack
        // that view.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View v = findViewById(R.id.toolbar_shading);
            if (v != null) v.setVisibility(View.GONE);
        }

        self = this;

        //Initialisation de l'interface
        mRecyclerView = findViewById(R.id.recycler_view);
        noData = findViewById(R.id.txtNoData);
        rlupdate = findViewById(R.id.dataProgress);
        prData = findViewById(R.id.progressDl);
        fab = findViewById(R.id.fabAdd);

        swipeRefresh = findViewById(R.id.swipeLayout);
        // The refresh spinner cycles through these four colours.
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The intent must carry a non-zero long "patientwound_id". This is a different key from
        // the "wound_id" read by the comments screen, so callers must set the one this screen
        // expects. finish() does not leave onCreate, so the setup below still runs.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            patientId = extras.getLong("patient_id", 0);
            patientwoundId = extras.getLong("patientwound_id", 0);

            if (patientwoundId == 0) finish();
        } else {
            finish();
        }

        // Pull-to-refresh stays off until the first fetch ends and toggleDataNotifier(false) turns
        // it on, so a pull cannot start a request while the first load is running.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The fetch is posted one second later on a Handler created on the thread running
                // onRefresh. The spinner keeps turning until updateData's callback calls
                // setRefreshing(false).
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateData();
                    }
                }, 1000);

            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog receives both ids. When it reports onEnded, the screen switches to
                // loading and refetches so a newly added share appears.
                ShareDialog.newInstance(patientId, patientwoundId, new OperationListener() {
                    @Override
                    public void onEnded() {
                        toggleDataNotifier(true);
                        updateData();
                    }
                }).show(getSupportFragmentManager(), "shareDial");
            }
        });

        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter is given the controller's shared-users list, the ids, this activity and a
        // listener. Both completion and failure of an adapter-side update lead to a refetch.
        mAdapter = new SharesPracticianAdapter(App.appController.patientController.getSharedUsers(), patientId, patientwoundId, this, new UpdateListener() {
            @Override
            public void onUpdateCompleted() {
                updateData();
            }

            @Override
            public void onUpdateFailed(String err) {
                updateData();
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // Starts in the loading state. The first fetch happens in onResume, which runs after
        // onCreate.
        toggleDataNotifier(true);
    }

    private void updateData() {
        // Both outcomes redraw the adapter, call toggleDataNotifier(false), which re-enables
        // pull-to-refresh, and stop the refresh spinner. The authentication-failure method does
        // nothing here.
        App.appController.patientController.requestForShares(true, patientId, patientwoundId, new UpdateWithAuthListener() {
            @Override
            public  void  onAuthenticationFailed(){}

            @Override
            public void onUpdateCompleted() {

                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onUpdateFailed(String err) {
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        finish();
        // slide_left_in animates the screen that comes back and compress animates this one as it
        // closes.
        overridePendingTransition(R.anim.slide_left_in, R.anim.compress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches shares on every return to the foreground, including the first display.
        // App.setStampTimer in onPause and App.verifyStampTimer in onResume are called as a pair.
        updateData();
        App.verifyStampTimer(this);
        Log.w("CaresShareActivity", "On resume called");
    }

    @Override
    public void onPause() {
        super.onPause();
        App.setStampTimer();
    }

    SwipeRefreshLayout swipeRefresh;

    //FAB
    FloatingActionButton fab;

    //ProgressBar
    TextView noData;
    ProgressBar prData;
    RelativeLayout rlupdate;

    RecyclerView.LayoutManager mLayoutManager;

    //ID patient et ID du suivi de plaie
    long patientId;
    long patientwoundId;

    /**
     * When wait is true, hides the list, shows the loading text with the spinner and disables
     * pull-to-refresh. When it is false, shows the list if the adapter has items, otherwise the
     * not-shared message with the spinner hidden, and re-enables pull-to-refresh in both cases.
     * For example, a fetch with no shares gives getItemCount() == 0, so the panel stays visible
     * with that message.
     */
    public void toggleDataNotifier(boolean wait){
        if(!wait) {
            if (mAdapter.getItemCount() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                rlupdate.setVisibility(View.GONE);
            } else {
                noData.setText("Ce dossier n' pas été partagé");
                prData.setVisibility(View.INVISIBLE);
                rlupdate.setVisibility(View.VISIBLE);
            }

            swipeRefresh.setEnabled(true);

        }else {
            mRecyclerView.setVisibility(View.GONE);

                noData.setText("Chargement en cours des données...");
                prData.setVisibility(View.VISIBLE);
                rlupdate.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);
        }
    }

}
