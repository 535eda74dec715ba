/*
 * Login form that signs the user in through userController.connectUser and reports success to the
 * host through an OperationListener. When App.usr is null, it is rebuilt from the "userData" JSON
 * in App.dataStoreApp, or created empty. A reply with the user logged in fetches user data and
 * ends the operation at once. A reply with the user not logged in either opens AuthDialog for
 * further validation or shows an error alert for the server's errno. App.isValidating marks a
 * validation in progress, so a recreated fragment reopens AuthDialog. The host must call
 * setOperationListener before a login can finish, because both success paths call it directly.
 */
package fr.telbezo.ipansement.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.dialogs.AuthDialog;
import fr.telbezo.ipansement.dialogs.LostPassDialog;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.listeners.UpdateWithDataListener;
import fr.telbezo.ipansement.models.User;
import fr.telbezo.ipansement.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRepositoryFragment extends Fragment {
    EditText login, pass;
    TextView create, lostpwd;
    RelativeLayout rlLogin, btnConnect;
    ProgressBar prloginData;

    /**
     * Set in onCreate when stored "userData" exists at creation time.
     */
    boolean hasData = false;
    OperationListener operationListener;

    InputMethodManager imm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, null);

        login = v.findViewById(R.id.editLogin);
        pass = v.findViewById(R.id.editPass);

        create = v.findViewById(R.id.txtCreateLogin);
        btnConnect = v.findViewById(R.id.buttonConnect);
        rlLogin = v.findViewById(R.id.rlayoutLogin);
        prloginData = v.findViewById(R.id.progressConnect);
        lostpwd = v.findViewById(R.id.txtLostPwd);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        rlLogin.setVisibility(View.VISIBLE);

        if (App.usr == null) {
            Log.w("LoginFragemnt", "USR is NULL");
            // Stored user data that fails to parse as JSON falls back to an empty User, so App.usr
            // is non-null after this block on every path.
            if (App.dataStoreApp.dataStoreGet("userData") != null) {
                try {
                    App.usr = new User(new JSONObject(App.dataStoreApp.dataStoreGet("userData")), null);
                    Log.w("LoginFragemnt", "USR init => " + App.usr.name);
                } catch (JSONException e) {
                    e.printStackTrace();
                    App.usr = new User();
                    Log.w("LoginFragemnt", "USR init failed");
                }
            } else {
                App.usr = new User();
                Log.w("LoginFragemnt", "USR data not found");
            }
        }

        login.setText(App.usr != null ? App.usr.email : "");

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openWebsite(getActivity(), "https://carenet.example/dossiers/");
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email check runs on the raw text, but the login and password are trimmed
                // before they are sent.
                if (Utils.isEmailValid(login.getText().toString())) {
                   if(imm != null && imm.isActive() && getActivity() != null && getActivity().getCurrentFocus() != null) {
                       imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                   }
                    App.appController.userController.connectUser(login.getText().toString().trim(), pass.getText().toString().trim(), new UpdateWithDataListener() {
                        @Override
                        public void onUpdateCompleted(JSONObject data) {
                            // connectUser's reply is judged by App.usr.isLogged, not by data
                            // alone.
                            if (App.usr.isLogged == false) {
                                // Since errno is an int, this range holds only for -5. So errno
                                // -5, or any reply with an empty message, opens the validation
                                // dialog. For example, errno -1 with a message goes to the alert
                                // that says the account is disabled.
                                if ((data.optInt("errno") < -4 && data.optInt("errno") > -6) || TextUtils.isEmpty(data.optString("message"))) {
                                    App.isValidating = true;
                                    launchValidationDialog();
                                } else {
                                    String message = "";
                                    // Codes -1 to -4 and -6 have their own texts; any other value,
                                    // including 0 when errno is absent, gets the
                                    // incorrect-credentials text.
                                    switch (data.optInt("errno")) {
                                        case -1:
                                            message = "Impossible de se connecter. Votre compte a été désactivé.";
                                            break;
                                        case -2:
                                            message = "Impossible de se connecter.\nLa structure de santé à laquelle vous êtes rattaché a été désactivée.";
                                            break;
                                        case -3:
                                            message = "Impossible de se connecter.\nLa structure de santé à laquelle vous êtes rattaché n'autorise pas la connexion mobile";
                                            break;
                                        case -4:
                                            message = "Par sécurité, votre appareil nécessite une nouvelle authentification pour l'accès aux dossiers.";
                                            break;
                                        case -5:
                                        default:
                                            message = "Identifiants incorrects.";
                                            break;
                                        case -6:
                                            message = "Impossible de se connecter, veuillez vous connecter sur carenet.example";
                                            break;
                                    }

                                    // A failed login removes stored documents and saves the
                                    // current user state under "userData" before the alert
                                    // appears.
                                    App.deleteDocuments();

                                    App.dataStoreApp.dataStoreSet("userData", App.usr.toMap(false).toString());
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("e-Pansement");
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only errno -4, which asks for re-authentication,
                                            // goes on to the validation dialog after Ok; the other
                                            // errors just close the alert.
                                            if (data.optInt("errno") == -4) {
                                                App.isValidating = true;
                                                launchValidationDialog();
                                            }
                                        }
                                    });
                                    builder.setMessage(message);
                                    // Not cancelable, so the -4 case can move on only through the
                                    // Ok button.
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                            } else {
                                // A successful login fetches user data, notifies the host
                                // (FragContainerFragment then shows the patients list), calls
                                // App.setStampTimer() and ends any validation in progress.
                                App.appController.userController.getUserdata(true, null);
                                operationListener.onEnded();
                                App.setStampTimer();
                                App.isValidating = false;
                            }
                        }

                        @Override
                        public void onUpdateFailed(String messageErr) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(messageErr);
                            builder.setTitle("Erreur");
                            builder.setPositiveButton("Ok", null);
                            builder.show();
                        }
                    });
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Veuillez saisir une adresse email valide.");
                    builder.setTitle("Attention");
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                }
            }
        });

        lostpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LostPassDialog.newInstance(new OperationListener() {
                    @Override
                    public void onEnded() {
                        // Closing the lost-password dialog also ends any pending validation, so a
                        // recreated fragment will not reopen AuthDialog.
                        App.isValidating = false;
                    }
                }).show(getChildFragmentManager(), "lostPassDial");
            }
        });

        // Reopens AuthDialog when the fragment is recreated while a validation is still in
        // progress.
        if (App.isValidating) {
            launchValidationDialog();
        }

        return v;
    }

    /**
     * When AuthDialog ends, the host is notified, App.setStampTimer() is called and the validation
     * flag is cleared, the same way as after a direct successful login.
     */
    private void launchValidationDialog() {
        AuthDialog.newInstance(new OperationListener() {
            @Override
            public void onEnded() {
                operationListener.onEnded();
                App.setStampTimer();
                App.isValidating = false;
            }
        }).show(getChildFragmentManager(), "authDial");
    }

    /**
     * Must be called before the login or validation finishes, since both call operationListener
     * without checking it.
     */
    public void setOperationListener(OperationListener listener) {
        operationListener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (App.dataStoreApp.dataStoreGet("userData") != null) {
            hasData = true;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().invalidateOptionsMenu();
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onPause() {

        // Focus is cleared from both fields before the fragment pauses.
        login.clearFocus();
        pass.clearFocus();

        super.onPause();
    }


}
