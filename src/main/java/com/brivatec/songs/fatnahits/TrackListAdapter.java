/*
 * Binds each playlist position to a row and routes taps and context menus back to the screen
 * through two listeners. Each bind reads the playlist's current index and playback state and the
 * shared download cache map afresh, so a row changes only when it is rebound; setPlaylist rebinds
 * all of them. The listeners take the holder's adapter position when the event happens, since a
 * holder is reused for other rows. Context menu items carry the row position as their id and one
 * of the GROUP constants as their group.
 */
package com.brivatec.songs.fatnahits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The audio screen's track list: one row a track with its title and, in plain text, whether it is
 * the current or playing track and how far its download is. A row's context menu holds the
 * screen's items and the download and player items that apply to the track.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

  interface ItemClickListener {

    void onItemClick(int position);
  }

  /**
   * Runs before addTrackItems, so the screen's own items head the menu.
   */
  interface ItemContextListener {

    void onItemContextMenu(ContextMenu menu, int position);
  }

  /** The menu groups the screen's onContextItemSelected handles. */
  static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  static final int GROUP_DOWNLOAD = 12;
  static final int GROUP_CANCEL_DOWNLOAD = 13;
  static final int GROUP_PLAY = 14;
  static final int GROUP_RESUME = 15;
  static final int GROUP_PAUSE = 16;
  static final int GROUP_STOP = 17;
  static final int GROUP_REWIND = 18;
  static final int GROUP_DELETE_DOWNLOAD = 19;

  private final Context context;
  private final ItemClickListener clickListener;
  private final ItemContextListener contextListener;
  /**
   * Read at every bind and every menu build; assigning it directly, unlike setPlaylist, refreshes
   * no rows.
   */
  Playlist playlist;

  TrackListAdapter(Context context, ItemClickListener clickListener,
                   ItemContextListener contextListener, Playlist playlist) {
    this.context = context;
    this.clickListener = clickListener;
    this.contextListener = contextListener;
    this.playlist = playlist;
  }

  /**
   * Rebinds every row, since positions, titles and states may all differ.
   */
  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // A null playlist gives an empty list.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.track_list_item, parent, false);
    final TrackHolder holder = new TrackHolder(view);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // NO_POSITION when the holder no longer maps to a row; the tap is then dropped.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
          clickListener.onItemClick(position);
        }
      }
    });
    view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
          contextListener.onItemContextMenu(menu, position);
          addTrackItems(menu, position);
        }
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(TrackHolder holder, int position) {
    AudioItem item = playlist.itemAt(position);
    // A null or empty title falls back to the uri.
    holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

    StringBuilder status = new StringBuilder();
    // For example, the current track while playing and downloaded reads as the playing label, a
    // comma, then the downloaded label.
    if (isCurrent(position)) {
      status.append(context.getString(isPlaying() ? R.string.track_status_playing
                                      : isPaused() ? R.string.track_status_paused
                                      : R.string.track_status_current));
    }
    int cacheLabel = cacheLabel(item);
    if (cacheLabel != 0) {
      if (status.length() > 0) {
        status.append(", ");
      }
      status.append(context.getString(cacheLabel));
    }
    holder.status.setText(status);
    // Hidden when the row is neither current nor has a download label.
    holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
  }

  private boolean isCurrent(int position) {
    return position == playlist.currentIndex();
  }

  private boolean isPlaying() {
    // Preparing counts as playing, so a track still buffering shows the playing label and offers
    // pause.
    return playlist.playbackState == AudioService.PlaybackState.Playing ||
           playlist.playbackState == AudioService.PlaybackState.Preparing;
  }

  private boolean isPaused() {
    return playlist.playbackState == AudioService.PlaybackState.Paused;
  }

  /** The download state shown on the row, or 0 for none. */
  private static int cacheLabel(AudioItem item) {
    // Looked up on every bind; without a map no row shows a download state.
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
    if (cacheMap == null || !item.isCacheable()) {
      return 0;
    }
    // A finished download shows as downloaded, whatever state the map records.
    if (cacheMap.isCached(item.uri)) {
      return R.string.track_status_downloaded;
    }
    switch (cacheMap.getState(item.uri)) {
    case QUEUED:
      return R.string.track_status_queued;
    case DOWNLOADING:
      return R.string.status_downloading;
    case CANCELLED:
      return R.string.track_status_cancelled;
    case ERROR:
      return R.string.track_status_failed;
    // NONE and any other state show nothing.
    default:
      return 0;
    }
  }

  /**
   * Adds the download items that apply to a cacheable track that is not live, then the player
   * items for the row's state; the item id is the row's position.
   */
  private void addTrackItems(ContextMenu menu, int position) {
    AudioItem item = playlist != null ? playlist.itemAt(position) : null;
    if (item == null) {
      return;
    }
    // Live tracks get no download items even when cacheable.
    if (item.isCacheable() && !item.itemType.isLive()) {
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
      CacheItem.State state =
          cacheMap != null ? cacheMap.getState(item.uri) : CacheItem.State.NONE;
      // Downloaded tracks offer delete, queued or downloading ones offer cancel, and any other
      // state, including cancelled and failed, offers both download items.
      if (cacheMap != null && cacheMap.isCached(item.uri)) {
        menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
      } else if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
        menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
      } else {
        menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0,
                 R.string.audio_context_menu_download_and_play);
        menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
      }
    }

    // Current and playing gives pause, stop and rewind; current and paused gives resume, stop and
    // rewind; anything else gives play alone.
    boolean current = isCurrent(position);
    if (current && isPlaying()) {
      menu.add(GROUP_PAUSE, position, 0, R.string.pause);
    } else if (current && isPaused()) {
      menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
    } else {
      menu.add(GROUP_PLAY, position, 0, R.string.play);
      // Stop and rewind apply only to the current track while it is playing or paused.
      return;
    }
    menu.add(GROUP_STOP, position, 0, R.string.stop);
    menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
  }

  static final class TrackHolder extends RecyclerView.ViewHolder {

    final TextView title;
    final TextView status;

    TrackHolder(View itemView) {
      super(itemView);
      // The views are found once per holder and reused on each bind.
      title = (TextView) itemView.findViewById(R.id.track_row_title);
      status = (TextView) itemView.findViewById(R.id.track_row_status);
    }
  }
}
