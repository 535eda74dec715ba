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

/**
 * Dialog that asks for the validation code sent to the user and validates the device with it.
 * listener.onEnded runs only once the validation succeeds; a failure keeps the dialog open with
 * the server's message.
 */
public class AuthDialog extends DialogFragment {

    InputMethodManager imm;
    EditText code;
    TextView error;
    ProgressBar progress;
    OperationListener listener;

    public static AuthDialog newInstance(OperationListener listener){
        AuthDialog dialog = new AuthDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_auth, null);

        code = v.findViewById(R.id.editAuthCode);
        error = v.findViewById(R.id.textError);
        progress = v.findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        builder.setNegativeButton("Retour", null);
        // Attached in onStart, so that a refused code does not close the dialog.
        builder.setPositiveButton("Valider", null);
        builder.setTitle("Validation de l'appareil");
        builder.setView(v);

        final Dialog d = builder.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                code.clearFocus();
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(code.getWindowToken(), 0);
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
        final AlertDialog d = (AlertDialog) getDialog();

        if (d != null) {
            // Only the buttons close it: App.isValidating stays true until the code is accepted.
            d.setCancelable(false);
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    error.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    App.appController.userController.validateUser(code.getText().toString().trim(), new UpdateListener() {
                        @Override
                        public void onUpdateCompleted() {
                            progress.setVisibility(View.GONE);
                            dismiss();
                            listener.onEnded();
                        }

                        @Override
                        public void onUpdateFailed(String msg) {
                            progress.setVisibility(View.GONE);
                            error.setText(msg == null || msg.isEmpty() ? "Code de validation incorrect." : msg);
                            error.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }
}
