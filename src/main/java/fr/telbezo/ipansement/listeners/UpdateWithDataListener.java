/*
 * Two outcomes: completion carrying a JSONObject, or failure carrying an error string.
 */
package fr.telbezo.ipansement.listeners;

import org.json.JSONObject;

public interface UpdateWithDataListener {
	public void onUpdateCompleted(JSONObject data);
	public void onUpdateFailed(String error);
}
