/*
 * Takes an email, checks its format locally, then asks the medical device controller to email the
 * sheet of the product given to newInstance. onStart replaces the positive button's click handling
 * after super.onStart() has shown the dialog, since the button exists only from then on. The error
 * line and progress bar are switched around each request, and the dismiss listener hides the
 * keyboard. No result is handed back to the caller.
 */
package fr.telbezo.ipansement.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.controllers.MedicalDeviceController;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.utils.NetworkClient;
import fr.telbezo.ipansement.utils.Utils;

/**
 * Dialog that sends the product's sheet to an email address. An invalid email or a failed request
 * keeps the dialog open; a success closes it with a confirmation.
 */
public class ShareProductDialog extends DialogFragment {

    InputMethodManager imm;
    EditText email;
    TextView error;
    ProgressBar progress;
    Product product;

    public static ShareProductDialog newInstance(Product product){
        ShareProductDialog dialog = new ShareProductDialog();
        dialog.product = product;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because AlertDialog.Builder.setView attaches it to the dialog.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_share_product, null);

        email = v.findViewById(R.id.editEmail);
        error = v.findViewById(R.id.textError);
        progress = v.findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        builder.setNegativeButton("Retour", null);
        // Attached in onStart, so that an error does not close the dialog.
        builder.setPositiveButton("Partager", null);
        builder.setTitle("Partager ce dispositif");
        builder.setView(v);

        final Dialog d = builder.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Focus is cleared and the keyboard closed through the email field's window token,
                // which is the dialog's window; nothing is hidden when no input method is active.
                email.clearFocus();
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                }
            }
        });
        return d;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreated by the system (e.g. after a rotation), it no longer has its product, so it closes.
        if (product == null)
            dismiss();
        final AlertDialog d = (AlertDialog) getDialog();

        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed once and reused for the format check, the request and the
                    // confirmation text.
                    String mail = email.getText().toString().trim();
                    // A failed format check shows the message and returns before any request,
                    // leaving the dialog open.
                    if (!Utils.isEmailValid(mail)) {
                        error.setText("Veuillez saisir une adresse email valide.");
                        error.setVisibility(View.VISIBLE);
                        return;
                    }
                    // The progress bar is hidden again in both callbacks, so it is visible only
                    // while the request is pending.
                    error.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    // The server id of the product's device (the request shares a medical_device); the controller puts the email in the query string as it is.
                    App.appController.medicalDeviceController.shareMedicalDevice(product.medical_device_id, NetworkClient.encodeUrl(mail), new MedicalDeviceController.OnShareMedicalDeviceListener() {
                        @Override
                        public void onShared() {
                            progress.setVisibility(View.GONE);
                            // The confirmation is built from the activity as its own dialog, so it
                            // remains visible after this one is dismissed just below.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Partage");
                            builder.setMessage("La fiche du dispositif a été envoyée à " + mail + ".");
                            builder.setPositiveButton("Ok", null);
                            builder.show();
                            dismiss();
                        }

                        @Override
                        public void onFailedToShare() {
                            progress.setVisibility(View.GONE);
                            // The failure callback carries no message, so this same fixed text is
                            // shown for every failure.
                            error.setText("Le partage a échoué. Veuillez vérifier votre connexion à internet.");
                            error.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }
}
