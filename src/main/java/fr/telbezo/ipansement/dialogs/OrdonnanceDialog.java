/*
 * Collects a renewal count and an ALD checkbox, then, on "Envoyer", hands them to the patient
 * controller together with the patient, product/format pairs and content given to newInstance.
 * prepareOrdonnanceData builds the request, and prepareOrdonnance sends it. When the server
 * answers, a mail intent is started whose HTML body links to the returned "uri". The inputs arrive
 * through plain fields rather than fragment arguments, so onResume closes an instance that lacks
 * them. The soft keyboard is hidden from either button and again on dismissal.
 */
package fr.telbezo.ipansement.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.listeners.UpdateWithAuthAndDataListener;
import fr.telbezo.ipansement.models.Format;
import fr.telbezo.ipansement.models.Patient;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.utils.Utils;

import java.util.List;

import org.json.JSONObject;

public class OrdonnanceDialog extends DialogFragment {

    InputMethodManager imm;
    EditText renew;
    CheckBox ald;
    List<Pair<Product,Format>> listProducts;
    Patient p;
    AppCompatActivity activity;
    String content;

    /**
     * These fields are not saved with the fragment, so only this instance holds them; onResume
     * treats a null p as a recreated dialog.
     */
    public static OrdonnanceDialog newInstance(AppCompatActivity act, Patient p, List<Pair<Product,Format>> listProducts, String content){
        OrdonnanceDialog dialog = new OrdonnanceDialog();
        dialog.p = p;
        dialog.listProducts = listProducts;
        dialog.activity = act;
        dialog.content = content;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_ordonnance, null);

        renew = view.findViewById(R.id.editRenew);
        ald = view.findViewById(R.id.checkBoxALD);

        // Prefilled so that sending without touching the field requests zero renewals.
        renew.setText("0");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Kept in a field because both button listeners and the dismiss listener use it to hide
        // the keyboard.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        builder.setNegativeButton("Retour", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(renew.getWindowToken(), 0);
                }
            }
        });

        builder.setPositiveButton("Envoyer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(renew.getWindowToken(), 0);
                }

                // The renewal text is read as a number, with an empty field falling back to "0": a
                // cleared field sends 0 and "3" sends 3. The payload built by
                // prepareOrdonnanceData is passed straight to prepareOrdonnance along with the
                // listener below.
                App.appController.patientController.prepareOrdonnance(App.appController.patientController.prepareOrdonnanceData(p, listProducts, content, ald.isChecked(), Integer.valueOf(TextUtils.isEmpty(renew.getText().toString())? "0" : renew.getText().toString())), new UpdateWithAuthAndDataListener() {
                    @Override
                    public void onUpdateCompleted(JSONObject data) {
                        // The local content shadows the field; the link target is the "uri" entry
                        // of the server's JSON answer.
                        String content = "<body> <p> Votre ordonnance est disponible en cliquant sur le lien ci-dessous : <br/> <a href='" + data.optString("uri")+
                                "'> Télécharger votre ordonnance </a> </p> </body>" ;

                        // The button has already dismissed the dialog by the time the response
                        // arrives, so the activity given to newInstance starts the mail intent
                        // and shows the error.
                        activity.startActivity(Utils.getMailIntent("Ordonnance",content, new String[1]));
                    }

                    @Override
                    public void onUpdateFailed(String msg) {
                        // Uses the stored activity because the dialog's own window is already gone
                        // when the answer arrives.
                        App.appController.showError(activity);
                    }

                    // An authentication failure is ignored here: no mail and no message.
                    @Override
                    public void onAuthenticationFailed() {

                    }
                });
            }
        });

        builder.setTitle("Envoyer l'ordonnance");
        builder.setView(view);
        final Dialog d = builder.create();

        // Dismissal can also come from a touch outside (enabled in onResume), so the keyboard is
        // hidden here with the dialog's own window token, not only from the buttons.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(d.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        return d;

    }

    /**
     * Runs on each resume, so touch-outside cancelling is re-applied whenever the dialog comes
     * back to the foreground.
     */
    public void onResume() {
        super.onResume();
        getDialog().setCanceledOnTouchOutside(true);
        // Recreated by the system (e.g. after a rotation), it no longer has the patient nor the
        // products to send, so it closes.
        if (p == null)
            dismiss();
    }
}
