/*
 * Shows the stored categories in a list, with a loading or no-data overlay, and offers a product
 * search from the options menu. onCreateView builds the adapter from
 * categoryController.getAllCategories() and registers the fragment with App.appController, which
 * calls onEnded; onDestroy removes it. Pull-to-refresh stays disabled until that first onEnded
 * call. A refresh waits one second, then runs updateData, which asks categoryController to update
 * the database and redraws the list when it answers. toggleDataNotifier decides, from the
 * adapter's item count, whether the list, the loading text or the no-data text is visible.
 */
package fr.telbezo.ipansement.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import fr.telbezo.ipansement.activities.ProductsDetailActivity;
import fr.telbezo.ipansement.adapters.CategoryAdapter;
import fr.telbezo.ipansement.dialogs.SearchDialog;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.listeners.ProductSelectionListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.models.Product;

public class CategoryListFragment extends Fragment implements OperationListener {
    /**
     * Replaced by a fresh CategoryAdapter after each successful update, so always read it through
     * this field rather than keeping a copy.
     */
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    private SwipeRefreshLayout swipeRefresh;
    RelativeLayout rlupdate;
    ProgressBar prData;
    TextView noData, txtcategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_list, null);

        mRecyclerView = v.findViewById(R.id.recycler_view);
        noData = v.findViewById(R.id.txtNoData);
        rlupdate = v.findViewById(R.id.dataProgress);
        prData = v.findViewById(R.id.progressDl);
        txtcategory = v.findViewById(R.id.txtCategory);
        txtcategory.setVisibility(View.VISIBLE);

        mRecyclerView.setHasFixedSize(false);
        swipeRefresh = v.findViewById(R.id.swipeLayout);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // An empty list at this point shows the loading state rather than "no data"; onEnded later
        // calls toggleDataNotifier(false), which switches to the list or to the no-data text.
        mAdapter = new CategoryAdapter(App.appController.categoryController.getAllCategories(), getActivity(), false, 0L);
        mRecyclerView.setAdapter(mAdapter);
        if (mAdapter.getItemCount() == 0) {
            toggleDataNotifier(true);
        } else {
            toggleDataNotifier(false);
        }

        // Refresh is turned on only in onEnded, so the user cannot start an update before the
        // controller has reported its first operation as finished.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()

        {
            @Override
            public void onRefresh() {
                // Runs updateData one second (1000 ms) after the pull gesture, on the thread that
                // created this Handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateData();
                    }
                }, 1000);
            }
        });
        // Registration makes onEnded reachable; it pairs with removeListener in onDestroy, so the
        // controller stops calling a destroyed fragment.
        App.appController.addListener(this);

        return v;
    }

    /**
     * Success and failure both redraw the list (success from the stored rows) and stop the
     * refresh spinner. The failure message is not shown.
     */
    public void updateData() {
        // Forces the spinner on, so it also shows when updateData is called directly rather than
        // from the pull gesture.
        swipeRefresh.setRefreshing(true);
        App.appController.categoryController.updateDatabase(true, new UpdateListener() {
            @Override
            public void onUpdateCompleted() {
                // The adapter holds the list it was built from: a new one shows what was stored.
                mAdapter = new CategoryAdapter(App.appController.categoryController.getAllCategories(), getActivity(), false, 0L);
                mRecyclerView.setAdapter(mAdapter);
                toggleDataNotifier(false);
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onUpdateFailed(String message) {
                // Keeps the existing adapter and only re-binds the rows it already holds.
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
                swipeRefresh.setRefreshing(false);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the search entry.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            SearchDialog.newInstance(new ProductSelectionListener() {
                @Override
                public void onProductSelected(Dialog dialog, Product data) {
                    // The detail screen receives the chosen product's db_id under the key
                    // "product_id".
                    Intent intent = new Intent(getActivity(), ProductsDetailActivity.class);
                    intent.putExtra("product_id", data.db_id);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
                }
            }).show(getFragmentManager(), "SEARCH_TAG");
        }

        // The search item is not reported as consumed; the result is whatever the superclass
        // returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.appController.removeListener(this);
    }

    @Override
    public void onEnded() {
        // Re-binds the current adapter and leaves the loading state. The list shows if it has
        // rows; otherwise the no-data text shows.
        swipeRefresh.setEnabled(true);
        mAdapter.notifyDataSetChanged();
        toggleDataNotifier(false);
    }

    /**
     * isLoading true hides the list and shows the overlay with the progress bar and the loading
     * text. With false and at least one row, the list is shown and the overlay hidden. With false
     * and zero rows, the overlay shows the no-data text without the progress bar; the list's
     * visibility is left as it was.
     */
    public void toggleDataNotifier(boolean isLoading) {
        if (!isLoading) {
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
