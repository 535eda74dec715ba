package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.models.Practician;

import java.util.List;

/**
 * Lists the practicians a patient's wound record is shared with. Each row is in one of three
 * states: removable, owner, or removal pending.
 */
public class SharesPracticianAdapter extends RecyclerView.Adapter<SharesPracticianAdapter.ViewHolder> {

    List<Practician> practicians;
    Activity context;
    /**
     * patientId and patientWoundId identify the shared record when a removal request is sent.
     */
    long patientId;
    long patientWoundId;
    AQuery aq;
    UpdateListener updateListener;

    public SharesPracticianAdapter(List<Practician> practicians, long patientId, long patientWoundId, Activity context, UpdateListener updateListener) {
        this.practicians = practicians;
        this.context = context;
        this.patientId = patientId;
        this.patientWoundId = patientWoundId;
        aq = new AQuery(context.getApplicationContext());
        this.updateListener = updateListener;
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView name;
        public TextView email;
        public TextView profession;
        public ImageView btnRevoke;
        public RelativeLayout card;
        public TextView owner;
        public TextView textRemoval;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.textName);
            email = (TextView) itemView.findViewById(R.id.textEmail);
            profession = (TextView) itemView.findViewById(R.id.textProfession);
            btnRevoke = (ImageView) itemView.findViewById(R.id.btnrevoke);
            card = (RelativeLayout) itemView.findViewById(R.id.cardShareContent);
            owner = (TextView) itemView.findViewById(R.id.textOwner);
            textRemoval = (TextView) itemView.findViewById(R.id.textRemoval);
        }
    }


    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public SharesPracticianAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.item_shares, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Get the data model based on position

        if (position < practicians.size()) {
            final Practician p = practicians.get(position);

            // Set item views based on your views and data model
            viewHolder.name.setText(p.name + " " + p.first_name);
            viewHolder.email.setText(p.email);
            viewHolder.profession.setText(p.profession);

            // Only a practician who is not the owner and has no pending removal request gets the
            // revoke button. The owner row shows the owner label. Every other row is a pending
            // request and is tinted; a reused holder drops a pending row's tint and card listener.
            viewHolder.card.setBackground(null);
            viewHolder.card.setOnClickListener(null);
            if (!p.removal_request && !p.owner) {
                viewHolder.btnRevoke.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setMessage("Voulez-vous vraiment envoyer une demande de suppression d'accès ?" +
                                "\nAprès le validation de l'administrateur, " + p.name + " " + p.first_name + " ne pourra plus accéder à ce dossier.");
                        builder1.setTitle("Suppression de partage");

                        builder1.setPositiveButton(
                                "Confirmer",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // This only sends a removal request. As the dialog says,
                                        // access ends after an administrator validates it. The
                                        // share is identified by the practician's care_share_id.
                                        App.appController.patientController.removeSharedAccess(true, patientId, patientWoundId, p.care_share_id, new UpdateWithAuthListener() {
                                            @Override
                                            public void onUpdateCompleted() {
                                                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                                builder1.setMessage("Une demande de retrait du partage a été envoyée à l'administrateur.");
                                                builder1.setTitle("Partage");
                                                builder1.setPositiveButton("Ok", null);
                                                builder1.show();

                                                // After the confirmation appears, the owning screen
                                                // is told the update completed, so it can refresh
                                                // the list.
                                                updateListener.onUpdateCompleted();
                                            }

                                            @Override
                                            public void onUpdateFailed(String info) {
                                                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                                builder1.setMessage("Impossible de retirer ce partage, veuillez réessayer utérieurement.");
                                                builder1.setTitle("Partage");
                                                builder1.setPositiveButton("Ok", null);
                                                builder1.show();
                                            }

                                            // An authentication failure is ignored here. No
                                            // message is shown and the list is not refreshed.
                                            @Override
                                            public void onAuthenticationFailed() {

                                            }
                                        });

                                    }
                                });

                        builder1.setNegativeButton(
                                "Annuler",
                                null);

                        builder1.show();

                    }
                });

                // Each branch sets the visibility of all three views, because holders are reused
                // across rows in different states.
                viewHolder.owner.setVisibility(View.GONE);
                viewHolder.btnRevoke.setVisibility(View.VISIBLE);
                viewHolder.textRemoval.setVisibility(View.GONE);
            } else if (p.owner) {
                viewHolder.owner.setVisibility(View.VISIBLE);
                viewHolder.btnRevoke.setVisibility(View.GONE);
                viewHolder.textRemoval.setVisibility(View.GONE);
            } else {
                viewHolder.owner.setVisibility(View.GONE);
                // Pending rows get a fixed light background so they stand apart from active
                // shares.
                viewHolder.card.setBackgroundColor(Color.parseColor("#EBEDAD"));
                viewHolder.btnRevoke.setVisibility(View.GONE);

                // In the pending state the card only explains that the removal request is still
                // being processed. No new request can be sent.
                viewHolder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setMessage("Une demande de retrait de ce partage est en cours de traitement.");
                        builder1.setTitle("Partage");
                        builder1.setPositiveButton("Ok", null);
                        builder1.show();
                    }
                });

                viewHolder.textRemoval.setVisibility(View.VISIBLE);
            }



        }

    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return practicians.size();
    }

    /**
     * One layout for every row, so the view type is always 0.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
