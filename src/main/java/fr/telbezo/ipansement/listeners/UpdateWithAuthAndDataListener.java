/*
 * Three outcomes: completion with a JSONObject, failure with error text, or authentication
 * failure.
 */
package fr.telbezo.ipansement.listeners;

import org.json.JSONObject;

public interface UpdateWithAuthAndDataListener {
	public void onUpdateCompleted(JSONObject data);
	public void onUpdateFailed(String error);
	public void onAuthenticationFailed();
}
