/*
 * Shares a wound with another practitioner in two steps. "Rechercher" sends the trimmed email,
 * with patientId and woundId, to patientController.searchUserForSharing. Each entry of the
 * answer's "items" array becomes a Practician in the list that ShareSearchAdapter shows. Picking
 * one runs psListener, which closes this dialog, asks for confirmation, then calls addSharedAccess
 * with the practitioner's care_share_id under a progress dialog. Every outcome of that call ends
 * with operationListener.onEnded. The search button gets its listener in onStart so that clicking
 * it keeps the dialog open.
 */
package fr.telbezo.ipansement.dialogs;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.adapters.ShareSearchAdapter;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.listeners.PracticianSelectionListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthAndDataListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.models.Practician;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareDialog extends DialogFragment {

    InputMethodManager imm;
    EditText email;
    TextView error;
    private RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    RelativeLayout layoutData;
    List<Practician> practiciens;
    /**
     * Passed unchanged to both the search and the share request.
     */
    long patientId, woundId;
    /**
     * Told once the share request finishes, whether it succeeds, fails or loses authentication.
     */
    OperationListener operationListener;
    PracticianSelectionListener psListener;
    ProgressBar progress;

    public static ShareDialog newInstance(long patientId, long woundId,  OperationListener operationListener){
        ShareDialog dialog = new ShareDialog();
        dialog.patientId = patientId;
        dialog.woundId = woundId;
        dialog.operationListener = operationListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_share, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        error = v.findViewById(R.id.textNotFound);
        email = v.findViewById(R.id.editAuthCode);
        progress = v.findViewById(R.id.progressBar);
        // Stays hidden until a search starts and is hidden again when its answer arrives.
        progress.setVisibility(View.GONE);

        practiciens = new ArrayList<>();
        mRecyclerView = v.findViewById(R.id.listResults);
        layoutData = v.findViewById(R.id.rlSearch);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);


        // The keyboard's action key only drops focus and hides the keyboard; it does not start a
        // search.
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                email.clearFocus();
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                }
                return true;
            }
        });

        builder.setNegativeButton("Retour", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                }
                email.clearFocus();
            }
        });
        // Back presses and outside touches do not close the dialog, so it ends only through its
        // buttons, a selection or an authentication failure.
        builder.setCancelable(false);
        // Left null here because a builder-assigned button closes the dialog on click; onStart
        // attaches a listener directly to the Button so results can appear in this same dialog.
        builder.setPositiveButton("Rechercher", null);
        builder.setTitle("Ajouter au partage");
        builder.setView(v);

        // Built before the adapter, which receives it and calls it when a row is tapped.
        psListener = new PracticianSelectionListener() {
            @Override
            public void onPracticianSelected(Dialog dialogParent, Practician p) {
                progress.setVisibility(View.GONE);
                // This dialog closes before the confirmation appears, so the dialogs that follow
                // use dialogParent's context rather than this fragment's views.
                dismiss();

                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
                confirmBuilder.setMessage("Confirmez-vous que vous souhaitez partager cette plaie avec "+p.name+" "+p.first_name+" ?");
                confirmBuilder.setTitle("Partage");
                confirmBuilder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Indeterminate and not cancellable by touch, so it stays until one of the
                        // three callbacks below dismisses it.
                        final ProgressDialog prgs = new ProgressDialog(dialogParent.getContext());
                        prgs.setTitle("Partage");
                        prgs.setMessage("Veuillez patienter...");

                        prgs.setCanceledOnTouchOutside(false);
                        prgs.setIndeterminate(true);
                        prgs.show();

                        // The chosen practitioner is identified by care_share_id rather than by
                        // the email that was searched.
                        App.appController.patientController.addSharedAccess(true, patientId, woundId, p.care_share_id, new UpdateWithAuthListener() {
                            @Override
                            public void onUpdateCompleted() {
                                prgs.dismiss();
                                operationListener.onEnded();
                            }

                            // A failure shows its own message dialog and still reports completion
                            // to operationListener.
                            @Override
                            public void onUpdateFailed(String msg) {
                                prgs.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(dialogParent.getContext());
                                builder.setMessage("Impossible d'ajouter ce praticien.");
                                builder.setTitle("Partage");
                                builder.setPositiveButton("Ok", null);
                                builder.show();

                                operationListener.onEnded();
                            }

                            // Closes the progress dialog and reports completion without any
                            // message.
                            @Override
                            public void onAuthenticationFailed() {
                                prgs.dismiss();
                                operationListener.onEnded();
                            }
                        });
                    }
                });
                confirmBuilder.setNegativeButton("Non", null);
                confirmBuilder.show();

                dismiss();
            }
        };

        // Created before the adapter because the adapter receives the dialog, which is later
        // passed back to psListener as dialogParent.
        final Dialog d = builder.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                email.clearFocus();
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                }
            }
        });

        mAdapter = new ShareSearchAdapter(practiciens, getActivity(), d, psListener);
        mRecyclerView.setAdapter(mAdapter);

        return d;
    }

    /**
     * Same fade-in as a search panel: alpha from 0 to 1 over 800 ms, with the view made VISIBLE at
     * animation start.
     */
    private void animateLayout(){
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

    @Override
    public void onStart() {
        super.onStart();
        // Recreated by the system (e.g. after a rotation), it no longer has its listener, so it closes.
        if (operationListener == null)
            dismiss();
        // The dialog is shown by super.onStart, so its buttons exist from this point and getButton
        // can return the positive one.
        final AlertDialog d = (AlertDialog)getDialog();

        if(d != null) {
            d.setCancelable(false);
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    email.clearFocus();
                    // Shown for the duration of the request; each answer path below hides it,
                    // except an authentication failure, which closes the dialog.
                    progress.setVisibility(View.VISIBLE);
                    if (imm != null && imm.isActive()) {
                        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                    }

                    // The email is trimmed, so " name@host " searches "name@host".
                    App.appController.patientController.searchUserForSharing(true, patientId, woundId, email.getText().toString().trim(), new UpdateWithAuthAndDataListener() {
                        @Override
                        public void onUpdateCompleted(JSONObject data) {

                            // A null answer changes nothing on screen.
                            if(data != null){
                                JSONArray itemsArray = data.optJSONArray("items");
                                practiciens.clear();

                                // Each array entry becomes one Practician; for example, two items
                                // give two rows. An answer without "items" shows the "not found"
                                // message and leaves the list as it was.
                                if(itemsArray != null){
                                    int taille = itemsArray.length();
                                    int i=0;
                                    while(i<taille){
                                        practiciens.add(new Practician(itemsArray.optJSONObject(i)));
                                        i++;
                                    }

                                    if(layoutData.getVisibility() == View.GONE){
                                        animateLayout();
                                    }

                                    // An empty "items" array shows the error view in place of the
                                    // list, with whatever text that view currently holds.
                                    if(practiciens.size() == 0){
                                        /** Toggle visibilités **/
                                        error.setVisibility(View.VISIBLE);
                                        mRecyclerView.setVisibility(View.GONE);
                                    } else {
                                        error.setVisibility(View.GONE);
                                        mRecyclerView.setVisibility(View.VISIBLE);
                                    }

                                    mAdapter.notifyDataSetChanged();
                                    progress.setVisibility(View.GONE);

                                } else {
                                    error.setText("Le praticien recherché n'a pas été trouvé.");
                                    error.setVisibility(View.VISIBLE);
                                    progress.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onUpdateFailed(String msg) {
                            // A failed request empties the list and replaces the error text with a
                            // connection message.
                            practiciens.clear();
                            mAdapter.notifyDataSetChanged();
                            error.setText("Veuillez vérifier votre connexion à internet.");
                            error.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // Closes the search dialog on authentication failure;
                            // operationListener is not called on this path.
                            dismiss();
                        }
                    });
                }
            });
        }
    }
}
