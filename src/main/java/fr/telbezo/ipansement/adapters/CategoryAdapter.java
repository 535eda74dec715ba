/*
 * Binds a list of categories to rows that show each category's name and open the next browsing
 * screen when tapped. On each tap, the app controller is asked for the medical devices in that
 * category. If there are any, the devices list opens; otherwise the products list for the category
 * opens directly. When the adapter was built for a wound, the wound flag and id are forwarded to
 * whichever screen opens, and every tap logs a "device_category" event with the category name.
 */
package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.DevicesListActivity;
import fr.telbezo.ipansement.activities.ProductsListActivity;
import fr.telbezo.ipansement.models.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

	List<Category> categories;
	Activity context;
	/**
	 * The wound extras are added only when this is true; woundId is otherwise never sent.
	 */
	boolean fromWound;
	long woundId;

	public CategoryAdapter(List<Category> categories, Activity context, boolean fromWound, long woundId){
		this.categories = categories;
		this.context = context;
		this.fromWound = fromWound;
		this.woundId = woundId;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView name;

		public ViewHolder(View v) {
			super(v);
			name = (TextView) v.findViewById(R.id.textName);
		}
	}

	@Override
	public CategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);

		CategoryAdapter.ViewHolder vh = new CategoryAdapter.ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(CategoryAdapter.ViewHolder holder, final int position) {
		// A position past the end of the list is left unbound, so its row keeps whatever it last
		// showed.
		if (position < categories.size()) {
			final Category category = categories.get(position);
			holder.name.setText(category.name);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The device query runs on each tap rather than at bind time, so the branch
					// follows the data as it is when the user taps.
					if (App.appController.medicalDeviceController.queryMedicalDevicesFromCategory(category.db_id).size() > 0) {
						Intent devicesListActivity = new Intent(context, DevicesListActivity.class);
						// Extra keys differ between the two target screens
						// ("categoryId"/"fromWounds" here, "category_id"/"fromWound" below), so
						// each must stay matched to the screen that reads it.
						devicesListActivity.putExtra("categoryId", category.db_id);
						devicesListActivity.putExtra("categoryName", category.name);
						if (fromWound){
							devicesListActivity.putExtra("fromWounds", true);
							devicesListActivity.putExtra("woundId", woundId);
						}
						context.startActivity(devicesListActivity);
						// Called right after startActivity, so these animations apply to the
						// transition just started.
						context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
					} else {
						Intent productsListActivity = new Intent(context, ProductsListActivity.class);
						productsListActivity.putExtra("category_id", category.db_id);
						productsListActivity.putExtra("medicalDeviceName", category.name);
						if (fromWound){
							productsListActivity.putExtra("fromWound", true);
							productsListActivity.putExtra("woundId", woundId);
						}
						context.startActivity(productsListActivity);
						context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
					}
					// Reached after either branch, so the event is logged whichever screen was
					// opened.
					Bundle params = new Bundle();
					params.putString("item_name", category.name);
					App.getInstance().getTracker().logEvent("device_category", params);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return categories.size();
	}

}
