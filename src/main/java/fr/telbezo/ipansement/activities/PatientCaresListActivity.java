/*
 * Lists the care documents of one patient wound, reloading them every time the screen resumes.
 * onCreate reads the extras, loads the PatientWound, and sets up the list views, the add button
 * and a refresh listener. updateData asks the patient controller to sync the patient's wounds from
 * the server. When the sync completes or fails, it refills the shared list from the local query
 * and switches between the list, loading and empty views. The add button opens
 * PatientAddCareActivity, and the chat item opens CaresCommentActivity with the server ids of the
 * patient and the wound.
 */
package fr.telbezo.ipansement.activities;

import android.content.Intent;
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

import com.activeandroid.query.Select;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.adapters.PatientCareAdapter;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.models.PatientWound;
import fr.telbezo.ipansement.models.WoundDocument;
import fr.iseeu.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Care history (WoundDocument items) of one patient wound. It needs a nonzero "patientwound_id"
 * extra naming a stored wound with its patient, or it closes.
 */
public class PatientCaresListActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    RelativeLayout rlupdate;
    TextView noData;
    ProgressBar prData;
    FloatingActionButton fab;
    SwipeRefreshLayout swipeRefresh;

    long patientId;
    long patientwoundId;

    List<WoundDocument> listDocuments;
    PatientWound pw;
    PatientCaresListActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wd_list_actions);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Historique");

        ApplicationController.setActivityForAuth(PatientCaresListActivity.this);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View v = findViewById(R.id.toolbar_shading);
            if (v != null)
                v.setVisibility(View.GONE);
        }

        self = this;
        listDocuments = new ArrayList<>();

        mRecyclerView = findViewById(R.id.recycler_view);
        noData = findViewById(R.id.txtNoData);
        rlupdate = findViewById(R.id.dataProgress);
        prData = findViewById(R.id.progressDl);
        fab = findViewById(R.id.fabAdd);

        swipeRefresh = findViewById(R.id.swipeLayout);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            patientId = extras.getLong("patient_id", 0);
            patientwoundId = extras.getLong("patientwound_id", 0);
            // finish() does not return from onCreate, so the setup below still runs after it.
            if (patientwoundId == 0)
                finish();

            // The subtitle is set only when a non-empty "patientwound_name" extra was passed.
            if (!extras.getString("patientwound_name", "").equalsIgnoreCase(""))
                getSupportActionBar().setSubtitle(extras.getString("patientwound_name"));

            // The extra is matched against the local id column, while the sync and document query
            // below use pw.patient.db_id and pw.db_id.
            pw = new Select().from(PatientWound.class).where("id = " + patientwoundId).executeSingle();
            if (pw != null && pw.patient != null) {
                getSupportActionBar().setTitle(pw.patient.name + " " + pw.patient.first_name);
            } else
                finish();
        } else
            finish();
        // Refresh items
        swipeRefresh.setEnabled(false);
        // This listener can only fire if swiping is enabled again elsewhere; it then waits one
        // second before reloading.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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
                Intent intent = new Intent(self, PatientAddCareActivity.class);
                // The local wound id is passed under "patientWound_id" with a capital W, which
                // differs from the key this screen reads.
                intent.putExtra("patientWound_id", patientwoundId);
                startActivity(intent);
            }

        });


        mRecyclerView.setHasFixedSize(false);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter holds listDocuments itself, so updates must clear and refill this same list
        // rather than replace it.
        mAdapter = new PatientCareAdapter(listDocuments, this);
        mRecyclerView.setAdapter(mAdapter);
        // The loading view stays up until the first updateData callback, which onResume triggers
        // right after creation.
        toggleDataNotifier(true);
    }

    private void updateData() {
        // The whole patient's wounds are synced by the patient's server id. An authentication
        // failure has an empty handler, so the loading view stays as it was.
        App.appController.patientController.updatePatientWoundsDatabase(true, pw.patient.db_id, new UpdateWithAuthListener() {
            @Override
            public void onAuthenticationFailed() {

            }

            @Override
            public void onUpdateCompleted() {
                // Both outcomes refill the list from the local query by pw.db_id, so locally
                // stored documents still show after a failed sync.
                listDocuments.clear();
                listDocuments.addAll(App.appController.patientController.queryPatientWoundDocuments(pw.db_id));
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
            }

            @Override
            public void onUpdateFailed(String errorMsg) {
                listDocuments.clear();
                listDocuments.addAll(App.appController.patientController.queryPatientWoundDocuments(pw.db_id));
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                onBackPressed();
                break;
            case R.id.action_chat:
                Intent intent = new Intent(PatientCaresListActivity.this, CaresCommentActivity.class);
                // Server ids rather than local row ids are passed to the comment screen.
                intent.putExtra("patient_id", pw.patient.db_id);
                intent.putExtra("wound_id", pw.db_id);
                startActivity(intent);
                overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
                break;
            default:
                break;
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
    }

    @Override
    public void onPause() {
        super.onPause();
        App.setStampTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes a care added in PatientAddCareActivity appear when the
        // user comes back.
        updateData();
        App.verifyStampTimer(PatientCaresListActivity.this);
        Log.w("PatientCaresActivity", "On resume called");
    }

    /**
     * true hides the list and shows the progress bar with the loading text; false shows the list
     * when the adapter has at least one item, otherwise the empty-history text with the progress
     * bar hidden.
     */
    public void toggleDataNotifier(boolean isLoading) {
        if (!isLoading) {
            if ((mAdapter.getItemCount() > 0)) {
                mRecyclerView.setVisibility(View.VISIBLE);
                rlupdate.setVisibility(View.GONE);
            } else {
                noData.setText("Aucun historique n'est enregistré");
                prData.setVisibility(View.INVISIBLE);
                rlupdate.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerView.setVisibility(View.GONE);
            noData.setText("Chargement en cours des données...");
            prData.setVisibility(View.VISIBLE);
            rlupdate.setVisibility(View.VISIBLE);
        }
    }

}
