/*
 * Mirrors the server's laboratory list into the local table. updateDatabase fetches it and upserts
 * each entry by server id inside one transaction through parseLaboratories, which collects every
 * id seen. purgeInvalidLaboratories then deletes rows whose id the server no longer sends.
 * ApplicationController.updateAll calls it synchronously with no listener, so there its results
 * show only in the table.
 */
package fr.telbezo.ipansement.controllers;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.models.Laboratory;
import fr.telbezo.ipansement.utils.NetworkClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaboratoryController {


	final String api = "laboratory/";
	private final String controllerTag = "LaboratoryController";


	private NetworkClient client;

	public LaboratoryController(Context context)
	{
		this.client = new NetworkClient(context, ApplicationController.baseUrl);
	}

	public int getLaboratoryCount()
	{
		// Counts local rows only; no server request is made.
		return new Select().from(Laboratory.class).count();
	}

	public void updateDatabase(boolean async, final UpdateListener listener)
	{
		this.client.requestGet(async, false, 0, api, "", new RequestListener() {
			@Override
			public void onRequestCompleted(JSONObject response) {
				

				// A missing laboratories array is reported as a failure with the server's message,
				// and no local row changes.
				if(response.optJSONArray("laboratories")!= null)
				{
					List<Long> idServerLaboratorys = new ArrayList<Long>();
					ActiveAndroid.beginTransaction();
					try
					{
						JSONArray laboratorieArray = response.optJSONArray("laboratories");
						int laboratoriesSize =laboratorieArray.length();
						for(int i=0;i<laboratoriesSize ;++i)
						{
							parseLaboratories(laboratorieArray.optJSONObject(i), idServerLaboratorys);

						}
						// Reached only if every entry parsed. A throw ends the transaction without
						// this mark, dropping this run's saves and skipping the purge.
						ActiveAndroid.setTransactionSuccessful();				
					}
					finally
					{
						ActiveAndroid.endTransaction();
					}	
					// Runs after the transaction closes, with the ids of all entries received.
					purgeInvalidLaboratories(idServerLaboratorys);
					
					Log.i(controllerTag, "Laboratory data updated");
					if(listener!= null)
					{
						listener.onUpdateCompleted();
					}
				}
				else
				{
					if(listener!= null)
					{
						listener.onUpdateFailed(response.optString("message"));
					}
				}
				

			}
			
			@Override
			public void onRequestFailed() {
				Log.w(controllerTag,"Request for laboratories failed");
				if(listener!= null)
					listener.onUpdateFailed("Verifiez votre connexion à internet.");
			}
		});
		
	}

	
	
	
	private void parseLaboratories(JSONObject laboratory, List<Long> idServerLaboratorys)
	{
		if(laboratory != null)
		{
			long serverId = laboratory.optLong("id");
			// Added even when the id reads as 0, which optLong returns for a missing or
			// non-numeric id.
			idServerLaboratorys.add(serverId);
			String updatedAt = laboratory.optString("updated_at");
	
			
			Laboratory existingLaboratory = new Select().from(Laboratory.class).where("db_id = ?",serverId ).executeSingle();
			if(existingLaboratory != null )
			{
				// An unchanged updated_at, compared without regard to case, leaves the row as it
				// is.
				if(!existingLaboratory.updated_at.equalsIgnoreCase(updatedAt))
				{
					existingLaboratory.name = laboratory.optString("name");
					existingLaboratory.updated_at = laboratory.optString("updated_at");
					existingLaboratory.sort_order = laboratory.optInt("sort_order");
					existingLaboratory.save();
				}
			}
			else
			{
				// Only positive ids create rows.
				if(serverId > 0)
				{
					Laboratory newLab = new Laboratory();
					newLab.db_id = laboratory.optLong("id");
					newLab.name = laboratory.optString("name");
					newLab.sort_order = laboratory.optInt("sort_order");
					newLab.updated_at= laboratory.optString("updated_at");
					newLab.save();
				}
				
			}
			
		}	
		
		
	}
	
	public void purgeInvalidLaboratories(List<Long> idServerLaboratorys){
		// An empty list deletes nothing.
		if (idServerLaboratorys.isEmpty())
			return;
		String ids= "";
		for(Long laboratoryId: idServerLaboratorys){
			ids +=laboratoryId+",";
		}
		
		// For ids 2 and 5 the loop builds "2,5,", and this trims it to "2,5". The delete then
		// removes every row whose db_id is outside (2,5).
		ids = ids.substring(0, ids.lastIndexOf(","));

		 new Delete().from(Laboratory.class).where("db_id NOT IN ("+ids+")").execute();
	}
}
