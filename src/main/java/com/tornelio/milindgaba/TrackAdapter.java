/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses. Each holder
 * gets its click and menu listeners once, at creation, and they look up the holder's adapter
 * position when the event fires, so a recycled row reports the track it now shows. Binding asks
 * the playlist for the item and for whether that index is current, then bolds and tints only that
 * row. Replacing the playlist redraws every row.
 */
package com.tornelio.milindgaba;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track marked. A tap
 * plays the track and a long press opens its context menu, through the screen's listeners.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private static final int CURRENT_ROW_COLOR = 0xffc5cae9;

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null. getItem and getItemCount treat a null playlist as empty.
	 */
	private Playlist playlist;

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title);
			description = (TextView) itemView.findViewById(R.id.description);
		}
	}

	public TrackAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws all rows, because the new playlist can differ in both size and order.
		notifyDataSetChanged();
	}

	/** The track at a position, or null. */
	public AudioItem getItem(int position) {
		// With no playlist, getItemCount is 0, so RecyclerView asks to bind no rows.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself. The parent is passed
		// only so the layout's params resolve.
		final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Position is read at click time, not at bind time, because inserts and moves
				// shift rows after they are bound.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// Non-current rows are reset to transparent because a recycled holder may have shown the
		// current track before.
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
}
