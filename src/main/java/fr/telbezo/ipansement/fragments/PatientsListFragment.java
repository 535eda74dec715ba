/*
 * Lists patients with two tabs, own patients or shared ones, plus a search box, pull-to-refresh,
 * and a search bar that slides away on scroll. All views read one shared list that filterPatients
 * clears and refills in place, choosing its source from the sharesOnly flag and the search text;
 * every filter is followed by notifyDataSetChanged. Sync runs in a fixed order: onCreate registers
 * a broadcast receiver, onResume starts the merger service when a user is signed in, and the
 * receiver's end callback calls updateData. updateData refreshes the patient database and then
 * reloads the current tab without a search key. toggleDataNotifier switches between the loading
 * panel, the list and the no-patient message, but it leaves swipe-to-refresh to its callers.
 */
package fr.telbezo.ipansement.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.PatientCreateActivity;
import fr.telbezo.ipansement.adapters.PatientAdapter;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.listeners.UpdateWithDataListener;
import fr.telbezo.ipansement.models.Patient;
import fr.telbezo.ipansement.services.SyncBroadcastReceiver;
import fr.iseeu.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PatientsListFragment extends Fragment {
    RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * The adapter is given this list, and filterPatients refills it in place rather than replacing
     * it.
     */
    List<Patient> patientList;
    TextView noData;
    RelativeLayout rlupdate;
    ProgressBar prData;
    FloatingActionButton fab;
    /**
     * Handed to the sync receiver; it is built in onCreate through prepareSyncReceiver, before any
     * view exists.
     */
    ProgressDialog pdial;
    SyncBroadcastReceiver responseReceiver;
    boolean sharesOnly; // si on affiche les patients partagés par d'autres utilisateurs
    TextView btnMyPatients;
    TextView btnSharedWithMe;
    EditText mSearchEt;
    ImageView btnClear;
    InputMethodManager imm;
    RelativeLayout rlSearch;

    private SwipeRefreshLayout swipeRefresh;

    public PatientsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_patients, null);

        // Used to hide the soft keyboard from the search box; each use checks it for null and for
        // isActive first.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        noData = (TextView) view.findViewById(R.id.txtNoData);
        rlupdate = (RelativeLayout) view.findViewById(R.id.dataProgress);
        prData = (ProgressBar) view.findViewById(R.id.progressDl);
        fab = (FloatingActionButton) view.findViewById(R.id.fabAdd);
        btnMyPatients = (TextView) view.findViewById(R.id.btnMyPatients);
        btnSharedWithMe = (TextView) view.findViewById(R.id.btnSharedWithMe);
        rlSearch = (RelativeLayout) view.findViewById(R.id.rlIncludeSearch);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PatientCreateActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // Created before the adapter so PatientAdapter is given this exact list object;
        // filterPatients only clears and refills it.
        patientList = new ArrayList<>();

        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // After a 1000 ms delay the spinner is forced on and the database update
                        // starts; updateData's callbacks turn the spinner off.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(true);
                                updateData();
                            }
                        }, 1000);
                    }
                }
        );
        mAdapter = new PatientAdapter(patientList, getActivity());
        mRecyclerView.setAdapter(mAdapter);

        // The list was just created, so it is empty here and the loading panel shows until the
        // first tab click below replaces it.
        if (patientList.size() == 0) {
            toggleDataNotifier(true);
        } else {
            toggleDataNotifier(false);
        }
        // Swipe starts disabled; it is enabled when App.usr is set (here or in onResume) or when
        // the search text becomes empty.
        swipeRefresh.setEnabled(false);

        // set up search
        mSearchEt = (EditText) view.findViewById(R.id.etSearch);
        mSearchEt.addTextChangedListener(new SearchWatcher());
        // Any editor action, such as the keyboard's done key, drops focus and hides the keyboard;
        // returning true consumes the action.
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                mSearchEt.clearFocus();
                if (imm != null && imm.isActive())
                    imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(),0);
                fab.hide(false);
                return true;
            }
        });
        mSearchEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        btnClear = (ImageView) view.findViewById(R.id.btnClear);
        // Starts GONE; SearchWatcher later switches it between VISIBLE and INVISIBLE.
        btnClear.setVisibility(View.GONE);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires SearchWatcher.afterTextChanged, which refilters with an
                // empty key and hides this button again.
                mSearchEt.setText("");
                mSearchEt.clearFocus();
                if (sharesOnly)
                    fab.hide(true);
                if (imm != null && imm.isActive())
                    imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(),0);
            }
        });
        // With a signed-in user, the loading panel is shown and user data is requested; both
        // callbacks are empty, so nothing on this screen depends on the result.
        if (App.usr != null) {
            swipeRefresh.setEnabled(true);
            toggleDataNotifier(true);
            App.appController.userController.getUserdata(true, new UpdateWithDataListener() {
                @Override
                public void onUpdateCompleted(JSONObject data) {
                }

                @Override
                public void onUpdateFailed(String message) {
                }
            });
        }
        // Tab handler: sets sharesOnly, swaps the filled and bordered backgrounds between the two
        // tab labels, then refilters with the current search text so the search carries across
        // tabs.
        btnMyPatients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide(false);
                sharesOnly = false;
                btnMyPatients.setBackgroundResource(R.drawable.button_filled_left);
                btnMyPatients.setTextColor(Color.WHITE);
                btnSharedWithMe.setBackgroundResource(R.drawable.buttons_border_right);
                btnSharedWithMe.setTextColor(Color.BLACK);

                filterPatients(mSearchEt.getText().toString().trim());
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
            }
        });
        // Sets the starting tab before the shared tab gets its listener. It also calls
        // toggleDataNotifier(false), which replaces the loading panel shown above when App.usr is
        // set. The search text is passed even when empty, so the list comes from
        // queryPatientByName rather than getAllPatients.
        btnMyPatients.performClick();

        btnSharedWithMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide(true);
                sharesOnly = true;
                btnMyPatients.setBackgroundResource(R.drawable.buttons_border_left);
                btnMyPatients.setTextColor(Color.BLACK);
                btnSharedWithMe.setBackgroundResource(R.drawable.button_filled_right);
                btnSharedWithMe.setTextColor(Color.WHITE);

                filterPatients(mSearchEt.getText().toString().trim());
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
            }
        });

        /*TOOLBAR HIDING*/
        rlSearch.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Measuring with UNSPECIFIED gives the search bar's natural height before layout. The
        // refresh layout takes that height minus 20 as top padding, so the list starts just under
        // the bar; a 120 px bar gives 100 px of padding.
        int toolbarHeight = rlSearch.getMeasuredHeight();
        swipeRefresh.setPadding(swipeRefresh.getPaddingLeft(), toolbarHeight - 20, swipeRefresh.getPaddingRight(), swipeRefresh.getPaddingBottom());
        // The bar is shown or hidden only when scrolling stops. onScrolled records the first
        // visible position; at SCROLL_STATE_IDLE, positions 0 and 1 show the bar and any later
        // position hides it. mFirstVisibleItem starts at 1, so an idle event before any scroll
        // shows the bar.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            private static final float SHOW_THRESHOLD = 70.0f;
            private static final float HIDE_THRESHOLD = 10.0f;
            private int mToolbarOffset = 0;
            private int mToolbarHeight = rlSearch.getMeasuredHeight();
            private int mPadding = rlSearch.getMeasuredHeight() - 20;

            boolean isVisible;
            int mFirstVisibleItem = 1;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Log.w("SCROLLLL", "visible => " + isVisible + " ; offset => " + mToolbarOffset);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mFirstVisibleItem < 2) onShow();
                    else onHide();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            }

            // Slides the bar back to its laid-out place and restores the top padding computed from
            // its measured height.
            public void onShow() {
                isVisible = true;
                rlSearch.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                mToolbarOffset = 0;
                swipeRefresh.setPadding(swipeRefresh.getPaddingLeft(), mPadding, swipeRefresh.getPaddingRight(), swipeRefresh.getPaddingBottom());
                Log.w("SCROLLLL", "SHOWING");

            }

            // Shrinks the top padding to 2 px and slides the bar up by its full height, e.g. to
            // -120 for a 120 px bar, so the list takes over the freed space.
            public void onHide() {
                isVisible = false;
                swipeRefresh.setPadding(swipeRefresh.getPaddingLeft(), 2, swipeRefresh.getPaddingRight(), swipeRefresh.getPaddingBottom());
                rlSearch.animate().translationY(-mToolbarHeight).setInterpolator(new AccelerateInterpolator(2)).start();

                Log.w("SCROLLLL", "HIDING");
                mToolbarOffset = mToolbarHeight;
            }

        });

        return view;
    }

    /**
     * Asks the patient controller to update the local database. On success or failure, the current
     * tab is reloaded with no search key, the spinner stops, and toggleDataNotifier chooses
     * between the list and the empty message. An authentication failure changes nothing on screen.
     */
    public void updateData() {
        App.appController.patientController.updatePatientsDatabase(true, new UpdateWithAuthListener() {
            @Override
            public void onUpdateCompleted() {
                filterPatients(null);
                mAdapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
                toggleDataNotifier(false);
            }

            @Override
            public void onUpdateFailed(String message) {
                filterPatients(null);
                mAdapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
                toggleDataNotifier(false);
            }

            @Override
            public void onAuthenticationFailed() {
            }
        });
    }

    /**
     * Refills patientList in place so the adapter keeps the same list object; callers must call
     * notifyDataSetChanged afterwards. A null key loads every patient of the current tab, while
     * any other key, including an empty string, goes through queryPatientByName. In both branches
     * sharesOnly is passed to the controller as the boolean argument.
     */
    public void filterPatients(String key) {
        if (key == null) {
            patientList.clear();
            if (!sharesOnly)
                patientList.addAll(App.appController.patientController.getAllPatients(false));
            else
                patientList.addAll(App.appController.patientController.getAllPatients(true));
        } else {
            patientList.clear();
            if (!sharesOnly)
                patientList.addAll(App.appController.patientController.queryPatientByName(key, false));
            else
                patientList.addAll(App.appController.patientController.queryPatientByName(key, true));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Registered here and unregistered in onDestroy, so the receiver follows the fragment's
        // lifetime, not its view's.
        prepareSyncReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeSyncReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume with a signed-in user shows the loading panel and starts the merger service;
        // the panel is left once the receiver's onOperationEnded runs updateData and the update
        // returns.
        if (App.usr != null) {
            swipeRefresh.setEnabled(true);
            toggleDataNotifier(true);
            startSyncService();
        }
        mSearchEt.clearFocus();
    }

    /**
     * Methode qui bloque l'acces aux données pendant la Synchronisation
     */
    public void toggleDataNotifier(boolean isSyncing) {
        // Unlike the news list's version, this one never touches swipe-to-refresh, so callers
        // enable or disable it themselves.
        if (!isSyncing) { // si ce n'est pas en cours
            if (patientList.size() > 0) { // Y'a des données dans la liste
                mRecyclerView.setVisibility(View.VISIBLE);
                rlupdate.setVisibility(View.GONE);
            } else {
                noData.setText("Aucun patient n'est enregistré");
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

    public void initProgressDialog(Context context) {
        // Horizontal, non-cancelable dialog whose progress and max both start at 0.
        pdial = new ProgressDialog(context);
        pdial.setMessage("Veuillez patienter...");
        pdial.setTitle("Synchronisation des données");
        pdial.setIndeterminate(false);
        pdial.setProgress(0);
        pdial.setMax(0);
        pdial.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdial.setCancelable(false);
    }

    /**
     * Preparer la reception des messages de la synchronisation
     */
    public void prepareSyncReceiver() {
        initProgressDialog(getActivity());
        // One receiver is registered under the start, end and progress actions, and the single
        // unregisterReceiver call in removeSyncReceiver removes all three registrations. Its
        // onOperationEnded callback reloads the list through updateData.
        responseReceiver = new SyncBroadcastReceiver(pdial, new SyncBroadcastReceiver.CallbackReceiver() {
            @Override
            public void onOperationEnded() {
                updateData();
            }
        });
        IntentFilter filter_start = new IntentFilter("fr.telbezo.ipansement.BROADCAST_start");
        IntentFilter filter_end = new IntentFilter("fr.telbezo.ipansement.BROADCAST_end");
        IntentFilter filter_progress = new IntentFilter("fr.telbezo.ipansement.BROADCAST_progress");
        getActivity().registerReceiver(responseReceiver, filter_start);
        getActivity().registerReceiver(responseReceiver, filter_end);
        getActivity().registerReceiver(responseReceiver, filter_progress);
    }

    public void removeSyncReceiver() {
        getActivity().unregisterReceiver(responseReceiver);
    }

    public void startSyncService() {
        getActivity().startService(new Intent(getActivity(), fr.telbezo.ipansement.services.PatientDataMergerService.class));
    }

    /**
     * class du text Watcher
     */
    private class SearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Every edit refilters with the trimmed text and redraws. An empty box hides the clear
            // button and re-enables swipe. A non-empty box shows the button, shows the filtered
            // list or the no-patient message, and disables swipe, since updateData would reload
            // without the search key.
            filterPatients(mSearchEt.getText().toString().trim());
            mAdapter.notifyDataSetChanged();
            if (mSearchEt.getText().toString().trim().length() == 0) {
                btnClear.setVisibility(View.INVISIBLE);
                swipeRefresh.setEnabled(true);
            } else {
                btnClear.setVisibility(View.VISIBLE);
                toggleDataNotifier(false);
                swipeRefresh.setEnabled(false);
            }
        }
    }
}
