package fr.telbezo.ipansement.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.ProductsDetailActivity;
import fr.telbezo.ipansement.dialogs.AddProductDialog;
import fr.telbezo.ipansement.listeners.ProductAddedListener;
import fr.telbezo.ipansement.models.Format;
import fr.telbezo.ipansement.models.Product;

import java.util.List;

/**
 * Lists the products of a prescription as (product, format) pairs. Edits and deletions change the
 * shared list and its objects in place, then redraw every row.
 */
public class ProductOrdonnanceAdapter extends RecyclerView.Adapter<ProductOrdonnanceAdapter.ViewHolder> {

    AppCompatActivity context;
    /**
     * The list is kept by reference, so whoever passed it in sees every removal and edit made
     * here.
     */
    List<Pair<Product, Format>> products;

    public ProductOrdonnanceAdapter(List<Pair<Product, Format>> products, AppCompatActivity context) {
        this.products = products;
        this.context = context;
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row

        public TextView name;
        public TextView format;
        public TextView acl;
        public RelativeLayout card;
        public ImageView threeDots;

        // We also create a constructor that accepts the entire item row
        public ViewHolder(View itemView) {

            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.textName);
            format = (TextView) itemView.findViewById(R.id.textFormat);
            acl = (TextView) itemView.findViewById(R.id.textACL);
            card = (RelativeLayout) itemView.findViewById(R.id.productData);
            threeDots = (ImageView) itemView.findViewById(R.id.btnMenu);
        }
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ProductOrdonnanceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.item_product_ordonnance, parent, false);

        // Return a new holder instance
        ProductOrdonnanceAdapter.ViewHolder viewHolder = new ProductOrdonnanceAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(final ProductOrdonnanceAdapter.ViewHolder viewHolder, int position) {
        // Get the data model based on position

        if (position < products.size()) {
            // Each entry pairs a product with its format: first holds the name and quantity,
            // second holds the format and ACL.
            final Product p = products.get(position).first;
            final Format f = products.get(position).second;

            // Set item views based on your views and data model
            viewHolder.name.setText(p.quantity + " " + p.name);
            viewHolder.format.setText(f.format);
            viewHolder.acl.setText(f.acl);

            // The popup is built on each tap and anchored to this row's menu button, so it opens
            // next to the row that was tapped.
            viewHolder.threeDots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, viewHolder.threeDots);
                    //inflating menu from xml resource
                    popup.inflate(R.menu.menu_ordonnance);
                    //adding click listener

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int itemId = menuItem.getItemId();
                            if (itemId == R.id.action_view) {
                                // The product is looked up by name, not by id. A name with no
                                // match in the base shows the "not referenced" alert instead of
                                // opening the detail screen.
                                if (App.appController.productController.queryProductByName(p.name) != null) {
                                    Intent intent = new Intent(context, ProductsDetailActivity.class);
                                    // The detail screen receives the database id of the product
                                    // found by name. This second lookup must return the same
                                    // product as the check above.
                                    intent.putExtra("product_id", App.appController.productController.queryProductByName(p.name).db_id);
                                    context.startActivity(intent);
                                    // The transition override must come right after startActivity
                                    // to apply to this launch.
                                    context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
                                } else {
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                    builder1.setTitle("Désolé");
                                    builder1.setPositiveButton("Ok", null);
                                    builder1.setMessage("Le produit indiqué n'est pas référencé dans la base de données");
                                    builder1.show();
                                }
                            } else if (itemId == R.id.action_delete) {
                                // The row is removed from the shared list and all rows are
                                // redrawn, with no single-item animation.
                                products.remove(position);
                                notifyDataSetChanged();
                            }
                            return false;
                        }
                    });
                    //displaying the popup
                    popup.show();
                }
            });

            // Tapping the card reopens the add dialog, prefilled with the current name, format,
            // ACL and quantity, so the row can be edited.
            viewHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddProductDialog newFragment = AddProductDialog.newInstance(new ProductAddedListener() {
                        @Override
                        public void onProductAdded(Dialog dialog, String name, String format, String acl, int quantity) {
                            // A quantity of zero or less removes the row. Any positive quantity
                            // overwrites all four values.
                            if (quantity > 0) {
                                // The Product and Format objects are changed directly, so any
                                // other holder of these references sees the new values.
                                p.name = name;
                                f.format = format;
                                f.acl = acl;
                                p.quantity = quantity;
                                notifyDataSetChanged();
                            } else {
                                products.remove(position);
                                notifyDataSetChanged();
                            }


                        }
                    }, p.name, f.format, f.acl, p.quantity);

                    // The dialog goes through the support fragment manager, which is why the
                    // context must be an AppCompatActivity. The tag is "addDial".
                    newFragment.show(context.getSupportFragmentManager(), "addDial");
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
     * Every row uses the same layout, so a single view type, 0, is reported.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
