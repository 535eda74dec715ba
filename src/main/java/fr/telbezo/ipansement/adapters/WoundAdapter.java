package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.WoundActivity;
import fr.telbezo.ipansement.models.Wound;

import java.util.List;

/**
 * Lists wound types. Each row is colored by its database id and opens the wound screen on tap.
 */
public class WoundAdapter extends RecyclerView.Adapter<WoundAdapter.ViewHolder> {

    Activity context;
    List<Wound> wounds;

    public WoundAdapter(List<Wound> wounds, Activity context) {
        this.wounds = wounds;
        this.context = context;
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView name;
        public TextView coloration;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.textName);
            coloration = (TextView) itemView.findViewById(R.id.coloredSide);
        }
    }


    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public WoundAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.item_wound, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Get the data model based on position

        if (position < wounds.size()) {
            final Wound w = wounds.get(position);

            // Set item views based on your views and data model
            viewHolder.name.setText(w.name);
            // The long id is cast to int before matching. Ids 1 to 6 each set one color for both
            // the side bar and the name text. Any other id sets no color, so the row keeps the
            // colors its reused holder last had.
            switch ((int) w.db_id) {
                case 1:
                    viewHolder.coloration.setBackgroundColor(context.getResources().getColor(R.color.wInfection));
                    viewHolder.name.setTextColor(context.getResources().getColor(R.color.wInfection));
                    break;
                case 2:
                    viewHolder.coloration.setBackgroundColor(context.getResources().getColor(R.color.wNecrose));
                    viewHolder.name.setTextColor(context.getResources().getColor(R.color.wNecrose));
                    break;
                case 3:
                    viewHolder.coloration.setBackgroundColor(context.getResources().getColor(R.color.wFibrine));
                    viewHolder.name.setTextColor(context.getResources().getColor(R.color.wFibrine));
                    break;
                case 4:
                    viewHolder.coloration.setBackgroundColor(context.getResources().getColor(R.color.wBougeonnement));
                    viewHolder.name.setTextColor(context.getResources().getColor(R.color.wBougeonnement));
                    break;
                case 5:
                    viewHolder.coloration.setBackgroundColor(context.getResources().getColor(R.color.wEpidermisation));
                    viewHolder.name.setTextColor(context.getResources().getColor(R.color.wEpidermisation));
                    break;
                case 6:
                    viewHolder.coloration.setBackgroundColor(context.getResources().getColor(R.color.wPCavitaire));
                    viewHolder.name.setTextColor(context.getResources().getColor(R.color.wPCavitaire));
                    break;
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The extra keys "wound_id" and "wound_name" must match the ones WoundActivity
                    // reads. The id is passed as a long.
                    Intent intent = new Intent(context, WoundActivity.class);
                    intent.putExtra("wound_id", w.db_id);
                    intent.putExtra("wound_name", w.name);
                    context.startActivity(intent);
                    // The transition override must follow startActivity directly to apply to this
                    // launch.
                    context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
                }
            });



        }

    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return wounds.size();
    }
}
