package cloud.torviria.almohaisany;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Rows of the episode list. A row shows the episode title and its cache status label, with a
 * progress bar while it downloads, and marks the playlist's current track. A tap goes to the
 * OnItemClickListener; a long press opens a context menu that the OnContextMenuListener fills,
 * and whose chosen entry reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives taps on rows.
     */
    public interface OnItemClickListener {
        /**
         * @param trackIndex The tapped row, or RecyclerView.NO_POSITION when the row was being
         *                   removed.
         */
        void onItemClick(int trackIndex);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface OnContextMenuListener {
        /**
         * @param menu       The context menu being built.
         * @param trackIndex The long-pressed row, or RecyclerView.NO_POSITION when the row was
         *                   being removed.
         */
        void onCreateContextMenu(ContextMenu menu, int trackIndex);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView currentView;
        final TextView titleView;
        final TextView statusView;
        final ProgressBar progressView;

        ViewHolder(View itemView) {
            super(itemView);
            currentView = (ImageView)itemView.findViewById(R.id.playlist_row_current);
            titleView = (TextView)itemView.findViewById(R.id.playlist_row_title);
            statusView = (TextView)itemView.findViewById(R.id.playlist_row_status);
            progressView = (ProgressBar)itemView.findViewById(R.id.playlist_row_progress);
        }
    }

    private final Context context;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    private Playlist playlist;
    private AudioCacheStatus cacheStatus;

    /**
     * @param context             Context for the row layout and the status labels.
     * @param itemClickListener   Receives taps.
     * @param contextMenuListener Fills the context menus.
     * @param playlist            The episodes; null shows no rows.
     * @param cacheStatus         Source of the status labels; null shows none.
     */
    public PlaylistAdapter(Context context,
                           OnItemClickListener itemClickListener,
                           OnContextMenuListener contextMenuListener,
                           Playlist playlist,
                           AudioCacheStatus cacheStatus) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheStatus = cacheStatus;
    }

    /**
     * Shows another playlist, or none when null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Takes the status labels from another cache, or shows none when null.
     */
    public void setCacheStatus(AudioCacheStatus cacheStatus) {
        this.cacheStatus = cacheStatus;
        notifyDataSetChanged();
    }

    /**
     * Returns the episode of a row, or null when there is none at that index.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A long press shows the row's context menu through the activity's window, which hands
        // the chosen entry to the activity's onContextItemSelected.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu,
                                            View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        holder.currentView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.titleView.setText(item != null ? item.title : "");

        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (item != null && cacheStatus != null) {
            state = cacheStatus.getStatus(item.uri);
        }
        String label = state.getLabel(context);
        holder.statusView.setText(label);
        holder.statusView.setVisibility(label.length() > 0 ? View.VISIBLE : View.GONE);
        holder.progressView.setVisibility(state == CacheItem.CacheState.DOWNLOADING
                                          ? View.VISIBLE
                                          : View.GONE);
    }
}
