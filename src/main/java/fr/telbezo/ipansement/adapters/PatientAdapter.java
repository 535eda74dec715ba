/*
 * Shows patients in one list with section headers mixed in. A header is stored as a Patient whose
 * first_name is "HEADER" and whose name holds the header text. getItemViewType maps those entries
 * to type 1 and other patients to type 0. onCreateViewHolder builds a header or patient holder to
 * match, and binding dispatches on the holder's class. A tap on a patient row opens that patient's
 * wounds; the info button or a long press opens the patient form.
 */
package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.PatientCreateActivity;
import fr.telbezo.ipansement.activities.PatientWoundsListActivity;
import fr.telbezo.ipansement.models.Patient;

import java.text.ParseException;
import java.util.List;

/**
 * Typed to the base holder because two unrelated holder classes share this list.
 */
public class PatientAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	List<Patient> patients;
	Activity context;

	public PatientAdapter(List<Patient> patients, Activity context) {

		this.patients = patients;
		this.context = context;

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			// create a new view
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);

			ViewHolderHeader vh = new ViewHolderHeader(v);
			return vh;
		} else {
			// create a new view
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient, parent, false);

			ViewHolder vh = new ViewHolder(v);
			return vh;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The bounds check runs first. Every entry needs a non-null first_name, since equals is
		// called on it.
		if (patients.size() > position && patients.get(position).first_name.equals("HEADER")) {
			return 1;
		}
			return 0;

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (position < patients.size()) {

			// Dispatches on the holder's class rather than the view type; both follow from
			// getItemViewType for the same position.
			if (holder instanceof ViewHolder) {
				final ViewHolder viewHolder = (ViewHolder) holder;
				final Patient patient = patients.get(position);
				viewHolder.name.setText(patient.name + " " + patient.first_name);

				//birth
				try {
					// Birth is left empty when missing or the literal text "null"; on a parse error the
					// trace is printed and the field stays empty.
					viewHolder.birth.setText("");
					if (!TextUtils.isEmpty(patient.birth) && !patient.birth.equalsIgnoreCase("null"))
						viewHolder.birth.setText(App.sdfdmy.format(App.sdfBirthDate.parse(patient.birth)));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Each part is included only when positive. For example, height 1.75 and weight 70
				// gives "1.75 m - 70.00 kg", height 0 and weight 70 gives "70.00 kg", and both 0
				// gives an empty string. String.format uses the default locale, so the decimal
				// separator can be a comma.
				viewHolder.data.setText(((patient.height > 0) ? String.format("%.2f", patient.height) + " m - " : "") + ((patient.weight > 0) ? String.format("%.2f", patient.weight) + " kg" : ""));

				//click item
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intentPatients = new Intent(context, PatientWoundsListActivity.class);
						// The wounds screen gets the patient's id and a display name built the
						// same way as the row title.
						intentPatients.putExtra("patient_id", patient.getId());
						intentPatients.putExtra("patient_name", patient.name + " " + patient.first_name);
						context.startActivity(intentPatients);
						context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
					}
				});

				//click infos
				viewHolder.btnInfos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The info button and the long press open the same form with only the
						// patient id, and without the custom transition used for the row tap.
						Intent intentPatients = new Intent(context, PatientCreateActivity.class);
						intentPatients.putExtra("patient_id", patient.getId());
						context.startActivity(intentPatients);
					}
				});
				holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Intent intentPatients = new Intent(context, PatientCreateActivity.class);
						intentPatients.putExtra("patient_id", patient.getId());
						context.startActivity(intentPatients);
						// Returning true consumes the long press, so the row's click does not follow.
						return true;
					}
				});
			} else if (holder instanceof ViewHolderHeader){
				ViewHolderHeader headerViewHolder = (ViewHolderHeader) holder;
				Patient patient = patients.get(position);
				// For header entries, the name field holds the section title.
				headerViewHolder.content.setText(patient.name);
			}
		}
	}

	public static class ViewHolderHeader extends RecyclerView.ViewHolder {
		public TextView content;

		public ViewHolderHeader(View v) {
			super(v);
			content = (TextView) v.findViewById(R.id.textTitle);
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView name;
		public TextView birth;
		public TextView data;
		public ImageView btnInfos;

		public ViewHolder(View v) {
			super(v);
			name = (TextView) v.findViewById(R.id.textName);
			birth = (TextView) v.findViewById(R.id.textBirth);
			data = (TextView) v.findViewById(R.id.textData);
			btnInfos = (ImageView) v.findViewById(R.id.btnInfos);
		}
	}

	@Override
	public int getItemCount() {
		return patients.size();
	}

}
