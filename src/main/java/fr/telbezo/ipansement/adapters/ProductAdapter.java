/*
 * Lists products as cards grouped by laboratory, showing the laboratory name as a header on the
 * first card of each group. getItemViewType decides which rows start a group by comparing each
 * product's laboratory with the previous one, and onBindViewHolder uses that result to fill the
 * header. Photos come from the AQuery memory cache when present and from the network otherwise. A
 * tap opens the product detail screen and logs a view event.
 */
package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.ProductsDetailActivity;
import fr.telbezo.ipansement.models.Product;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {
    List<Product> products;
    Activity context;
    AQuery aq;

    public ProductAdapter(List<Product> products, Activity context){
        this.products = products;
        this.context = context;
        // Image loader built on the application context and shared by every row.
        aq = new AQuery(context.getApplicationContext());
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the first card of a laboratory group: position 0, or a laboratory db_id
        // that differs from the previous product's. With laboratories A, A, B the types are 1, 0,
        // 1. Past position 0, a row whose laboratory or whose predecessor's laboratory is null
        // counts as type 0.
        if(position > 0 && products.get(position - 1).laboratory != null &&
                products.get(position).laboratory != null &&
                products.get(position - 1).laboratory.db_id != products.get(position).laboratory.db_id)
            return 1;
        else if(position == 0)
            return 1;
        return 0;
    }

    @Override
    public ProductAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types share one layout; the header is its textSeparator view, which is filled
        // only for type 1.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Positions beyond the list leave the row untouched.
        if(position < products.size()){
            final Product p = products.get(position);
            // If the product has no laboratory, the header row is still shown, with no text.
            if(getItemViewType(position) == 1){
                if(p.laboratory != null)
                    viewHolder.labo.setText(p.laboratory.name);
                else
                    viewHolder.labo.setText("");
                viewHolder.labo.setVisibility(View.VISIBLE);
            }
            viewHolder.name.setText(p.name);

            // A bitmap already in the AQuery memory cache is set directly, which skips the network
            // path and its fade-in animation. Tagging the view with this URL keeps a reused row's
            // pending load from landing on it.
            final Bitmap img = aq.getCachedImage(p.picture_url);
            if(img != null) {
                viewHolder.photo.setTag(AQuery.TAG_URL, p.picture_url);
                viewHolder.photo.setImageBitmap(img);
            } else
                aq.id(viewHolder.photo).image(p.picture_url, true, true, 300, R.drawable.device_menu,
                        new BitmapAjaxCallback(){
                    @Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        if( bm != null){
                            viewHolder.photo.setImageBitmap(bm);
                        } else {
                            viewHolder.photo.setImageResource(R.drawable.device_menu);
                        }
                    }
                }.animation(android.R.anim.fade_in));

            viewHolder.card.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The detail screen receives the product's db id. The view event is logged
                    // after navigation starts, with laboratory included only when known.
                    Intent intent = new Intent(context, ProductsDetailActivity.class);
                    intent.putExtra("product_id", p.db_id);
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);


                    Bundle b = new Bundle();

                    if(p.laboratory != null)
                        b.putString("laboratory", p.laboratory.name);
                    b.putString("item_name", p.name);

                    App.getInstance().getTracker().logEvent("device_view", b);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public TextView name, labo;
        public RelativeLayout card;
        public ImageView photo;

        public ViewHolder(View v){
            super(v);
            name = (TextView) v.findViewById(R.id.textName);
            labo = (TextView) v.findViewById(R.id.textSeparator);
            card = (RelativeLayout) v.findViewById(R.id.productData);
            photo = (ImageView) v.findViewById(R.id.photoProduct);
        }
    }

}
