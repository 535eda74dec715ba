/*
 * Places either the login screen or the patients list in the activity's fragContainer, depending
 * on the session held in App.usr. conditionalLoadFragments makes that choice: it clears the
 * activity's back stack and replaces the container. When the login screen reports completion
 * through its OperationListener, the patients list replaces it. onCreate must take the activity's
 * fragment manager before onCreateView first calls conditionalLoadFragments. isConnected records
 * which screen is shown, and onCreateOptionsMenu uses it to add the profile entry only for a
 * connected user.
 */
package fr.telbezo.ipansement.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.UserActivity;
import fr.telbezo.ipansement.listeners.OperationListener;

public class FragContainerFragment extends Fragment {
    FragmentTransaction frTrans;
    FragmentManager frgMan;
    LoginRepositoryFragment login;
    PatientsListFragment patients;

    /**
     * True after the patients list is placed and false after the login screen is placed; read by
     * onCreateOptionsMenu.
     */
    boolean isConnected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_container, null);

        // Java groups this as (user present and not logged) OR a disconnect is due, so a null
        // App.usr disconnects only when App.mustDisconnectUser() says so.
        if (App.usr != null && App.usr.isLogged == false || App.mustDisconnectUser()) {
            App.appController.userController.disconnectUser();
        }

        conditionalLoadFragments();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity's manager is used, not the child manager, so the transactions act on the
        // activity's fragContainer and back stack.
        frgMan = getActivity().getSupportFragmentManager();
        setHasOptionsMenu(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A logged-in user gets App.setStampTimer() on every pause, the same call that follows a
        // successful login in LoginRepositoryFragment.
        if (App.usr != null && App.usr.isLogged) {
            App.setStampTimer();
        } else if (App.usr == null) {
            // With no user object at all, the container is reloaded, which places the login
            // screen.
            conditionalLoadFragments();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same disconnect test as in onCreateView, run on each return to the foreground, then
        // the screen is chosen again.
        if (App.mustDisconnectUser() || (App.usr != null && App.usr.isLogged == false)) {
            App.appController.userController.disconnectUser();
            conditionalLoadFragments();
        }

    }

    public void conditionalLoadFragments() {
        // The patients list needs a non-null App.usr, no pending disconnect, and both token and
        // auth_token of at least 6 characters. For example, a 5-character auth_token sends the
        // user to the login screen.
        if (App.usr != null && (App.usr == null ||
                (App.mustDisconnectUser() == false &&
                        App.usr.token != null && App.usr.token.length() >= 6 &&
                        App.usr.auth_token != null && App.usr.auth_token.length() >= 6))) {
            frTrans = frgMan.beginTransaction();
            // Pops every back-stack entry (null name, inclusive), so Back cannot return to the
            // screen being replaced.
            frgMan.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            patients = new PatientsListFragment();
            frTrans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            frTrans.replace(R.id.fragContainer, patients);
            frTrans.commit();
            isConnected = true;
            setHasOptionsMenu(true);
            getActivity().invalidateOptionsMenu();
        } else {

            frTrans = frgMan.beginTransaction();
            frgMan.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            login = new LoginRepositoryFragment();
            login.setOperationListener(new OperationListener() {
                @Override
                public void onEnded() {
                    // This test is stricter than the one above: auth_token must be longer than 6
                    // characters. A 6-character token therefore leaves the login screen in place
                    // here.
                    if (App.usr.auth_token != null && App.usr.auth_token.length() > 6) {
                        frTrans = frgMan.beginTransaction();
                        frgMan.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        patients = new PatientsListFragment();
                        frTrans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                        frTrans.replace(R.id.fragContainer, patients);
                        frTrans.commit();
                        isConnected = true;
                        getActivity().invalidateOptionsMenu();
                        setHasOptionsMenu(true);
                    }
                }
            });
            frTrans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
            frTrans.replace(R.id.fragContainer, login);
            frTrans.commit();
            isConnected = false;
            setHasOptionsMenu(false);
            getActivity().invalidateOptionsMenu();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isConnected) {
            // The profile entry, which opens UserActivity, exists only while the patients list is
            // shown.
            inflater.inflate(R.menu.menu_profile, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_profile) {
            Intent intent = new Intent(getActivity(), UserActivity.class);
            getActivity().startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
}
