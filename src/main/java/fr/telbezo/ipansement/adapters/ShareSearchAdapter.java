package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.listeners.PracticianSelectionListener;
import fr.telbezo.ipansement.models.Practician;

import java.util.List;

/**
 * Rows for choosing a practician to share with, inside a search dialog. A tap hands the choice to
 * the listener and then closes the dialog.
 */
public class ShareSearchAdapter extends RecyclerView.Adapter<ShareSearchAdapter.ViewHolder> {

    Activity context;
    /**
     * This dialog is passed to the listener and dismissed on every tap, so it must not be null.
     */
    Dialog dialog_context;
    List<Practician> praticians;
    PracticianSelectionListener plistener;


    public ShareSearchAdapter (List<Practician> praticians, Activity context, Dialog dialog_context, PracticianSelectionListener plistener) {
        this.praticians = praticians;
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
        public TextView email;
        public TextView profession;
        public LinearLayout card;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.txtName);
            email = (TextView) itemView.findViewById(R.id.txtEmail);
            profession = (TextView) itemView.findViewById(R.id.txtActivity);
            card = (LinearLayout) itemView.findViewById(R.id.itemPractician);
        }
    }


    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public ShareSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.item_practician, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Get the data model based on position

        if (position < praticians.size()) {
            // The row shows the last name, then the first name, joined by one space, for example
            // "name first_name".
            final Practician p = praticians.get(position);

            // Set item views based on your views and data model
            viewHolder.name.setText(p.name + " " + p.first_name);
            viewHolder.email.setText(p.email);
            viewHolder.profession.setText(p.profession);

            viewHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener may be null. The dialog is closed in either case, after the
                    // listener, if any, has been told.
                    if (plistener != null)
                        plistener.onPracticianSelected(dialog_context, p);

                    dialog_context.dismiss();
                }
            });


        }

    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return praticians.size();
    }

    /**
     * All rows use one layout, so a single view type, 0, is returned.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
