/*
 * Searches products by name as the user types. Every text change hides the results panel, and once
 * the text is at least two characters long, searchForProducts refills the shared products list
 * from productController.queryProductsByName and fades the panel back in. The same list instance
 * and the built dialog are given to ProductSearchAdapter, which handles the selection through the
 * listener from newInstance. Because that listener is held only in a field, onStart closes a
 * recreated dialog.
 */
package fr.telbezo.ipansement.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.adapters.ProductSearchAdapter;
import fr.telbezo.ipansement.listeners.ProductSelectionListener;
import fr.telbezo.ipansement.models.Product;

import java.util.ArrayList;
import java.util.List;

public class SearchDialog extends DialogFragment{

    InputMethodManager imm;
    EditText search;
    TextView notFound;
    private RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    RelativeLayout layoutData;
    /**
     * The same list object backs the adapter; searchForProducts clears and refills it in place so
     * notifyDataSetChanged sees the new rows, whereas a new list would leave the adapter on the
     * old one.
     */
    List<Product> products;

    ProductSelectionListener listener;

    public static SearchDialog newInstance(ProductSelectionListener listener){
        SearchDialog dialog = new SearchDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_search_product, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        search = v.findViewById(R.id.editTextSearch);
        notFound = v.findViewById(R.id.textNotFound);
        mRecyclerView = v.findViewById(R.id.listResults);
        layoutData = v.findViewById(R.id.rlSearch);

        products = new ArrayList<>();

        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);


        // Consumes every editor action, so the keyboard's action key triggers nothing; searching
        // is driven only by text changes.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return true;
            }
        });

        /** Autocompletion avec observeur de texte **/
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Hidden on each keystroke; a following search with enough characters fades it
                // back in.
                if(layoutData.getVisibility() == View.VISIBLE){
                    layoutData.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A query needs at least two characters: "a" runs no search, "ab" does. Shortening
                // back to one character leaves the panel hidden.
                if(s.length() > 1){
                    searchForProducts();
                }
            }
        });

        builder.setNegativeButton("Retour", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
                search.clearFocus();
            }
        });

        builder.setTitle("Rechercher un dispositif");
        builder.setView(v);


        // Created before the adapter because the adapter receives the dialog itself.
        final Dialog d = builder.create();
        mAdapter = new ProductSearchAdapter(products, getActivity(), d, listener);
        mRecyclerView.setAdapter(mAdapter);


        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                search.clearFocus();
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
            }
        });

        return d;
    }

    /**
     * Fades layoutData in over 800 ms. The view becomes VISIBLE when the animation starts.
     */
    private void animateLayout(){
        // Only a hidden panel is animated; alpha goes from 0 to 1, and visibility is switched on
        // at animation start so the view appears already transparent.
        if(layoutData.getVisibility() == View.GONE){
            ObjectAnimator animation = new ObjectAnimator();
            animation.setTarget(layoutData);
            animation.setDuration(800);
            animation.setPropertyName("alpha");
            animation.setFloatValues(0,1);

            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    layoutData.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animation.start();
        }
    }

    /**
     * Replaces the results with a fresh query, reveals the panel if hidden, chooses between the
     * list and the "not found" text, then tells the adapter to redraw.
     */
    public void searchForProducts(){
        products.clear();
        // The text is trimmed first, so "  ab " queries "ab".
        products.addAll(App.appController.productController.queryProductsByName(search.getText().toString().trim()));

        /*Mise en place de l'animation de disparition et d'apparition des layouts**/
        if(layoutData.getVisibility() == View.GONE){
            animateLayout();
        }

        // An empty result shows the "not found" text instead of the list; any result shows the
        // list.
        if(products.size() == 0){
            /** Toggle visibilités **/
            notFound.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            notFound.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        // Needed after the in-place refill; without it the list would keep showing the previous
        // rows.
        mAdapter.notifyDataSetChanged();

        Log.i("SearchDialog", "Products = "+products.size());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreated by the system (e.g. after a rotation), it no longer has its listener, so it closes.
        if (listener == null)
            dismiss();
    }
}
