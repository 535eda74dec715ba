/*
 * Collects an email, checks its format locally, then asks the user controller to send a password
 * reset, reporting the outcome in the same dialog. onCreateDialog builds the view and prefills the
 * current user's email. onStart wires the positive button only after super.onStart() has shown the
 * dialog, because the button exists only from then on. The error line and progress bar are
 * switched around each request, and the dismiss listener hides the keyboard.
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
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.utils.NetworkClient;
import fr.telbezo.ipansement.utils.Utils;

/**
 * Dialog that asks for the account's email and requests a new password for it. An invalid email
 * or a failed request keeps the dialog open; a success closes it with a confirmation, then
 * listener.onEnded runs.
 */
public class LostPassDialog extends DialogFragment {

    InputMethodManager imm;
    EditText email;
    TextView error;
    ProgressBar progress;
    OperationListener listener;

    public static LostPassDialog newInstance(OperationListener listener){
        LostPassDialog dialog = new LostPassDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_lost_pass, null);

        email = v.findViewById(R.id.editEmail);
        error = v.findViewById(R.id.textError);
        progress = v.findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);

        // Prefilled only when a user is loaded and has an email; otherwise the field starts empty,
        // and it stays editable either way.
        if (App.usr != null && App.usr.email != null) {
            email.setText(App.usr.email);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        builder.setNegativeButton("Retour", null);
        // Attached in onStart, so that an error does not close the dialog.
        builder.setPositiveButton("Envoyer", null);
        builder.setTitle("Mot de passe oublié");
        builder.setView(v);

        final Dialog d = builder.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Focus is cleared first, then the keyboard is closed through the email field's
                // window token, which is this dialog's window; the hide call is skipped when no
                // input method is active.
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
        // Recreated by the system (e.g. after a rotation), it no longer has its listener, so it closes.
        if (listener == null)
            dismiss();
        // This runs after super.onStart(), which shows the dialog, so getButton finds the positive
        // button; before show it would return null.
        final AlertDialog d = (AlertDialog) getDialog();

        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mail = email.getText().toString().trim();
                    if (!Utils.isEmailValid(mail)) {
                        error.setText("Veuillez saisir une adresse email valide.");
                        error.setVisibility(View.VISIBLE);
                        // An invalid address never reaches the network, and the dialog stays open
                        // showing the message.
                        return;
                    }
                    // The previous error is hidden and the spinner stays visible until one of the
                    // two callbacks runs.
                    error.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    // The controller puts the email in the query string as it is, so it is encoded here.
                    App.appController.userController.passwordForgotten(NetworkClient.encodeUrl(mail), new UpdateListener() {
                        @Override
                        public void onUpdateCompleted() {
                            progress.setVisibility(View.GONE);
                            // The confirmation is a separate dialog, so it stays on screen after
                            // this one is dismissed; listener.onEnded is called last.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Mot de passe oublié");
                            builder.setMessage("Un email vous a été envoyé pour réinitialiser votre mot de passe.");
                            builder.setPositiveButton("Ok", null);
                            builder.show();
                            dismiss();
                            listener.onEnded();
                        }

                        @Override
                        public void onUpdateFailed(String msg) {
                            progress.setVisibility(View.GONE);
                            // A null or empty server message falls back to a fixed text, and the
                            // dialog stays open for another try.
                            error.setText(msg == null || msg.isEmpty() ? "Impossible de réinitialiser le mot de passe." : msg);
                            error.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }
}
