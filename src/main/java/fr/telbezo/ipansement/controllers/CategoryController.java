/*
 * Keeps the local category table in step with the server's category list and answers local queries
 * on it. updateDatabase fetches the list and upserts each entry by server id inside one
 * transaction through parseCategories, which also collects every id seen. purgeInvalidCategories
 * then deletes each row whose id was not in that list. ApplicationController.updateAll calls
 * updateDatabase synchronously with no listener from its background task.
 */
package fr.telbezo.ipansement.controllers;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.models.Category;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.models.WoundsProducts;
import fr.telbezo.ipansement.utils.NetworkClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryController {

	final String api = "category/";
	private final String controllerTag = "CategoryController";
	
	private NetworkClient client;
	
	public CategoryController(Context context)
	{
		this.client = new NetworkClient(context, ApplicationController.baseUrl);
	}

	public List<Category> getAllCategories()
	{
		// Categories come back in ascending sort_order, the value stored from each server entry.
		return new Select().from(Category.class).orderBy("sort_order ASC").execute();
	}


	/**
	 * Queries the DB for the category of a wound
	 * @param woundId
	 * @return null if there is no records linked to a wound
	 */
	public List<Category> queryCategoriesByWound(long woundId)
	{
		// Joins category to product to wound link. distinct keeps a category once even when
		// several of its products are linked to the same wound.
		From query = new Select("Category.*").distinct().
		from(Category.class).innerJoin(Product.class).on("Product.Category = Category.id")
		.innerJoin(WoundsProducts.class).
		on("Product.db_id = WoundsProducts.product_db_id").
		where("WoundsProducts.wound_db_id = "+woundId).
		orderBy("Category.sort_order ASC");
		
		return query.execute();
	}
	
	public int getCategoryCount()
	{
		return new Select().from(Category.class).count();
	}

	
	 public void updateDatabase(boolean async, final UpdateListener listener) {
		 client.requestGet(async, false, 0, api, "",new RequestListener() {
			@Override
			public void onRequestFailed() {
				Log.w(controllerTag,"Request for categories failed");
				if(listener!= null)
					listener.onUpdateFailed("Verifiez votre connexion à internet.");
			}
			
			@Override
			public void onRequestCompleted(JSONObject response) {
				// A response without a categories array is reported as a failure with the server's
				// message, and the local table is left untouched.
				if( response.optJSONArray("categories" ) !=null)
				{
					List<Long> idServerCategorys = new ArrayList<Long>();
					ActiveAndroid.beginTransaction();
					try
					{
						JSONArray cats = response.optJSONArray("categories");
						int catsSize= cats.length();			
						for(int i =0;i<catsSize;++i)
						{			
							JSONObject categoryData = cats.optJSONObject(i);
							parseCategories(categoryData, idServerCategorys);
						}
						// Reached only if every entry parsed. A throw ends the transaction without
						// this mark, so this run's saves are dropped and the purge below never
						// runs.
						ActiveAndroid.setTransactionSuccessful();
					}
					finally
					{
						ActiveAndroid.endTransaction();
					}				
					// Runs after the transaction has closed, with the ids of every entry received.
					purgeInvalidCategories(idServerCategorys);	
					Log.i(controllerTag, "Category data updated");
					if(listener!=null)
						listener.onUpdateCompleted();
				}
				else
				{
					if(listener!=null)
						listener.onUpdateFailed(response.optString("message"));
				}
			}
		});
	    }


		private void parseCategories(JSONObject category, List<Long> idServerCategorys)
		{
			if( category != null)
			{				
				long serverId = category.optLong("id");
				// The id is recorded before any check, so an entry whose id reads as 0 is still
				// counted as present on the server.
				idServerCategorys.add(serverId);
				String updatedAt = category.optString("updated_at");
				
				Category existingCategory = new Select().from(Category.class).where("db_id = ?",serverId).executeSingle();
				if(existingCategory != null)
				{
					// A known row is rewritten only when its updated_at differs, compared without
					// regard to case. An equal stamp means nothing changed.
					if(!existingCategory.updated_at.equalsIgnoreCase(updatedAt))
					{
						existingCategory.name = category.optString("name");
						existingCategory.updated_at = category.optString("updated_at");
						existingCategory.sort_order = category.optInt("sort_order");
						existingCategory.save();
					} 
				}
				//Case for new categories
				else
				{
					// optLong yields 0 when id is missing or not numeric, so such entries never
					// create a row.
					if(serverId > 0)
					{
						Category newCategory = new Category();
						newCategory.db_id = category.optLong("id");
						newCategory.name = category.optString("name");
						newCategory.updated_at = category.optString("updated_at");
						newCategory.sort_order = category.optInt("sort_order");
						newCategory.save();
					}				
				}			
			}		
		}
				
		public void purgeInvalidCategories(List<Long> idServerCategorys){
			// An empty list deletes nothing.
			if (idServerCategorys.isEmpty())
				return;
			String ids= "";
			for(Long categoryId: idServerCategorys){
				ids +=categoryId+",";
			}
			// For ids 3 and 7 the loop builds "3,7,", and cutting at the last comma gives "3,7".
			// Every row with db_id outside (3,7) is then deleted. The empty-list return above
			// keeps lastIndexOf from giving -1 here.
			ids = ids.substring(0, ids.lastIndexOf(","));
			 new Delete().from(Category.class).where("db_id NOT IN ("+ids+")").execute();
		}
}
