/*
 * Lists the stored wounds, in the order getAllWoundsSortId returns, and lets the user pull to
 * reload them through the wound controller. onCreateView builds the list from the data present at
 * that moment, keeps swipe-to-refresh disabled and registers with App.appController, whose onEnded
 * call enables pulling. A pull runs updateData one second later. After a successful update, a new
 * adapter is attached. toggleDataNotifier swaps the list for an empty-state or loading message,
 * depending on the loading flag and the item count of the current adapter.
 */
package fr.telbezo.ipansement.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.adapters.WoundAdapter;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.listeners.UpdateListener;

/**
 * A simple {@link Fragment} subclass.
 */
public class WoundsListFragment extends Fragment implements OperationListener {


    private RecyclerView mRecyclerView;
    /**
     * Reassigned on each successful update, so onEnded and toggleDataNotifier always read the
     * adapter currently attached to the RecyclerView.
     */
    private RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Widgets of the status area that replaces the list. toggleDataNotifier sets the text of
     * noData, the spinner prData and the visibility of rlupdate together.
     */
    TextView noData;
    RelativeLayout rlupdate;
    ProgressBar prData;

    public WoundsListFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list, null);
        // Inflate the layout for this fragment
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        noData = rootView.findViewById(R.id.txtNoData);
        rlupdate = rootView.findViewById(R.id.dataProgress);
        prData = rootView.findViewById(R.id.progressDl);
        // Layout Managers:
        mRecyclerView.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        swipeRefresh = rootView.findViewById(R.id.swipeLayout);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The list passed here is read once. New data shows only when a new adapter is built, as
        // in onUpdateCompleted.
        mAdapter = new WoundAdapter(App.appController.woundController.getAllWoundsSortId(), getActivity());
        mRecyclerView.setAdapter(mAdapter);
        toggleDataNotifier(false);

        // Disabled until onEnded, so a pull cannot start updateData before the app controller
        // reports that its operation ended.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The Handler is bound to the looper of the thread running onRefresh, the UI
                // thread, so updateData runs there after a 1000 ms delay.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        updateData();
                    }
                }, 1000);
            }
        });
        // Registration for onEnded. It is removed again in onDestroy.
        App.appController.addListener(this);
        return rootView;
    }

    /**
     * The spinner and loading message are shown before the wound controller starts the update.
     * Only the callbacks below bring the list back.
     */
    public void updateData() {
        swipeRefresh.setRefreshing(true);
        toggleDataNotifier(true);
        App.appController.woundController.updateDatabase(true, new UpdateListener() {
            @Override
            public void onUpdateCompleted() {
                // The adapter holds the list it was built from: a new one shows what was stored.
                mAdapter = new WoundAdapter(App.appController.woundController.getAllWoundsSortId(), getActivity());
                mRecyclerView.setAdapter(mAdapter);
                toggleDataNotifier(false);
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onUpdateFailed(String error) {
                // On failure, no new adapter is built. The existing one only redraws, so the
                // previous items stay on screen.
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().invalidateOptionsMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.appController.removeListener(this);
    }

    @Override
    public void onEnded() {
        // From here on, pulling can trigger updateData; the list is also redrawn and the status
        // area updated.
        swipeRefresh.setEnabled(true);
        mAdapter.notifyDataSetChanged();
        toggleDataNotifier(false);

    }

    /**
     * Example: on=false with 0 wounds hides the spinner and shows "Aucune donnée n'est
     * disponible." while leaving the RecyclerView's visibility untouched. on=false with 5 wounds
     * shows the list and hides the status area. on=true hides the list and shows the loading text
     * with the spinner.
     */
    public void toggleDataNotifier(boolean on) {
        if (on == false) {
            if (mAdapter.getItemCount() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                rlupdate.setVisibility(View.GONE);
            } else {
                noData.setText("Aucune donnée n'est disponible.");
                prData.setVisibility(View.GONE);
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
