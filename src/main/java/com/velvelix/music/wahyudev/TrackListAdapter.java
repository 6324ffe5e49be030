/*
 * Binds each row from the playlist at its position and looks the url up in the cache map named
 * "audio_cache.dat" for the status line. The current track is shown in bold and its status gets
 * the current mark in front; a row with nothing to say hides its status line. Replacing the
 * playlist redraws every row. The holders pass clicks and menus back with their positions through
 * the two listeners rather than handling them here.
 */
package com.velvelix.music.wahyudev;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: the title (or the url), and a status line that
 * marks the current track and tells the track's cache state. A click and a long press (context
 * menu) go to the listeners given.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Package-visible and may be null; getItemCount then reports no rows, so no row is bound.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since no per-item change is worked out.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // Falls back to the url when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        String status = cacheStatus(item.url);
        if (current) {
            String mark = context.getString(R.string.track_status_current);
            // With a cache status the two are joined through the track_status_joined format;
            // otherwise the mark alone is shown.
            status = status == null ? mark : context.getString(R.string.track_status_joined, mark, status);
        }
        holder.status.setText(status);
        // GONE frees the line's space, so a row with no status takes only the title's height.
        holder.status.setVisibility(status == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The cache state of url as text, or null when the cache has nothing to tell.
     */
    private String cacheStatus(String url) {
        // Looked up on every bind, so the text shows the cache as it is when the row is drawn; the
        // map may be null.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // No cache, no url or a url the cache does not hold gives no status line.
        if (cache == null || url == null || !cache.contains(url)) {
            return null;
        }
        CacheItem cacheItem = cache.getItem(url);
        switch (cacheItem.state) {
            case DOWNLOADING:
                // The item's progress fills the placeholder in the downloading format.
                return context.getString(R.string.track_status_downloading, cacheItem.progress);
            case QUEUED:
                return context.getString(R.string.track_status_queued);
            case CANCELLED:
                return context.getString(R.string.track_status_cancelled);
            case ERROR:
                return context.getString(R.string.track_status_error);
            case PLAYING:
            // Playing and streaming share one label.
            case STREAMING:
                return context.getString(R.string.track_status_playing);
            case PAUSED:
                return context.getString(R.string.track_status_paused);
            default:
                // Any other state says downloaded only when the item is marked cached, and
                // otherwise shows no status line.
                return cacheItem.cached ? context.getString(R.string.track_status_downloaded) : null;
        }
    }

    /**
     * One row; passes its click and its context menu on with the row's position.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            status = (TextView) itemView.findViewById(R.id.track_row_status);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position, which can be
                    // NO_POSITION (-1) while the data is changing; the listener gets it as it is.
                    clickListener.onTrackClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Uses the same position lookup as a click, so the menu also gets -1 if the
                    // row has no position.
                    menuListener.onCreateTrackMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
