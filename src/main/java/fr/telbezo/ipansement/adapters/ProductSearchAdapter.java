package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.listeners.ProductSelectionListener;
import fr.telbezo.ipansement.models.Product;

import java.util.List;

/**
 * Rows for picking a product inside a search dialog. A tap reports the product to the listener and
 * then closes the dialog.
 */
public class ProductSearchAdapter extends RecyclerView.Adapter<ProductSearchAdapter.ViewHolder> {

    Activity context;
    /**
     * This is the dialog that hosts the list. It is passed to the listener and dismissed after
     * every pick, so it must not be null.
     */
    Dialog dialog_context;
    List<Product> products;
    ProductSelectionListener plistener;


    public ProductSearchAdapter (List<Product> products, Activity context, Dialog dialog_context, ProductSelectionListener plistener) {
        this.products = products;
        this.context = context;
        this.plistener = plistener;
        this.dialog_context = dialog_context;

    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView name;
        public TextView labo;
        public RelativeLayout card;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.textName);
            labo = (TextView) itemView.findViewById(R.id.textLabo);
            card = (RelativeLayout) itemView.findViewById(R.id.productData);
        }
    }


    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ProductSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.item_product_search, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Get the data model based on position

        if (position < products.size()) {
            final Product p = products.get(position);

            // Set item views based on your views and data model
            viewHolder.name.setText(p.name);
            // Without a laboratory the label is left empty.
            if (p.laboratory != null)
                viewHolder.labo.setText(p.laboratory.name);
            else
                viewHolder.labo.setText("");

            viewHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is optional. The dialog is dismissed whether or not a listener
                    // is set, and only after the listener has run.
                    if (plistener != null)
                        plistener.onProductSelected(dialog_context, p);

                    dialog_context.dismiss();
                }
            });


        }

    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * All rows share one layout, so the view type is always 0.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
