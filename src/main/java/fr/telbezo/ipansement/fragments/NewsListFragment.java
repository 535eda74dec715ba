/*
 * Shows the news list in a RecyclerView with pull-to-refresh, and switches between the list, a
 * loading panel and an empty-data message. The adapter is built once from the news controller's
 * collection. updateData asks that controller to update, and on either success or failure it only
 * redraws the adapter and leaves the loading state. toggleDataNotifier is the one place that
 * decides which view is visible and whether swipe-to-refresh is allowed, so every path that starts
 * or ends loading goes through it. The fragment also registers with the app controller as an
 * OperationListener from onCreateView to onDestroy, and its onEnded callback redraws the list.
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
import fr.telbezo.ipansement.adapters.NewsAdapter;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.listeners.UpdateListener;

public class NewsListFragment extends Fragment implements OperationListener {
    RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private SwipeRefreshLayout swipeRefresh;
    TextView noData;
    RelativeLayout rlupdate;
    ProgressBar prData;

    public NewsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        noData = (TextView) view.findViewById(R.id.txtNoData);
        rlupdate = (RelativeLayout) view.findViewById(R.id.dataProgress);
        prData = (ProgressBar) view.findViewById(R.id.progressDl);
        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // getAllNews() is read only here; later updates call notifyDataSetChanged on this same
        // adapter rather than building a new one.
        mAdapter = new NewsAdapter(App.appController.newsController.getAllNews(), getActivity());
        mRecyclerView.setAdapter(mAdapter);
        // The not-syncing branch of toggleDataNotifier enables swipe-to-refresh, which is why
        // swipe is disabled again right after; the first update below keeps it disabled until that
        // update ends.
        toggleDataNotifier(false);

        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The refresh waits 1000 ms through a Handler on the thread that received
                        // the gesture, then runs updateData, which sets the refreshing indicator
                        // on again itself.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateData();
                            }
                        }, 1000);
                    }
                }
        );
        // Paired with removeListener in onDestroy; between the two, onEnded can be called on this
        // fragment.
        App.appController.addListener(this);

        updateData();
        toggleDataNotifier(true);
        return view;
    }

    /**
     * Puts the screen in loading state and starts a news update, passing true and false to the
     * controller as they stand. Both callbacks do the same work: redraw, leave loading state, and
     * stop the spinner, so toggleDataNotifier chooses between the list and the empty message from
     * the adapter's item count.
     */
    public void updateData() {
        toggleDataNotifier(true);
        swipeRefresh.setRefreshing(true);
        App.appController.newsController.update(true, false, new UpdateListener() {
            @Override
            public void onUpdateCompleted() {
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onUpdateFailed(String message) {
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
        // Runs when the app controller reports an operation ended; it redraws from the adapter's
        // current data and leaves the loading panel.
        swipeRefresh.setEnabled(true);
        mAdapter.notifyDataSetChanged();
        toggleDataNotifier(false);
    }

    /**
     * Methode qui bloque l'acces aux données pendant la Synchronisation
     */
    public void toggleDataNotifier(boolean isSyncing) {
        // Example: after an update with 0 items, the overlay stays with the no-data text and the
        // spinner INVISIBLE, which hides it but keeps its layout space; with 3 items the list
        // shows and the overlay is GONE. Swipe is re-enabled in both cases.
        if (!isSyncing) { // si ce n'est pas en cours
            if (mAdapter.getItemCount() > 0) { // Y'a des données dans la liste
                mRecyclerView.setVisibility(View.VISIBLE);
                rlupdate.setVisibility(View.GONE);
            } else { // peut etre pas de donnees
                noData.setText("Aucune donnée n'est disponible.");
                prData.setVisibility(View.INVISIBLE);
                rlupdate.setVisibility(View.VISIBLE);
            }
            swipeRefresh.setEnabled(true);
        } else {
            // While syncing, the list is hidden and swipe is disabled, so the gesture cannot start
            // another refresh until a not-syncing call re-enables it.
            mRecyclerView.setVisibility(View.GONE);
            noData.setText("Chargement en cours des données...");
            prData.setVisibility(View.VISIBLE);
            rlupdate.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(false);
        }
    }

}
