/*
 * Shows news items with a title, a formatted date, a subtitle and a picture, and opens the article
 * on tap. Pictures come from the AQuery memory cache when present. Otherwise they are fetched
 * asynchronously, with a placeholder drawable used while loading and on failure. A tap logs a
 * "news_view" event and opens the detail screen with the article id.
 */
package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.NewsDetailActivity;
import fr.telbezo.ipansement.models.News;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

	List<News> news;
	Activity context;
	/**
	 * Built from the application context rather than the activity, and shared by every row for
	 * cache lookups and downloads.
	 */
	AQuery aq;

	public NewsAdapter(List<News> news, Activity context){
		this.news = news;
		this.context = context;
		aq = new AQuery(context.getApplicationContext());
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView sub;
		public TextView date;

		public ViewHolder(View v) {
			super(v);
			name = (TextView) v.findViewById(R.id.textName);
			date = (TextView) v.findViewById(R.id.textDate);
			sub = (TextView) v.findViewById(R.id.textSubtitle);
			photo = (ImageView) v.findViewById(R.id.photoNews);
		}
	}

	@Override
	public NewsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false);

		NewsAdapter.ViewHolder vh = new NewsAdapter.ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(final NewsAdapter.ViewHolder viewHolder, int position) {
		if (position < news.size()) {
			final News newsItem = news.get(position);
			viewHolder.name.setText(newsItem.title);
			viewHolder.date.setText(newsItem.publishFormated);
			viewHolder.sub.setText(newsItem.subtitle);

			//check cached image if exist
			Bitmap bitmap = aq.getCachedImage(newsItem.picture_url);
			// A cached bitmap is shown at once, with no network request; the view is tagged with its
			// URL so that a reused row's pending load does not land on it.
			if (bitmap != null){
				viewHolder.photo.setTag(AQuery.TAG_URL, newsItem.picture_url);
				viewHolder.photo.setImageBitmap(bitmap);
			} else {
				// The arguments ask AQuery to use both the memory and file caches, downsample to a
				// width of 300 pixels, and show device_menu as a fallback. The callback below
				// replaces AQuery's default handling of the loaded bitmap.
				aq.id(viewHolder.photo).image(newsItem.picture_url, true, true, 300, R.drawable.device_menu, new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm != null){
							viewHolder.photo.setImageBitmap(bm);
						} else {
							// A failed load (null bitmap) falls back to the same placeholder that
							// was used while loading.
							viewHolder.photo.setImageResource(R.drawable.device_menu);
						}
					}
				}.animation(android.R.anim.fade_in));
			}

			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the article id is sent, so the detail screen must look up the rest from
					// that id.
					Intent intentPDF = new Intent(context, NewsDetailActivity.class);
					intentPDF.putExtra("article_id", newsItem.db_id);
					Bundle params = new Bundle();
					params.putString("item_name", newsItem.title);
					App.getInstance().getTracker().logEvent("news_view", params);
					context.startActivity(intentPDF);
					context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return news.size();
	}

}
