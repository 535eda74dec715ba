/*
 * Collects a civility title, a full name and a phone number from a form and sends them as a JSON
 * object through CallMeBackClient so the user can be called back. onCreate binds the views and
 * makes the activity the send button's click listener. onClick checks that all three inputs are
 * filled, builds the request, shows a progress dialog that cannot be cancelled, hides the keyboard
 * and hands the request to the client. The callback then closes the progress dialog and opens
 * either a confirmation dialog, whose button closes the activity, or an error dialog that keeps
 * the form open for another try.
 */
package fr.telbezo.ipansement.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.utils.CallMeBackClient;

import org.json.JSONObject;

/** Activité qui permet de demander à un service de rappeler l'utilisateur*/
public class CallMeBackActivity extends AppCompatActivity  implements View.OnClickListener{
    /**Bar de progression*/
    ProgressDialog loadingDialog;
    /**Bouton pour envoyer la demande de rappel*/
    AppCompatButton sendCallmebckRequestBtn;
    /**Clavier virtuel*/
    InputMethodManager imm;
    /**Groupe des boutons de civilité */
    RadioGroup titleRadioGroup;
    /**Champ où l'utilisateur indique son nom*/
    EditText fullnameField;
    /**Champ où l'utilisateur indique son numéro de téléphone*/
    EditText phoneField;

    /**
     * Sets up the toolbar with an up arrow, the form fields and the send button. imm is fetched
     * here because both onClick and the confirmation dialog use it to hide the keyboard.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_me_back);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Demande de rappel");

        //Initialize UI
        titleRadioGroup = findViewById(R.id.titleRadioGroup);
        fullnameField = findViewById(R.id.fullnameField);
        phoneField = findViewById(R.id.phoneField);

        sendCallmebckRequestBtn = findViewById(R.id.sendCallmebckRequestBtn);
        sendCallmebckRequestBtn.setOnClickListener(this);

        // Tints the send button's background with the app blue through ViewCompat rather than
        // calling the View method directly.
        ViewCompat.setBackgroundTintList(sendCallmebckRequestBtn, ColorStateList.valueOf(getResources().getColor(R.color.bluePansement)));

        imm =(InputMethodManager)this.getSystemService( Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View v) {
        // The activity is registered as click listener only on the send button, so this branch is
        // the single path that submits the form.
        if(v == sendCallmebckRequestBtn) {

            JSONObject requestData = new JSONObject();

            //Null when no title is checked
            AppCompatRadioButton checkedTitle = findViewById(titleRadioGroup.getCheckedRadioButtonId());

            // A title must be checked and both text fields must be non-empty. length() counts
            // characters as typed, so a field holding only spaces passes this check. On failure
            // the user sees the mandatory-fields dialog and nothing is sent.
            if(checkedTitle == null || fullnameField.length() <=0 || phoneField.length() <= 0){
                displayAllFieldsMandatoryMessage();
                return;
            }

            try {
                // The keys "title", "name" and "phone" make up the request body. "title" carries
                // the visible label of the checked radio button, not its view id.
                requestData.put("title", checkedTitle.getText().toString());
                requestData.put("name", fullnameField.getText().toString());
                requestData.put("phone", phoneField.getText().toString());
            } catch (Exception ex){
            }

            Log.d("CallMeBackActivity", requestData.toString());

            // A new dialog is created for each submission and kept in the field so the
            // asynchronous callbacks below can dismiss it. setCancelable(false) stops the back key
            // from closing it while the request is pending.
            loadingDialog  = new ProgressDialog(this);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setMessage("Envoi de la demande de rappel...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            // getCurrentFocus returns null when no view has focus, so the keyboard is hidden only
            // when a view holds it.
            View view = this.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // Each callback method first closes the progress dialog, checking for null and
            // isShowing so dismiss runs only on a visible dialog, then opens its result dialog.
            CallMeBackClient.sendRequest(this, requestData, new CallMeBackClient.RequestCallback() {
                @Override
                public void onRequestSent() {
                    if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                    displayConfirmationMessage();
                }

                @Override
                public void onRequestFailed() {
                    if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                    displayErrorMessage();
                }
            });

        }
    }

    /** Affiche un message d'erreur pour dire que tous les champs sont obligatoires */
    public void displayAllFieldsMandatoryMessage(){
        // The dialog stays cancelable and its single button only closes it, so the values already
        // typed stay in the form.
        AlertDialog.Builder dialog = new AlertDialog.Builder(CallMeBackActivity.this);
        dialog.setTitle("Erreur");
        dialog.setMessage("Tous les champs sont obligatoire !");
        dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /** affiche un message pour indiquer que la demande de rappel a bien été envoyée */
    public void displayConfirmationMessage(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(CallMeBackActivity.this);
        dialog.setTitle("Demande envoyée");
        dialog.setMessage("Merci, notre service formations vous contactera très prochainement.");
        // Because the dialog cannot be cancelled, the Close button is the only way out, and that
        // button also finishes the activity.
        dialog.setCancelable(false);
        dialog.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Hides the keyboard before finishing so it is not left open over the screen
                // underneath.
                View view = CallMeBackActivity.this.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                dialogInterface.dismiss();
                CallMeBackActivity.this.finish();
            }
        });
        dialog.show();
    }

    /** Affiche un message d'erreur*/
    public void displayErrorMessage(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(CallMeBackActivity.this);
        dialog.setTitle("Erreur");
        // This dialog does not finish the activity, so the user can press send again. That creates
        // a new progress dialog and a new request.
        dialog.setMessage("La demande n'a pas pu être envoyé. Vérifiez votre connexion à internet et réessayez.");
        dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar up arrow (android.R.id.home) follows the same path as the hardware back
            // key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }
}
