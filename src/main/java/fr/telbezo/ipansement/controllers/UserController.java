/*
 * Runs the account flow against the server's "user/" endpoints and keeps the shared App.usr and
 * its stored copy in App.dataStoreApp in step. connectUser sends the credentials and keeps the
 * returned secret and user id. validateUser sends that secret with a second password to get an
 * auth_token, then loads the profile through getUserdata. updateUser and getUserdata use those
 * values without checking them, so they only work after this sequence. getUserdata also refills
 * four lists of server-supplied choices that callers read through the getters, and disconnectUser
 * deletes documents and drops App.usr.
 */
package fr.telbezo.ipansement.controllers;

import android.content.Context;
import android.util.Log;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.listeners.UpdateWithDataListener;
import fr.telbezo.ipansement.models.User;
import fr.telbezo.ipansement.utils.NetworkClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserController {

    final String api = "user/";
    private final String controllerTag = "UserController";
    private NetworkClient client;

    /**
     * These four lists are filled only by a successful getUserdata and stay empty until then. The
     * getters hand out these same instances, which are cleared and refilled in place, so a held
     * reference sees later refreshes.
     */
    private ArrayList<String> availableProfessions;
    private ArrayList<String> availableActivities;
    private ArrayList<String> woundDocumentActions;
    private ArrayList<String> woundDocumentCleaning;

    public UserController(Context c) {
        client = new NetworkClient(c, "https://e-pansement.fr/api/v1/");
        availableProfessions = new ArrayList<>();
        availableActivities = new ArrayList<>();
        woundDocumentActions = new ArrayList<>();
        woundDocumentCleaning = new ArrayList<>();
    }

    public void connectUser(final String login, final String pass, final UpdateWithDataListener listener) {

        // When no user is in memory, it is rebuilt from the stored "userData" JSON. If that JSON
        // is absent or fails to parse, an empty User is used instead.
        if (App.usr == null) {
            if (App.dataStoreApp.dataStoreGet("userData") != null) {
                try {
                    App.usr = new User(new JSONObject(App.dataStoreApp.dataStoreGet("userData")), null);
                    Log.i(controllerTag, "User re-initialized => " + App.usr.email);
                } catch (JSONException e) {
                    e.printStackTrace();
                    App.usr = new User();
                    Log.i(controllerTag, "New empty User initialized - anormal behavior");
                }
            } else {
                App.usr = new User();
                Log.i(controllerTag, "New empty User initialized - anormal behavior");
            }
        }

        App.usr.email = login;
        App.usr.pass = pass;

        // Posts the object built by App.usr.getGivenCredentials to "user/connect".
        client.requestPost(true, api + "connect", App.usr.getGivenCredentials(), new RequestListener() {
            @Override
            public void onRequestCompleted(JSONObject data) {

                // the response carries the user secret, so only its status is logged
                Log.w(controllerTag, "json => success: " + data.optBoolean("success"));
                if (data.optBoolean("success")) {
                    App.usr.token = data.optString("user_secret");
                    App.usr.email = login;
                    App.usr.db_id = data.optLong("user_id");
                    App.usr.isLogged = data.optBoolean("logged_in");

                    try {
                        // The duration is in minutes and is converted to milliseconds; "30" gives
                        // 30 * 60 * 1000 = 1,800,000. A missing value arrives as "" and a
                        // non-numeric one also makes parseInt throw. The exception is swallowed,
                        // leaving both the timer and the stored value as they were.
                        App.disconnectTimer = Integer.parseInt(data.optString("max_session_duration")) * 60 * 1000;
                        App.dataStoreApp.dataStoreSet("max_session_duration", data.optString("max_session_duration"));
                    } catch (NumberFormatException e) {
                    }

                    // Persisting here is what lets the rebuild at the top of connectUser and
                    // validateUser recover the user after App.usr is cleared.
                    App.dataStoreApp.dataStoreSet("userData", App.usr.toMap(false).toString());

                    // Login time in milliseconds since the epoch, kept in memory and stored as a
                    // string.
                    App.currenttime_connection = System.currentTimeMillis();
                    App.dataStoreApp.dataStoreSet("currenttime_connection", String.valueOf(App.currenttime_connection));

                    if (listener != null) {
                        listener.onUpdateCompleted(data);
                    }

                    Log.w(controllerTag, "User id => " + App.usr.db_id);
                } else {
                    if (listener != null)
                        listener.onUpdateFailed(data.optString("message"));
                }
            }

            @Override
            public void onRequestFailed() {
                if (listener != null)
                    listener.onUpdateFailed("Verifiez votre connexion à internet.");
            }
        });
    }

    public void validateUser(String auth_password, final UpdateListener listener) {
        JSONObject jsonObj = new JSONObject();

        // Same rebuild as in connectUser, since this may run with no user in memory.
        if (App.usr == null) {
            if (App.dataStoreApp.dataStoreGet("userData") != null) {
                try {
                    App.usr = new User(new JSONObject(App.dataStoreApp.dataStoreGet("userData")), null);
                    Log.i(controllerTag, "User re-initialized => " + App.usr.email);
                } catch (JSONException e) {
                    e.printStackTrace();
                    App.usr = new User();
                    Log.i(controllerTag, "New empty User initialized - anormal behavior");
                }
            } else {
                App.usr = new User();
                Log.i(controllerTag, "New empty User initialized - anormal behavior");
            }
        }

        try {
            // A failed put is only logged, and the request is still sent with whatever fields were
            // set.
            jsonObj.put("user_id", App.usr.db_id);
            jsonObj.put("user_secret", App.usr.token);
            jsonObj.put("auth_password", auth_password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs before the request is sent, so documents are deleted whether validation succeeds or
        // fails.
        App.deleteDocuments();

        client.requestPost(true, api + "validate", jsonObj, new RequestListener() {
            @Override
            public void onRequestCompleted(JSONObject data) {

                // the response carries the auth token, so only its status is logged
                Log.w(controllerTag, "json => success: " + data.optBoolean("success"));
                if (data.optBoolean("success")) {
                    App.usr.auth_token = data.optJSONObject("auth_token").optString("value");
                    // A token of 6 characters or fewer counts as a failure even when "success" is
                    // true. For example, "abc123" is rejected with the server's message.
                    if (App.usr.auth_token.length() > 6) {
                        App.usr.isLogged = true;
                        // getUserdata is started with async set to true and no listener, and
                        // onUpdateCompleted is called right after it without waiting for the
                        // profile to load.
                        getUserdata(true, null);
                        if (listener != null)
                            listener.onUpdateCompleted();
                    } else {
                        if (listener != null)
                            listener.onUpdateFailed(data.optString("message"));
                    }
                } else {
                    if (listener != null)
                        listener.onUpdateFailed(data.optString("message"));
                }
            }

            @Override
            public void onRequestFailed() {
                if (listener != null)
                    listener.onUpdateFailed("Verifiez votre connexion à internet.");
            }
        });
    }

    public void updateUser(final UpdateListener listener) {

        // Needs App.usr to be non-null, because, unlike connectUser and validateUser, this method
        // does not rebuild it. The profile from toMap(true) is sent as a PUT to "user/<db_id>"
        // with the id, secret and auth token added.
        JSONObject jsonObj = App.usr.toMap(true);
        try {
            jsonObj.put("user_id", App.usr.db_id);
            jsonObj.put("user_secret", App.usr.token);
            jsonObj.put("auth_token", App.usr.auth_token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.requestPut(true, api + App.usr.db_id, jsonObj, new RequestListener() {
            @Override
            public void onRequestCompleted(JSONObject data) {

                if (data.optBoolean("success")) {
                    // The reply's "token" replaces the secret received at connect; optString gives
                    // "" when it is absent.
                    App.usr.token = data.optString("token");
                    App.dataStoreApp.dataStoreSet("userData", App.usr.toMap(false).toString());
                    if (listener != null)
                        listener.onUpdateCompleted();
                } else {
                    if (listener != null)
                        listener.onUpdateFailed(data.optString("message"));
                }
            }

            @Override
            public void onRequestFailed() {
                if (listener != null)
                    listener.onUpdateFailed("Verifiez votre connexion à internet.");
            }
        });
    }

    public void getUserdata(boolean async, final UpdateWithDataListener listener) {
        client.requestGet(async, false, 20000, api, App.usr.getAuthData(), new RequestListener() {
            @Override
            public void onRequestCompleted(JSONObject data) {
                Log.i(controllerTag, "User data => " + data.toString());
                // Each profile field takes the reply's value, or "" when absent, since optString
                // returns "" by default for activity and profession too.
                if (data.optJSONObject("user") != null) {
                    App.usr.name = data.optJSONObject("user").optString("name", "");
                    App.usr.first_name = data.optJSONObject("user").optString("first_name", "");
                    App.usr.email = data.optJSONObject("user").optString("email", "");
                    App.usr.phone = data.optJSONObject("user").optString("phone", "");
                    App.usr.adeli = data.optJSONObject("user").optString("adeli", "");
                    App.usr.address = data.optJSONObject("user").optString("address", "");
                    App.usr.postalCode = data.optJSONObject("user").optString("postalCode", "");
                    App.usr.city = data.optJSONObject("user").optString("city", "");
                    App.usr.rpps = data.optJSONObject("user").optString("rpps", "");
                    App.usr.finess = data.optJSONObject("user").optString("finess", "");
                    App.usr.activity = data.optJSONObject("user").optString("activity");
                    App.usr.profession = data.optJSONObject("user").optString("profession");

                    // The profile is stored before the lists are parsed, so it persists even if
                    // list parsing fails.
                    App.dataStoreApp.dataStoreSet("userData", App.usr.toMap(false).toString());

                    // getJSONArray throws if any of the four arrays is missing. Because the clears
                    // come after all four lookups, a missing key leaves the previous lists
                    // untouched. A bad element inside a loop leaves the lists partly filled.
                    // Either way the listener still gets onUpdateCompleted.
                    try {
                        JSONArray available_professions = data.getJSONArray("available_professions");
                        JSONArray available_activities = data.getJSONArray("available_activities");
                        JSONArray available_actions = data.getJSONObject("wound_document_constants").getJSONArray("actions");
                        JSONArray available_cleaning = data.getJSONObject("wound_document_constants").getJSONArray("cleaning");

                        availableProfessions.clear();
                        availableActivities.clear();
                        woundDocumentActions.clear();
                        woundDocumentCleaning.clear();

                        for (int i = 0; i < available_professions.length(); i++) {
                            availableProfessions.add(available_professions.getString(i));
                        }

                        for (int i = 0; i < available_activities.length(); i++) {
                            availableActivities.add(available_activities.getString(i));
                        }

                        for (int i = 0; i < available_actions.length(); i++) {
                            woundDocumentActions.add(available_actions.getString(i));
                        }

                        for (int i = 0; i < available_cleaning.length(); i++) {
                            woundDocumentCleaning.add(available_cleaning.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (listener != null)
                        listener.onUpdateCompleted(data);

                } else {
                    // A reply without a "user" object reports the generic "error" message, not the
                    // server's text.
                    if (listener != null)
                        listener.onUpdateFailed("error");
                }
            }

            @Override
            public void onRequestFailed() {
                if (listener != null)
                    listener.onUpdateFailed("Vérifiez votre connexion à internet.");
            }
        });
    }

    public void passwordForgotten(String email, final UpdateListener listener) {
        // Only the reply's "success" flag decides the outcome; the server's "message" is passed on
        // when it is false.
        client.requestGet(true, false, 0, api + "lost_pass", "email=" + email, new RequestListener() {
            @Override
            public void onRequestCompleted(JSONObject data) {
                if (data.optBoolean("success")) {
                    if (listener != null)
                        listener.onUpdateCompleted();
                } else {
                    if (listener != null)
                        listener.onUpdateFailed(data.optString("message"));
                }

            }

            @Override
            public void onRequestFailed() {
                if (listener != null)
                    listener.onUpdateFailed("Verifiez votre connexion à internet.");
            }
        });
    }

    public void disconnectUser() {

        // Documents are deleted even when no user is in memory.
        App.deleteDocuments();

        // The logged-out state is saved before App.usr is cleared, so the stored "userData" stays
        // available for the rebuild in connectUser.
        if (App.usr != null) {
            App.usr.isLogged = false;
            App.dataStoreApp.dataStoreSet("userData", App.usr.toMap(false).toString());
        }

        App.usr = null;

    }

    public ArrayList<String> getAvailableProfessions() {
        return availableProfessions;
    }

    public ArrayList<String> getAvailableActivities() {
        return availableActivities;
    }

    public ArrayList<String> getWoundDocumentActions() {
        return woundDocumentActions;
    }

    public ArrayList<String> getWoundDocumentCleaning() {
        return woundDocumentCleaning;
    }
}
