/*
 * Stores the server's icon configuration in a local row and maps a product's attribute names to
 * icon images. updateDatabase fetches the config and hands the whole response to parseConfig,
 * which fills the first stored row or creates one. getIcons reads that row back and expands each
 * of its four attribute strings with parseList into name and image pairs. It then keeps the images
 * whose names match the product's attribute names.
 */
package fr.telbezo.ipansement.controllers;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.models.ConfigurationIcon;
import fr.telbezo.ipansement.models.IconImage;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.utils.NetworkClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ConfigController {

	final String api = "config/";
	private final String controllerTag = "CategoryController";

	private NetworkClient client;

	public ConfigController(Context context)
	{
		this.client = new NetworkClient(context, ApplicationController.baseUrl);
	}
	
	public ConfigurationIcon getConfig()
	{
		// executeSingle returns the first row, so a single configuration row is read even if more
		// exist.
		return new Select().from(ConfigurationIcon.class).executeSingle();
	}


	public List<String> getIcons(Product productDetails){
		List<IconImage> allIcons = new ArrayList<IconImage>();
		List<String> listIcons = new ArrayList<String>();
		// With no stored configuration the result is an empty list.
		ConfigurationIcon configIcons = getConfig();
		if(configIcons != null) {
			if(configIcons.absorptionCapacity != null) {
				allIcons.addAll(parseList(configIcons.absorptionCapacity));
			}
			if(configIcons.cutType != null) {
				allIcons.addAll(parseList(configIcons.cutType));
			}
			if(configIcons.waterproof != null) {
				allIcons.addAll(parseList(configIcons.waterproof));
			}
			if(configIcons.nursePrescription != null) {
				allIcons.addAll(parseList(configIcons.nursePrescription));
			}
			// Each icon is checked against all four product names. An empty name never matches,
			// and an icon whose name equals two of them is added twice.
			for (IconImage icon : allIcons){
				Log.e("kek",""+icon.name);
				if(icon.name.equals(productDetails.absorptionCapacityName) && !icon.name.equals(""))
					listIcons.add(icon.image);
				if(icon.name.equals(productDetails.cutTypeName) && !icon.name.equals(""))
					listIcons.add(icon.image);
				if(icon.name.equals(productDetails.waterproofName) && !icon.name.equals(""))
					listIcons.add(icon.image);
				if(icon.name.equals(productDetails.nursePrescriptionName) && !icon.name.equals(""))
					listIcons.add(icon.image);
			}
		}
		return listIcons;
	}

	/**
	 * Updates the data from the server
	 * @param async
	 * @param listener
	 */
	public void updateDatabase(boolean async,final UpdateListener listener)
	{
		client.requestGet(async, false, 0, api, "",new RequestListener() {
			@Override
			public void onRequestFailed() {
				Log.w(CategoryController.class.getSimpleName(),"Request for config failed");
				if(listener!= null)
					listener.onUpdateFailed("Verifiez votre connexion à internet.");
			}

			@Override
			public void onRequestCompleted(JSONObject apiConfig) {
				// No field is checked first: the whole response object goes to parseConfig.
				ActiveAndroid.beginTransaction();
				try {
					parseConfig(apiConfig);
					ActiveAndroid.setTransactionSuccessful();
				} catch (Exception e) {
					if (listener != null) {
						listener.onUpdateFailed(apiConfig.optString("message"));
					}
				} finally {
					ActiveAndroid.endTransaction();
				}
				if (listener != null) {
					listener.onUpdateCompleted();
				}
			}
		});
	}

	/**
	 * Reads a JSON object string, so {"high":"a.png"} gives one icon named high with image a.png.
	 * Any parse error is swallowed, returning the pairs read so far or none.
	 */
	private List<IconImage> parseList(String list){
		List<IconImage> localList = new ArrayList<IconImage>();
		try {
			JSONObject json = new JSONObject(list);
			Iterator<String> iter = json.keys();
			while(iter.hasNext()){
				String key = iter.next();
				IconImage iconsImage = new IconImage();
				iconsImage.name = key;
				iconsImage.image = json.getString(key);
				localList.add(iconsImage);
			}
		} catch (Throwable t) {
		}
		return localList;
	}


	private void parseConfig(JSONObject configData)
	{
		Log.e("kekk","1");
		if( configData!= null)
		{
			Log.e("kekk","2");

			ConfigurationIcon configurationIcon = new ConfigurationIcon();
			// If the query throws, the fresh instance stays in place and the branch below saves it
			// as a new row.
			try {
				configurationIcon = new Select().from(ConfigurationIcon.class).executeSingle();
			} catch(Exception e){

			}

			if(configurationIcon != null)
			{	Log.e("kekk","3");
				try
				{
				// getString throws when a key is missing. The local catch then skips the save, so
				// the stored values stay as they were.
				configurationIcon.absorptionCapacity = configData.getString("absorption_capacity");
				configurationIcon.cutType = configData.getString("cut_type");
				configurationIcon.waterproof = configData.getString("waterproof");
				configurationIcon.nursePrescription = configData.getString("nurse_prescription");
				configurationIcon.save();
				}
				catch(Exception e) {

				}
			}
			else
			{	Log.e("kekk","4");
				try
				{
				// Runs when no row exists yet. A missing key here likewise leaves nothing saved.
				ConfigurationIcon newConfig = new ConfigurationIcon();
				newConfig.absorptionCapacity = configData.getString("absorption_capacity");
				newConfig.cutType = configData.getString("cut_type");
				newConfig.waterproof = configData.getString("waterproof");
				newConfig.nursePrescription = configData.getString("nurse_prescription");
				newConfig.save();
					Log.e("kekk","5");
				}
				catch(Exception e) {

				}
			}			

		}
	}



}
