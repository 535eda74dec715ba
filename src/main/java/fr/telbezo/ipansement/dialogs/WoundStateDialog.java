/*
 * Shows four numeric fields prefilled from newInstance, parses each one on Ok through percent, and
 * passes the four results to the listener before closing. percent returns -1 for anything
 * unusable, and the click handler rejects the whole set when any field gives a negative number.
 * The positive button's handler is installed in onStart after super.onStart() has shown the
 * dialog. The dismiss listener hides the keyboard.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.listeners.WoundStateListener;

/**
 * Dialog for the four tissue percentages of the wound bed. Each value must lie between 0 and 100,
 * or the dialog stays open; on success the listener gets them in the order budding, fibrin,
 * epithelialisation, necrosis.
 */
public class WoundStateDialog extends DialogFragment {

    InputMethodManager imm;
    EditText budding, fibrin, epithelialisation, necrosis;
    TextView error;
    WoundStateListener listener;
    double buddingValue, fibrinValue, epithelialisationValue, necrosisValue;

    public static WoundStateDialog newInstance(WoundStateListener l, double budding, double fibrin, double epithelialisation, double necrosis){
        WoundStateDialog dialog = new WoundStateDialog();
        dialog.listener = l;
        dialog.buddingValue = budding;
        dialog.fibrinValue = fibrin;
        dialog.epithelialisationValue = epithelialisation;
        dialog.necrosisValue = necrosis;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_wound_state, null);

        budding = v.findViewById(R.id.editBudding);
        fibrin = v.findViewById(R.id.editFibrin);
        epithelialisation = v.findViewById(R.id.editEpithelialisation);
        necrosis = v.findViewById(R.id.editNecrosis);
        error = v.findViewById(R.id.textError);

        // Prefilled as whole numbers: %.0f rounds, so 33.6 appears as 34, and pressing Ok without
        // editing returns 34, not 33.6.
        budding.setText(String.format("%.0f", buddingValue));
        fibrin.setText(String.format("%.0f", fibrinValue));
        epithelialisation.setText(String.format("%.0f", epithelialisationValue));
        necrosis.setText(String.format("%.0f", necrosisValue));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        builder.setNegativeButton("Retour", null);
        // Attached in onStart, so that a value out of range does not close the dialog.
        builder.setPositiveButton("Ok", null);
        builder.setTitle("État de la plaie (%)");
        builder.setView(v);

        final Dialog d = builder.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any view in the dialog gives the same window token; the budding field is used
                // for it.
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(budding.getWindowToken(), 0);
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
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each field is parsed on its own; only the range of each value is checked, so
                    // 60, 60, 0 and 0 pass although they total 120.
                    double b = percent(budding), f = percent(fibrin), e = percent(epithelialisation), n = percent(necrosis);
                    if (b < 0 || f < 0 || e < 0 || n < 0) {
                        error.setText("Chaque valeur doit être comprise entre 0 et 100.");
                        error.setVisibility(View.VISIBLE);
                        return;
                    }
                    // The listener runs before dismiss, while getDialog() still returns this
                    // dialog.
                    listener.onStateChanged(getDialog(), b, f, e, n);
                    dismiss();
                }
            });
        }
    }

    /**
     * The field's value, 0 when empty, or -1 when it is not a number between 0 and 100.
     */
    private double percent(EditText field) {
        // A comma decimal separator is accepted by turning it into a dot, so "12,5" becomes 12.5.
        String text = field.getText().toString().trim().replace(',', '.');
        // An empty field counts as 0, so clearing a field and pressing Ok records 0 for it.
        if (text.isEmpty()) return 0;
        try {
            double value = Double.parseDouble(text);
            // Bounds are inclusive: 0 and 100 pass, while 100.5 gives -1; a typed NaN fails both
            // comparisons and also gives -1.
            return value >= 0 && value <= 100 ? value : -1;
        } catch (NumberFormatException ex) {
            // Text such as "abc" or "1.2.3" is not a number and gives -1 instead of an exception.
            return -1;
        }
    }
}
