/*
 * Shows chat comments as bubbles and picks a layout for each message by comparing its author with
 * the logged-in user in App.usr. getItemViewType returns 0 for the user's own messages and 1 for
 * everyone else's. onCreateViewHolder inflates the matching bubble and stores that type in the
 * holder, so binding knows whether to fill in the author's name.
 */
package fr.telbezo.ipansement.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.models.Comment;

import java.text.ParseException;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

	List<Comment> comments;

	public ChatAdapter(List<Comment> comments) {

		this.comments = comments;
	}

	@Override
	public int getItemViewType(int position) {
		// App.usr must already be set before the list is shown, or this comparison cannot run.
		if (comments.get(position).usr_id != App.usr.db_id){
			return 1;
		} else
			return 0;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView name;
		public TextView date;
		public TextView message;
		/**
		 * Copy of the view type the holder was created for: 0 for the user's own bubble, 1 for
		 * others.
		 */
		public int type;

		public ViewHolder(View v) {
			super(v);
			name = (TextView) v.findViewById(R.id.textName);
			message = (TextView) v.findViewById(R.id.textMessage);
			date = (TextView) v.findViewById(R.id.textDate);
		}
	}

	@Override
	public ChatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = null;
		if (viewType == 1) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bubble_chat_other, parent, false);
		} else{
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bubble_chat_me, parent, false);
		}

		ChatAdapter.ViewHolder vh = new ChatAdapter.ViewHolder(v);
		vh.type = viewType;
		return vh;
	}

	@Override
	public void onBindViewHolder(ChatAdapter.ViewHolder holder, int position) {
		if (position < comments.size()) {
			Comment comment = comments.get(position);

			// Only other people's bubbles get the author name; the user's own messages skip it.
			if (holder.type != 0) {
				holder.name.setText(comment.usr_name + " " + comment.usr_firstname);
			}

			try {
				// Converts the stored sdfJavaDate text to sdfdmyhm. If parsing fails, the date
				// view is not updated, so a recycled row keeps its previous date.
				holder.date.setText(App.sdfdmyhm.format(App.sdfJavaDate.parse(comment.created_at)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.message.setText(comment.message);
		}
	}

	@Override
	public int getItemCount() {
		return comments.size();
	}

}
