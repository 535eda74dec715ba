/*
 * Unpersisted user account filled from a JSON object, serialized back to JSON, and used to produce
 * authentication parameters in two forms, a query string and a JSON object, plus a credentials
 * object with email and password. The token field, sent as user_secret, comes from the caller or
 * from the JSON, and auth_token is added to each output only when it is non-empty and not the text
 * null.
 */
package fr.telbezo.ipansement.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public long db_id;

    public String	name,
            first_name,
            email,
            phone,
            address,
            postalCode,
            city,
            token,
            auth_token,
            activity,
            profession,
            finess,
            adeli,
            rpps,
            pass;

    public boolean isLogged;

    public User() { }

    public User(JSONObject json, String token) {
        if (json != null) {
            this.db_id = json.optLong("user_id");
            this.name = json.optString("name", "");
            this.first_name = json.optString("first_name", "");
            this.email = json.optString("email", "");
            this.phone = json.optString("phone", "");
            this.adeli = json.optString("adeli", "");
            this.address = json.optString("address", "");
            this.postalCode = json.optString("postalCode", "");
            this.city = json.optString("city", "");
            this.rpps = json.optString("rpps", "");
            this.finess = json.optString("finess", "");
	        this.activity = json.optString("activity");
	        this.profession = json.optString("profession");
            // A non-empty token argument wins; a null or empty one falls back to the JSON token,
            // or to an empty string when that key is absent.
            if (token != null && !TextUtils.isEmpty(token)) {
                this.token = token;
            } else {
                this.token = json.optString("token", "");
            }
            this.auth_token = json.optString("auth_token", "");
	        this.isLogged = json.optBoolean("logged_in");
        }
    }

    /**
     * With add_wrapper true the fields come back wrapped under a user key; with false the inner
     * object itself is returned.
     */
    public JSONObject toMap(boolean add_wrapper){
        JSONObject item = new JSONObject();
        JSONObject user = new JSONObject();
        try {
            // A db_id of 0 or less leaves user_id out.
            if (this.db_id > 0) {
                user.put("user_id", this.db_id);
            }
            if (!TextUtils.isEmpty(this.name) && !this.name.equalsIgnoreCase("null")) {
                user.put("name", this.name);
            }
            if (!TextUtils.isEmpty(this.first_name) && !this.first_name.equalsIgnoreCase("null")) {
                user.put("first_name", this.first_name);
            }
	        if (!TextUtils.isEmpty(this.email) && !this.email.equalsIgnoreCase("null")) {
                user.put("email", this.email);
            }
            if (!TextUtils.isEmpty(this.phone) && !this.phone.equalsIgnoreCase("null")) {
                user.put("phone", this.phone);
            }
            // Unlike the other strings, adeli and rpps are sent even when empty, being skipped
            // only when null or the text null.
            if (this.adeli != null && !this.adeli.equalsIgnoreCase("null")) {
                user.put("adeli", this.adeli);
            }
            if (!TextUtils.isEmpty(this.address) && !this.address.equalsIgnoreCase("null")) {
                user.put("address", this.address);
            }
            if (!TextUtils.isEmpty(this.postalCode) && !this.postalCode.equalsIgnoreCase("null")) {
                user.put("postalCode", this.postalCode);
            }
            if (!TextUtils.isEmpty(this.city) && !this.city.equalsIgnoreCase("null")) {
                user.put("city", this.city);
            }
	        if (!TextUtils.isEmpty(this.activity) && !this.activity.equalsIgnoreCase("null")) {
                user.put("activity", this.activity);
            }
	        if (!TextUtils.isEmpty(this.profession) && !this.profession.equalsIgnoreCase("null")) {
                user.put("profession", this.profession);
            }
            if (!TextUtils.isEmpty(this.finess) && !this.finess.equalsIgnoreCase("null")) {
                user.put("finess", this.finess);
            }
            if (this.rpps != null && !this.rpps.equalsIgnoreCase("null")) {
                user.put("rpps", this.rpps);
            }
            if (!TextUtils.isEmpty(this.auth_token) && !this.auth_token.equalsIgnoreCase("null")) {
                user.put("auth_token", this.auth_token);
            }
            if (!TextUtils.isEmpty(this.token) && !this.token.equalsIgnoreCase("null")) {
                user.put("token", this.token);
            }
            // logged_in is always written, so even an empty user serializes with that one key.
            user.put("logged_in", this.isLogged);
            item.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (add_wrapper) ? item : user;
    }

    public String getAuthData() {
        String authToken = "";
        if (!TextUtils.isEmpty(this.auth_token) && !this.auth_token.equalsIgnoreCase("null")) {
            authToken = "&auth_token=" + this.auth_token;
        }
        // Example: db_id 12, token abc and no auth_token give user_id=12&user_secret=abc; a null
        // token is concatenated as the text null.
        return "user_id=" + this.db_id + "&user_secret=" + this.token + authToken;
    }

    public JSONObject getAuthDataHash() {
        JSONObject result = new JSONObject();
        try {
            result.put("user_id",  db_id);
            // A null token makes put drop the user_secret key instead of writing it.
            result.put("user_secret",  token);
            if (!TextUtils.isEmpty(this.auth_token) && !this.auth_token.equalsIgnoreCase("null")) {
                result.put("auth_token", auth_token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public JSONObject getGivenCredentials() {
        JSONObject result = new JSONObject();
        try {
            // email and password are put unconditionally, so a null value leaves that key out.
            result.put("email", this.email);
            result.put("password", this.pass);
            if (!TextUtils.isEmpty(this.auth_token) && !this.auth_token.equalsIgnoreCase("null")) {
                result.put("auth_token", auth_token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
