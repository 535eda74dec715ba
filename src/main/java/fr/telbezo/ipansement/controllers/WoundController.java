package fr.telbezo.ipansement.controllers;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.models.Wound;
import fr.telbezo.ipansement.utils.NetworkClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the local Wound table in step with the server's "wound/" list. It upserts rows by db_id,
 * then deletes the rows the server no longer returns.
 */
public class WoundController {

	final String api = "wound/";
	private final String controllerTag = "WoundController";

	private NetworkClient client;

	public WoundController(Context context)
	{
		this.client = new NetworkClient(context, ApplicationController.baseUrl);
	}

	/**
	 * Ordered by server id: WoundAdapter colours the rows by db_id 1 to 6.
	 */
	public List<Wound> getAllWoundsSortId()
	{
		return new Select().from(Wound.class).orderBy("db_id ASC").execute();
	}

	/**
	 * @param async false inside updateAll, which already runs on a background thread.
	 */
	public void updateDatabase(boolean async, final UpdateListener listener) {
		client.requestGet(async, false, 0, api, "", new RequestListener() {
			@Override
			public void onRequestFailed() {
				Log.w(controllerTag, "Request for wounds failed");
				if (listener != null)
					listener.onUpdateFailed("Verifiez votre connexion à internet.");
			}

			@Override
			public void onRequestCompleted(JSONObject response) {
				JSONArray wounds = response.optJSONArray("wounds");
				if (wounds != null) {
					List<Long> idServerWounds = new ArrayList<Long>();
					ActiveAndroid.beginTransaction();
					try {
						for (int i = 0; i < wounds.length(); ++i) {
							parseWound(wounds.optJSONObject(i), idServerWounds);
						}
						ActiveAndroid.setTransactionSuccessful();
					} finally {
						ActiveAndroid.endTransaction();
					}
					purgeInvalidWounds(idServerWounds);
					Log.i(controllerTag, "Wound data updated");
					if (listener != null)
						listener.onUpdateCompleted();
				} else {
					if (listener != null)
						listener.onUpdateFailed(response.optString("message"));
				}
			}
		});
	}

	private void parseWound(JSONObject data, List<Long> idServerWounds)
	{
		if (data == null)
			return;

		long serverId = data.optLong("id");
		idServerWounds.add(serverId);
		String updatedAt = data.optString("updated_at");

		Wound wound = new Select().from(Wound.class).where("db_id = ?", serverId).executeSingle();
		if (wound != null) {
			// Only rows whose updated_at differs, ignoring case, are rewritten.
			if (wound.updated_at == null || !wound.updated_at.equalsIgnoreCase(updatedAt)) {
				fillWound(wound, data);
				wound.save();
			}
		} else if (serverId > 0) {
			wound = new Wound();
			wound.db_id = serverId;
			fillWound(wound, data);
			wound.save();
		}
	}

	private void fillWound(Wound wound, JSONObject data)
	{
		wound.name = data.optString("name");
		wound.observations = data.optString("observations");
		wound.medical_devices_description = data.optString("medical_devices_description");
		wound.clinical_symptoms = data.optString("clinical_symptoms");
		wound.care_proposal = data.optString("care_proposal");
		wound.clinical_symptoms_picture_url = data.optString("clinical_symptoms_picture_url");
		wound.care_proposal_picture_url = data.optString("care_proposal_picture_url");
		wound.observation_picture_url = data.optString("observation_picture_url");
		wound.updated_at = data.optString("updated_at");
	}

	/**
	 * Deletes the wounds whose db_id the server did not return. An empty list deletes nothing.
	 */
	public void purgeInvalidWounds(List<Long> idServerWounds)
	{
		if (idServerWounds.isEmpty())
			return;
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < idServerWounds.size(); i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		new Delete().from(Wound.class).where("db_id NOT IN (" + placeholders + ")", idServerWounds.toArray()).execute();
	}
}
