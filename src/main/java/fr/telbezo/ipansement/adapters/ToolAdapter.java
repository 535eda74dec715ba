package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.models.Tool;

import java.util.List;

/**
 * Lists tools with a picture. A tap logs an analytics event and downloads the tool's file.
 */
public class ToolAdapter extends RecyclerView.Adapter<ToolAdapter.ViewHolder> {

    Activity context;
    List<Tool> tools;
    AQuery aq;

    public ToolAdapter(List<Tool> tools, Activity context) {
        this.tools = tools;
        this.context = context;
        // AQuery is built on the application context, so the loader holds no reference to the
        // activity.
        aq = new AQuery(context.getApplicationContext());
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView name;
        public ImageView photo;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.textName);
            photo = (ImageView) itemView.findViewById(R.id.photoTool);
        }
    }


    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ToolAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.item_tool, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Get the data model based on position

        if (position < tools.size()) {
            final Tool t = tools.get(position);

            // Set item views based on your views and data model
            viewHolder.name.setText(t.name);

            // The default picture is set first, so a reused row does not keep the previous tool's
            // image while this one is looked up.
            viewHolder.photo.setImageResource(R.drawable.device_menu); //Default
            // A bitmap already in the cache is shown at once, with no request and no fade-in.
            Bitmap bmp = aq.getCachedImage(t.picture_url);
            // Otherwise the image is fetched with memory and file caching, at a 300 px target
            // width, with the default drawable as fallback.
            // Tagging the view with this URL keeps a reused row's pending load from landing on it.
            if (bmp != null) {
                viewHolder.photo.setTag(AQuery.TAG_URL, t.picture_url);
                viewHolder.photo.setImageBitmap(bmp);
            } else
                aq.id(viewHolder.photo).image(t.picture_url, true, true, 300, R.drawable.device_menu, new BitmapAjaxCallback() {

                    // The callback sets the picture itself. A null bitmap, such as from a failed
                    // download, falls back to the default drawable.
                    @Override
                    public void callback(String url, ImageView imageView, Bitmap bitmap, AjaxStatus status) {
                        if (bitmap != null)
                            viewHolder.photo.setImageBitmap(bitmap);
                        else
                            viewHolder.photo.setImageResource(R.drawable.device_menu);
                    }
                }.animation(android.R.anim.fade_in));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Envoi d'un événement
                    Bundle bundle = new Bundle();
                    // The "guide_view" event carries the tool name under "item_name".
                    bundle.putString("item_name", t.name);
                    App.getInstance().getTracker().logEvent("guide_view", bundle);

                    // The file download is keyed by the tool's id, not by its picture URL.
                    App.appController.toolController.downloadToolFile(context, t.getId());
                }
            });

        }

    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return tools.size();
    }
}
