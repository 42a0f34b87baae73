/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu from two live sources:
 * the running AudioService, read through its static instance, and the AudioCacheMap found for the
 * shared cache file. onBindViewHolder and addStateEntries both ask getPlaybackState and
 * getCacheItem afresh on every call, so a row shows the state it had when it was last bound.
 * TrackHolder forwards taps and long presses with the holder's adapter position. The menu entries
 * carry that position as their item id, so the screen can tell which row was picked.
 */
package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows the track's title, its play state and its download
 * state (from the running player). A tap calls onTrackClick with the row's position. A long press opens the row's context
 * menu, which gets the cache and play entries that fit the track's state (groups 11 to 19, item
 * id the position) before the screen adds its own in onCreateTrackContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache file every screen switches the cache service to.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Each entry's group picks the action and its item id the row, so one group id per action is
     * enough across all rows.
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE_FROM_CACHE = 19;

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; it must contain row_state, row_title and row_status, which
     * TrackHolder looks up and uses without null checks.
     */
    private final int rowLayout;
    /**
     * May be null: getItemCount then gives 0 and getItem null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new list may differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null for a position outside the list.
     */
    public AudioItem getItem(int position) {
        // Checking isValidIndex first keeps a stale or -1 adapter position away from
        // playlist.getItem.
        return (playlist != null) && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Shows the uri when the title is null or empty.
        holder.title.setText((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
        // 0 makes setImageResource show no icon, which is what every row that is not the player's
        // current track gets.
        int stateIcon = 0;
        AudioService.PlaybackState state = getPlaybackState(position);
        if (state != null) {
            switch (state) {
                case Preparing:
                    stateIcon = R.drawable.ic_row_preparing;
                    break;
                case Playing:
                    stateIcon = R.drawable.ic_row_playing;
                    break;
                case Paused:
                    stateIcon = R.drawable.ic_row_paused;
                    break;
                // Any other state, such as stopped, shows the stopped icon.
                default:
                    stateIcon = R.drawable.ic_row_stopped;
                    break;
            }
        }
        holder.state.setImageResource(stateIcon);
        CacheItem cacheItem = getCacheItem(item);
        String status = null;
        // Queued and downloading are checked before pinned, so a pinned track that is queued or
        // downloading shows that state instead of downloaded.
        if (cacheItem.status == CacheItem.ItemStatus.QUEUED) {
            status = context.getString(R.string.row_status_queued);
        } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADING) {
            status = context.getString(R.string.status_downloading);
        } else if (cacheItem.pinned) {
            status = context.getString(R.string.row_status_downloaded);
        }
        holder.status.setText(status);
        holder.status.setVisibility(status != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The player's state when the running AudioService holds this playlist and is on the track
     * at the position, else null.
     */
    private AudioService.PlaybackState getPlaybackState(int position) {
        AudioService service = AudioService.instance;
        Playlist playing = service != null ? service.getPlaylist() : null;
        // playing.isCurrentIndex is reached only after isSamePlaylist accepted playing, so
        // isSamePlaylist must return false for a null argument when no service runs.
        if ((playlist != null) && playlist.isSamePlaylist(playing) && playing.isCurrentIndex(position)) {
            return service.getState();
        }
        return null;
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        // Without a map for the file, callers get CacheItem.empty, so they read status, pinned and
        // progress without null checks.
        return cache != null ? cache.getCacheItem(item.uri) : CacheItem.empty();
    }

    /**
     * Adds the entries that fit the track: download entries for a file that can be downloaded,
     * cancel while it downloads, play or resume, pause and stop by the play state, restart for
     * the current or a partly played track, and delete for a downloaded one.
     */
    private void addStateEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // Queued counts as downloading, so a waiting request shows cancel and hides the download
        // entries.
        boolean downloading = (cacheItem.status == CacheItem.ItemStatus.QUEUED)
                || (cacheItem.status == CacheItem.ItemStatus.DOWNLOADING);
        AudioService.PlaybackState state = getPlaybackState(position);
        // Preparing counts as playing, so a loading track offers pause and stop rather than play.
        boolean playing = (state == AudioService.PlaybackState.Playing)
                || (state == AudioService.PlaybackState.Preparing);
        boolean paused = state == AudioService.PlaybackState.Paused;
        // Example: an uncached, not current file with no saved progress gets download and play,
        // download and play; once pinned it gets play and delete instead.
        if (item.isCacheable() && !item.type.isLiveStream() && !cacheItem.pinned && !downloading) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (paused) {
            menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
        } else if (!playing) {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        if (playing || paused || (cacheItem.progress > 0)) {
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
        if (cacheItem.pinned) {
            menu.add(GROUP_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView status;

        TrackHolder(View itemView) {
            super(itemView);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            title = (TextView) itemView.findViewById(R.id.row_title);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be NO_POSITION (-1) for a row being removed; the listener
                // receives it as is.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Read when the menu opens, not at bind time, so it follows moves made in the list
            // since binding.
            int position = getAdapterPosition();
            addStateEntries(menu, position);
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
