/*
 * Shows a splash screen while the shared application controller runs a full update, then opens the
 * menu screen once the controller reports that the operation has ended. On creation, init resets
 * the controller, registers this activity as its listener and starts updateAll. At the same time
 * it asks for any missing storage read and write permissions. The permission callback either calls
 * init again, shows a dialog that can ask again, or shows a toast and calls init. onEnded is what
 * moves on to MenuActivity.
 */
package fr.telbezo.ipansement.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.listeners.OperationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends AppCompatActivity implements OperationListener {
    /**
     * Intent to MenuActivity, built in init and started by onEnded when the controller's operation
     * finishes.
     */
    Intent main;
    /**
     * Request code sent with the permission request; onRequestPermissionsResult acts only on
     * callbacks carrying this value.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        // The update starts before the permission prompt and does not wait for it, because
        // requestPermissions returns at once and its answer arrives later in
        // onRequestPermissionsResult.
        init();
        checkAndRequestPermissions();
    }


    private void init() {
        main = new Intent(SplashActivity.this, MenuActivity.class);
        // The controller is reset and its listeners reinitialised before this activity is added,
        // and the listener is added before updateAll, so the update's end is reported to this
        // activity.
        App.getInstance().resetAppController();
        App.appController.reinitFiringListeners();

        App.appController.addListener(this);

        App.appController.updateAll();
    }

    @Override
    public void onDestroy() {
        // Cancels the update started by init, because this activity can go away before onEnded is
        // reached.
        App.appController.cancelUpdate();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEnded() {
        // Opens the menu, stops listening to the controller and finishes, so going back from the
        // menu does not return to the splash screen.
        startActivity(main);

        App.appController.removeListener(this);

        finish();
    }

    private boolean checkAndRequestPermissions() {
        // Checks only the two storage permissions; CAMERA is never requested here. Example: read
        // granted and write denied gives a one-element request. Returns false when a request was
        // sent and true when nothing was missing.
        int readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        Log.d("SplashActivity", "Permission Callback :: BEGIN");
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // Every permission starts as granted, so one that is absent from the results
                // counts as granted. Example: only WRITE was requested and denied, so CAMERA and
                // READ stay granted and the denial branch runs.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with all permissions
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                        Log.e("GrantResult", permissions[i]+" -> "+grantResults[i]);
                    }
                    // Check for all permissions
                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Log.d("SplashActivity", "PERMISSIONS : OK");
                        // init runs again here, resetting the controller and restarting the update
                        // with this activity registered once more.
                        init();
                    } else {
                        Log.d("SplashActivity", "PERMISSIONS : NOK : ASKING AGAIN");
                        // Permission Denied
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            showDialogOK("Les permissions de Camera, Lecture et Ecriture sont obligatoires pour l'utilisation de l'application.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK calls checkAndRequestPermissions again, which
                                            // requests the storage permissions still missing and
                                            // leads back to this callback. Cancel carries on
                                            // without them by calling init.
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkAndRequestPermissions();
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    init();
                                                    break;
                                            }
                                        }
                                    });
                        }
                        else {
                            Toast.makeText(this, "Rendez-vous dans vos parametres afin d'activer les permissions requises.", Toast.LENGTH_LONG).show();
                            init();
                        }
                    }
                }
            }
        }
    }

    private void showDialogOK(String message, DialogInterface.OnClickListener listener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", listener)
                .create()
                .show();
    }
}
