/*
 * Shows each Playlist item as one TextView row, titled by the item's title or, when that is null
 * or empty, by its uri, with the playlist's current index in bold. setPlaylist swaps the list and
 * redraws every row. A null playlist reads as no rows. Taps and long presses are passed to the two
 * listeners with the row's position at the time of the event, so the host screen decides what a
 * tap plays and which actions the menu holds.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a playlist item, with its title; the current track's row is bold. A tap goes to the
 * item listener, a long press opens the context menu that the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final ContextMenuListener menuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, ContextMenuListener menuListener,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because nothing records which rows differ between the old
        // playlist and the new one.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((TextView) inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Example: an item with title "" and uri "a.mp3" shows "a.mp3".
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // NORMAL is set outright because rows are recycled; a row that was once bold for the
        // current track would otherwise stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, so it follows rows that moved after
            // binding.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
