/*
 * Lists the medical devices of one category, each with a name and an optional subtitle. Tapping a
 * row opens the products list filtered by that device and the category given to the constructor.
 * The wound flag and id are forwarded when set, and a "therapeutic_class" event is logged with the
 * device name.
 */
package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.ProductsListActivity;
import fr.telbezo.ipansement.models.MedicalDevice;

import java.util.List;

public class MedicalDeviceAdapter extends RecyclerView.Adapter<MedicalDeviceAdapter.ViewHolder> {

	List<MedicalDevice> medicalDevices;
	Activity context;
	/**
	 * The category id is not read from the devices; it is passed through unchanged to every
	 * products list opened from here.
	 */
	long categoryId;
	boolean fromWound;
	long woundId;

	public MedicalDeviceAdapter(List<MedicalDevice> medicalDevices, long categoryId, Activity context, boolean fromWound, long woundId){
		this.medicalDevices = medicalDevices;
		this.context = context;
		this.categoryId = categoryId;
		this.fromWound = fromWound;
		this.woundId = woundId;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView name;
		public TextView sub;

		public ViewHolder(View v) {
			super(v);
			name = (TextView) v.findViewById(R.id.textName);
			sub = (TextView) v.findViewById(R.id.textSub);
		}
	}

	@Override
	public MedicalDeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mdevice, parent, false);

		MedicalDeviceAdapter.ViewHolder vh = new MedicalDeviceAdapter.ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(MedicalDeviceAdapter.ViewHolder holder, int position) {
		if (position < medicalDevices.size()) {
			final MedicalDevice medicalDevice = medicalDevices.get(position);
			holder.name.setText(medicalDevice.name);
			// Visibility is set in both branches because holders are reused: a row that had a
			// subtitle must be hidden again when it is rebound to a device without one.
			if (medicalDevice.subtitle != null && !TextUtils.isEmpty(medicalDevice.subtitle)){
				holder.sub.setText(medicalDevice.subtitle);
				holder.sub.setVisibility(View.VISIBLE);
			} else
				holder.sub.setVisibility(View.GONE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent productsListActivity = new Intent(context, ProductsListActivity.class);
					// The products screen receives both the device id and the category id, plus
					// the device name as its title text.
					productsListActivity.putExtra("medicalDevice_id", medicalDevice.db_id);
					productsListActivity.putExtra("category_id", categoryId);
					productsListActivity.putExtra("medicalDeviceName", medicalDevice.name);
					if (fromWound){
						productsListActivity.putExtra("fromWound", true);
						productsListActivity.putExtra("woundId", woundId);
					}
					context.startActivity(productsListActivity);
					context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
					Bundle params = new Bundle();
					params.putString("item_name", medicalDevice.name);
					App.getInstance().getTracker().logEvent("therapeutic_class", params);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return medicalDevices.size();
	}

}
