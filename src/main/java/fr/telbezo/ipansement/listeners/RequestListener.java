/*
 * Two callbacks: success passes a JSONObject, failure passes nothing at all.
 */
package fr.telbezo.ipansement.listeners;

import org.json.JSONObject;

public interface RequestListener {
	public void onRequestCompleted(JSONObject data);
	public void onRequestFailed();
}
