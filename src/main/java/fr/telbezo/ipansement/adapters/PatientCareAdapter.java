/*
 * Binds a list of wound care records to RecyclerView rows, filling in the date, a computed size, a
 * colored status label, a photo and the author. Each bind reads one WoundDocument from the list
 * the caller passed in. Photos are loaded through AQuery, from a URL first and otherwise from an
 * existing local file. Tapping a row opens PatientAddCareActivity for that record. Tapping a
 * loaded photo opens FullscreenPhotoActivity. The host Activity starts these screens and supplies
 * status colors, while AQuery uses the application context.
 */
package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.FullscreenPhotoActivity;
import fr.telbezo.ipansement.activities.PatientAddCareActivity;
import fr.telbezo.ipansement.models.WoundDocument;

import java.io.File;
import java.text.ParseException;
import java.util.List;

public class PatientCareAdapter extends RecyclerView.Adapter<PatientCareAdapter.ViewHolder>{
	/**
	 * The caller's list itself, not a copy, so the item count and binding see its contents at the
	 * time they run.
	 */
	List<WoundDocument> patientCares;
	Activity context;
	AQuery aq;
	
	public PatientCareAdapter(List<WoundDocument> patientCares, Activity context)
	{
		this.patientCares = patientCares;
		this.context = context;
		// Built on the application context, so image loads are not tied to the Activity instance.
		aq = new AQuery(this.context.getApplicationContext());
	}
	
	/**
	 * Looks each child view up once per inflated row, so rebinding a recycled row skips
	 * findViewById.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
	    	public TextView status;
	    	public TextView size;
	    	public TextView color;
	    	public TextView author;
	    	public ImageView photo;
	    	public TextView date;
	        public ViewHolder(View v) {
	            super(v);
	            status = (TextView)v.findViewById(R.id.textState);
	            size = (TextView)v.findViewById(R.id.textSize);
	            photo = (ImageView)v.findViewById(R.id.imagePatientWound);
	            date = (TextView)v.findViewById(R.id.textDate);
	            color = (TextView)v.findViewById(R.id.coloredSide);
	            author = (TextView)v.findViewById(R.id.textAuthor);
	        }
	    }

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_care, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	
	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int position) {
		// A position past the end of the list leaves the row as it was.
		if (position < patientCares.size())
		{
			final WoundDocument wd = patientCares.get(position);
			
			//date
			viewHolder.date.setText("");
			// The text is cleared first, so a null date, the literal string "null" or a parse
			// failure all leave the date blank. A parsed date is rewritten with App.sdfdmy.
			try {
				if (wd.date !=null && wd.date.equalsIgnoreCase("null") == false)
					viewHolder.date.setText(App.sdfdmy.format(App.sdfJavaDate.parse(wd.date)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			//size
			double surface = wd.length * wd.width;
			if (wd.depth>0)
				viewHolder.size.setText(String.format("%.2f cm3", surface*wd.depth));
			else
				viewHolder.size.setText(String.format("%.2f cm2", surface));
				
			//color and status
			viewHolder.color.setBackgroundColor(Color.parseColor("#00FFFFFF"));
			// The transparent reset above matters for the Non défini branch, which sets no
			// background color.
			getWoundStatus(wd, viewHolder.status, viewHolder.color);
			
			//picture
			viewHolder.photo.setImageResource(R.drawable.picto_photo);
			// A reused row drops the last photo's listener and, by its tag, its pending load.
			viewHolder.photo.setOnClickListener(null);
			viewHolder.photo.setClickable(false);
			viewHolder.photo.setTag(AQuery.TAG_URL, null);
			if (wd.woundPicture != null)
			{
	        	// A non-empty URL takes precedence, and in that case the local path is not
	        	// checked.
	        	if (TextUtils.isEmpty(wd.woundPicture.picture_url) == false)
	        	{
	        		// The arguments ask AQuery for memory and file caching, a target width of 300
	        		// and a placeholder. The callback shows the bitmap, or the placeholder if the
	        		// load returns none.
	        		aq.id(viewHolder.photo).image(wd.woundPicture.picture_url, true, true, 300, R.drawable.picto_photo,new BitmapAjaxCallback() {
	    			    @Override
	    			    public void callback(String url, ImageView imageView, Bitmap bitmap,AjaxStatus status) {
	    			        if (bitmap != null)
	    			            viewHolder.photo.setImageBitmap(bitmap);
	    			        else
	    			            viewHolder.photo.setImageResource(R.drawable.picto_photo);
	    			    }
	    			}.animation(android.R.anim.fade_in));
	        		// The listener is attached at once, so the photo is clickable before the
	        		// download finishes.
	        		setPhotoListener(viewHolder.photo, wd);
	        	}
	        	else if (TextUtils.isEmpty(wd.woundPicture.picture_path) == false)
	        	{
	        		File file = new File (wd.woundPicture.picture_path);
	        		
	        		// When the file is missing, the placeholder stays and no listener is set, so
	        		// the photo stays unclickable.
	        		if (file.exists()) {
	        			
		        		aq.id(viewHolder.photo).image(file, true, 300,new BitmapAjaxCallback() {
		    			    @Override
		    			    public void callback(String url, ImageView imageView, Bitmap bitmap,AjaxStatus status) {
		    			        if (bitmap != null)
		    			            viewHolder.photo.setImageBitmap(bitmap);
		    			        else
		    			            viewHolder.photo.setImageResource(R.drawable.picto_photo);
		    			    }
		    			}.animation(android.R.anim.fade_in));
		        		setPhotoListener(viewHolder.photo, wd);
	        		} else {
	        			viewHolder.photo.setImageResource(R.drawable.picto_photo);
	        		}
	        	} 
	        	else 
	        	{
	        		viewHolder.photo.setImageResource(R.drawable.picto_photo);
	        	}
			}
			else
			{
				viewHolder.photo.setImageResource(R.drawable.picto_photo);
			}
			
			//Author
			if (wd.author != null)
			{
				// Shows the last name, then the first name, separated by one space.
				viewHolder.author.setText(wd.author.name + " " + wd.author.first_name);
			}
			else
				viewHolder.author.setText("");
			
			//Listener
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// wd is the record captured by this bind, so the intent carries that record's
					// ids. wd.patientWound must be non-null here.
					Intent i = new Intent(context, PatientAddCareActivity.class);
					i.putExtra("woundDocument_id", wd.getId());
					i.putExtra("patientWound_id", wd.patientWound.getId());
					context.startActivity(i);
					context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
				}
			});
			
		}
	}
	
	/**
	 * Called only when a URL or an existing local file was found, so wd.woundPicture is non-null
	 * inside the click handler.
	 */
	private void setPhotoListener(ImageView photo, final WoundDocument wd)
	{
		photo.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	// open the photo in a full screen activity
	            Intent intent = new Intent(context, FullscreenPhotoActivity.class);
	            
	        	// A local path is sent alone. Otherwise the URL is sent, along with the path,
	        	// which is null or empty in this case.
	        	if (wd.woundPicture.picture_path != null && TextUtils.isEmpty(wd.woundPicture.picture_path) == false)
	        		intent.putExtra("path", wd.woundPicture.picture_path);
	        	else
	        	{
	        		intent.putExtra("url", wd.woundPicture.picture_url);
	        		intent.putExtra("path", wd.woundPicture.picture_path);
	        	}
	        	 
	        	
	           	 // On API 16 and above, the tapped view is shared with the new screen under the
	           	 // transition name "photo".
	           	 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        		 Pair<View, String> pair = Pair.create(photo, "photo");
	        		 ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, pair);
	        		 context.startActivity(intent, options.toBundle());
	        	 }
	        	 else
	        	 {
	        		 context.startActivity(intent);
	        		 // Older devices get a plain fade instead of the shared-element transition.
	        		 context.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	        	 }
	        }
	    });
	}

	@Override
	public int getItemCount() {
		return patientCares.size();
	}

	
	/**
	 * Picks the first tissue share that is at least as large as the other three, checking budding,
	 * epithelialisation, fibrin and necrosis in that order. Ties go to the earlier one, so
	 * 40/40/20/0 gives Bourgeonnement. Two later checks can overwrite that result. Exudate adds
	 * the suffix ", Exsudatif".
	 */
	public void getWoundStatus(WoundDocument wd, TextView status, TextView color)
	{
		if (wd.budding_percent >= wd.epithelialisation_percent && wd.budding_percent >= wd.fibrin_percent && wd.budding_percent >= wd.necrosis_percent)
		{
			status.setText("Bourgeonnement" + (wd.has_exsudate ? ", Exsudatif" : ""));
			status.setTextColor(context.getResources().getColor(R.color.wBougeonnement));
			color.setBackgroundColor(context.getResources().getColor(R.color.wBougeonnement));
		}
		else if (wd.epithelialisation_percent >= wd.budding_percent && wd.epithelialisation_percent >= wd.fibrin_percent && wd.epithelialisation_percent >= wd.necrosis_percent)
		{
			status.setText("Epidermisation" + (wd.has_exsudate ? ", Exsudatif" : ""));
			status.setTextColor(context.getResources().getColor(R.color.wEpidermisation));
			color.setBackgroundColor(context.getResources().getColor(R.color.wEpidermisation));
		}
		else if (wd.fibrin_percent >= wd.budding_percent && wd.fibrin_percent >= wd.epithelialisation_percent && wd.fibrin_percent >= wd.necrosis_percent)
		{
			status.setText("Fibrine" + (wd.has_exsudate ? ", Exsudatif" : ""));
			status.setTextColor(context.getResources().getColor(R.color.wFibrine));
			color.setBackgroundColor(context.getResources().getColor(R.color.wFibrine));
		}
		else if (wd.necrosis_percent >= wd.budding_percent && wd.necrosis_percent >= wd.epithelialisation_percent && wd.necrosis_percent >= wd.fibrin_percent)
		{
			status.setText("Nécrose" + (wd.has_exsudate ? ", Exsudatif" : ""));
			status.setTextColor(context.getResources().getColor(R.color.wNecrose));
			color.setBackgroundColor(context.getResources().getColor(R.color.wNecrose));
		}
		else 
		{
			status.setText("Non défini");
		}
		
		//No data: all percentages are 0
		if (wd.budding_percent == wd.epithelialisation_percent && wd.budding_percent == wd.fibrin_percent && wd.budding_percent == wd.necrosis_percent && wd.budding_percent == 0)
		{
			status.setText("Non renseigné" + (wd.has_exsudate ? ", Exsudatif" : ""));
			status.setTextColor(Color.parseColor("#000000"));
			color.setBackgroundColor(Color.parseColor("#00000000"));
		}
		
		
		//If infection
		if (wd.isInfected)
		{
			status.setText("Infection" + (wd.has_exsudate ? ", Exsudatif" : ""));
			status.setTextColor(context.getResources().getColor(R.color.wInfection));
			color.setBackgroundColor(context.getResources().getColor(R.color.wInfection));
		}
		
		
	}
	
}
