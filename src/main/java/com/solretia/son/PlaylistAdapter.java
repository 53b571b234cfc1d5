/*
 * Feeds a RecyclerView from a Playlist that can be swapped or cleared at any time.
 * onCreateViewHolder inflates the given row layout, and each ViewHolder sends its row's tap and
 * long press to the two listeners with the row's current adapter position. onBindViewHolder fills
 * the row's texts from the item at that position. It shows the indicator only on the playlist's
 * current index.
 */
package com.solretia.son;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: title, description and a marker on the current track. A
 * tap on a row goes to the ItemClickListener, a long press builds its context menu through the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        /** The row at position was tapped; RecyclerView.NO_POSITION when it has left the list. */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /** Fills the context menu of the row at position. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout must hold row_title and row_description as TextViews and a row_indicator view,
     * because ViewHolder looks them up by these ids and casts the first two.
     */
    private final int rowLayoutRes;
    /** Null shows an empty list. */
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist, or none, and redraws the list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so the indicator also moves when only the current index has
        // changed.
        notifyDataSetChanged();
    }

    /** The track at position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives 0 rows, so onBindViewHolder is never reached with a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so the row's layout params are read.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // INVISIBLE keeps the indicator's space, so rows stay aligned whether or not they hold the
        // current track.
        holder.indicator.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View indicator;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = row.findViewById(R.id.row_indicator);
            // Both listeners are set once per holder, and the holder reads its position only when
            // the event fires, so a recycled row reports the track it currently shows.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
