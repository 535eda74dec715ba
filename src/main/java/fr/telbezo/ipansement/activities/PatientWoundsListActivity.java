/*
 * Shows one patient's wounds, split into a current tab and an archived tab, and lets the patient's
 * owner add new wounds. onCreate resolves the patient from the local database, wires the tabs and
 * the adapter, and leaves the screen in its loading state. onResume then calls updateData, which
 * syncs the patient's wounds with the server. Whatever the outcome, filterArchives refills the
 * shared listWounds list from the local database for the current tab. toggleDataNotifier switches
 * between the list, the empty message and the loading message.
 */
package fr.telbezo.ipansement.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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
import fr.telbezo.ipansement.adapters.PatientWoundAdapter;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.models.Patient;
import fr.telbezo.ipansement.models.PatientWound;
import fr.iseeu.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class PatientWoundsListActivity extends AppCompatActivity {

  /**
   * Holds this activity so the anonymous listeners can pass it as a Context or an Activity.
   */
  PatientWoundsListActivity self;
  /**
   * Local row id of the patient, taken from the "patient_id" extra. It is matched against the "id"
   * column, while server calls use patient.db_id.
   */
  long patientId;
  FloatingActionButton fab;
  TextView noData;
  SwipeRefreshLayout swipeRefresh;
  RelativeLayout rlupdate;
  ProgressBar prData;

  /**
   * The adapter's backing list. filterArchives clears and refills this same instance so the
   * adapter keeps its reference, which is why the list is never reassigned after onCreate.
   */
  List<PatientWound> listWounds;

  //RecyclerView
  private RecyclerView mRecyclerView;
  private RecyclerView.Adapter mAdapter;
  RecyclerView.LayoutManager mLayoutManager;

  Patient patient;

  /**
   * Tab flag: false for current wounds, true for archived ones. It decides both the query in
   * filterArchives and the empty-state text.
   */
  boolean archived;
  TextView btnNotArchived;
  TextView btnArchived;


  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list_wounds);
    Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    getSupportActionBar().setTitle("Plaies");

    ApplicationController.setActivityForAuth(this);
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
      View shading = findViewById(R.id.toolbar_shading);
      if (shading != null) {
        shading.setVisibility(View.GONE);
      }
    }

    this.self = this;

    this.listWounds = new ArrayList<>();

    this.mRecyclerView = findViewById(R.id.recycler_view);
    this.noData = (TextView) findViewById(R.id.txtNoData);
    this.rlupdate = (RelativeLayout) findViewById(R.id.dataProgress);
    this.prData = (ProgressBar)findViewById(R.id.progressDl);
    this.fab = findViewById(R.id.fabAdd);
    this.btnNotArchived = (TextView) findViewById(R.id.btnNow);
    this.btnArchived = (TextView) findViewById(R.id.btnArchived);

    swipeRefresh = findViewById(R.id.swipeLayout);
    swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
        android.R.color.holo_orange_light, android.R.color.holo_red_light);

    // Calling finish() here does not end onCreate. Execution continues to the patient lookup,
    // which is where the early return happens if no row matches.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      this.patientId = extras.getLong("patient_id", 0);

      if (this.patientId == 0) {
        finish();
      }
      // The default title is replaced only when a non-empty patient name was passed.
      if (!extras.getString("patient_name", "").equalsIgnoreCase("")) {
        getSupportActionBar().setTitle(extras.getString("patient_name"));
      }

    } else {
      finish();
    }

    // The lookup uses the local id column. A missing row ends the activity before any view wiring
    // that dereferences patient.
    this.patient = new Select().from(Patient.class).where("id = ?", this.patientId).executeSingle();

    if (this.patient == null) {
      finish();
      return;
    }

    // The refresh listener is attached, but the gesture stays disabled, so it only matters if
    // something re-enables the layout.
    swipeRefresh.setEnabled(false);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {

        // The refresh waits one second before showing the spinner and starting updateData, which
        // clears the spinner in every callback.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {

            // Fetching data from server
            swipeRefresh.setRefreshing(true);
            updateData();
          }
        }, 1000);
      }
    });

    // Only the user who owns the patient record gets a working add button. For anyone else the
    // button is removed from the layout.
    if(App.usr.db_id == this.patient.user_id) {
      this.fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(self, PatientAddWoundsActivity.class);
          i.putExtra("patient_id", patientId);
          startActivity(i);
        }
      });
    }
    else{
      this.fab.setVisibility(View.GONE);
    }
    // Set some features to our RecyclerView to make it efficient:
    this.mRecyclerView.setHasFixedSize(false);

    // Use a linear layout manager


    this.mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);

    // Both adapter callbacks re-run updateData, so a successful or a failed change made from a row
    // reloads the list from the server the same way.
    mAdapter = new PatientWoundAdapter(this.listWounds, new UpdateListener() {

      @Override
      public void onUpdateCompleted() {
        updateData();
      }

      @Override
      public void onUpdateFailed(String error) {
        updateData();
      }
    },this);


    // Specify an adapter
    mRecyclerView.setAdapter(mAdapter);

    toggleDataNotifier(false);

    btnNotArchived.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // hide receives false for the owner and true for others, both before and after the list is
        // refiltered.
        if(App.usr.db_id == patient.user_id) {
          fab.hide(false);
        }else{
          fab.hide(true);
        }
        archived = false;
        btnNotArchived.setBackgroundResource(R.drawable.button_filled_left);
        btnNotArchived.setTextColor(Color.WHITE);
        btnArchived.setBackgroundResource(R.drawable.buttons_border_right);
        btnArchived.setTextColor(Color.BLACK);

        // The list is refiltered from the local database for the current tab before the adapter is
        // notified and the empty state is recomputed.
        filterArchives();
        if(App.usr.db_id == patient.user_id) {
          fab.hide(false);
        }else{
          fab.hide(true);
        }

        mAdapter.notifyDataSetChanged();
        toggleDataNotifier(false);
      }
    });

    // Simulated click that selects the current-wounds tab and fills the list from local data. It
    // runs before the archived listener exists, so only the current tab's handler fires.
    btnNotArchived.performClick();

    btnArchived.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The archived tab never offers the add button, whoever the user is.
        fab.hide(true);
        archived = true;
        btnNotArchived.setBackgroundResource(R.drawable.buttons_border_left);
        btnNotArchived.setTextColor(Color.BLACK);
        btnArchived.setBackgroundResource(R.drawable.button_filled_right);
        btnArchived.setTextColor(Color.WHITE);

        filterArchives();
        fab.hide(true);
        mAdapter.notifyDataSetChanged();
        toggleDataNotifier(false);
      }
    });

    // Overrides the state set by performClick and shows the loading message until updateData's
    // callback calls toggleDataNotifier(false).
    toggleDataNotifier(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {


    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.menu_ordonnance_create, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.

    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;

      case R.id.action_ordonnance:
        Intent intentOrdonnance = new Intent(this, OrdonnanceListActivity.class);
        // The prescriptions screen receives the server id patient.db_id under the same
        // "patient_id" key, not the local id this screen was opened with.
        intentOrdonnance.putExtra("patient_id", this.patient.db_id);
        startActivity(intentOrdonnance);
        overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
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

    // Paired with App.verifyStampTimer in onResume. The stamp is set whenever this screen leaves
    // the foreground.
    App.setStampTimer();
  }

  @Override
  public void onResume() {
    super.onResume();

    App.verifyStampTimer(this);

    // Each return to the foreground resyncs the wounds with the server, including the first
    // display after onCreate.
    this.updateData();
    Log.w("PatientWoundActivity", "On resume called");

  }

  public void updateData(){

    // Success and failure are handled alike: the list is rebuilt from whatever the local database
    // holds, and the spinner and menu are reset. Only an authentication failure skips the refilter
    // and disconnects the user instead.
    App.appController.patientController.updatePatientWoundsDatabase(true, this.patient.db_id, new UpdateWithAuthListener() {
      @Override
      public void onUpdateCompleted() {

        filterArchives();
        mAdapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
        toggleDataNotifier(false);
        invalidateOptionsMenu();
      }

      @Override
      public void onUpdateFailed(String error) {

        filterArchives();
        mAdapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
        toggleDataNotifier(false);
        invalidateOptionsMenu();
      }

      @Override
      public void onAuthenticationFailed() {
        App.disconnectUser(self, false);
        mAdapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
        toggleDataNotifier(false);
      }
    });
  }

  /**
   * Replaces the list's contents with the patient's wounds whose archive state equals the archived
   * flag, keyed by the server id db_id.
   */
  public void filterArchives(){

    this.listWounds.clear();
    this.listWounds.addAll(App.appController.patientController.queryPatientWoundsArchives(this.patient.db_id, this.archived));

  }

  /**
   * With load true, hides the list and shows the progress bar with a loading message. With load
   * false, shows the list when the adapter has items, otherwise shows the tab-specific empty text
   * with the progress bar hidden.
   */
  public void toggleDataNotifier(boolean load){
    if(!load) {

      if (mAdapter.getItemCount() > 0) {
        mRecyclerView.setVisibility(View.VISIBLE);
        rlupdate.setVisibility(View.GONE);
      } else {
        if(this.archived){
          this.noData.setText("Aucune archive");
        }
        else {
          this.noData.setText("Aucune plaie n'est enregistrée");
        }
        prData.setVisibility(View.INVISIBLE);
        rlupdate.setVisibility(View.VISIBLE);

      }
    }
    else{
      mRecyclerView.setVisibility(View.GONE);
      noData.setText("Chargement des données en cours...");
      prData.setVisibility(View.VISIBLE);
      rlupdate.setVisibility(View.VISIBLE);
    }
  }
}
