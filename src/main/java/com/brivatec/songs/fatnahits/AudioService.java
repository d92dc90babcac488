package com.brivatec.songs.fatnahits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: asset tracks from the playlist's asset folder,
 * downloaded tracks from the audio cache, other tracks from their URL. Screens start it with the
 * actions below, bind to it to read its state, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  enum PlaybackState {
    Preparing,
    Playing,
    Paused,
    Stopped
  }

  private static final String ACTION_BASE = "com.brivatec.songs.fatnahits.audio.action.";
  private static final String ACTION_PLAY = ACTION_BASE + "PLAY";
  private static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
  private static final String ACTION_STOP = ACTION_BASE + "STOP";
  private static final String ACTION_PREV = ACTION_BASE + "PREV";
  private static final String ACTION_NEXT = ACTION_BASE + "NEXT";

  private static final String EXTRA_BASE = "com.brivatec.songs.fatnahits.extra.";
  private static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";
  private static final String EXTRA_STATE = EXTRA_BASE + "STATE";
  private static final String EXTRA_SEEK_POSITION = EXTRA_BASE + "SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_BASE + "NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

  private static final String BROADCAST_BASE = "com.brivatec.songs.fatnahits.broadcast.";
  private static final String BROADCAST_STATE_CHANGED = BROADCAST_BASE + "STATE_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = BROADCAST_BASE + "POSITION_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
  private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

  /** The running service, which a playlist loaded for a pending play is handed to. */
  private static AudioService instance;

  /** The track a play command that names none plays. */
  public int trackIndex;
  private boolean autoStart;
  private Playlist playlist;
  private MediaPlayer player;
  private AudioItem currentItem;
  private boolean streaming;
  private PlaybackState state = PlaybackState.Stopped;
  /** A play that waits for its playlist to be loaded: the playlist's id and the track. */
  private String pendingPlaylistId;
  private int pendingIndex;
  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    instance = this;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system may restart with a null intent; that falls through to START_NOT_STICKY.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      // -1 names no track, so play falls back to trackIndex.
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
        // Started with no screen open, as after a download: load the playlist, then play.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // With no load intent the command does nothing; with a cancelled one, the pending play is
        // dropped.
        if (loadIntent != null) {
          pendingPlaylistId = playlistId;
          pendingIndex = index;
          try {
            loadIntent.send();
          } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
          }
        }
      } else {
        play(index);
      }
    } else if (ACTION_PAUSE.equals(action)) {
      // Only a playing track can be paused; player is non-null in that state.
      if (state == PlaybackState.Playing) {
        player.pause();
        setState(PlaybackState.Paused);
      }
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_PREV.equals(action)) {
      // An empty playlist ignores PREV.
      if (playlist != null && playlist.size() > 0) {
        playlist.previous();
        startTrack(playlist.currentIndex());
      }
    } else if (ACTION_NEXT.equals(action)) {
      // advance returns false at the end with repeat off; NEXT then does nothing.
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
        startTrack(playlist.currentIndex());
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Plays the track, or trackIndex when the index names none; a paused track is resumed.
   */
  private void play(int index) {
    if (playlist == null) {
      return;
    }
    // An index outside the playlist falls back to trackIndex.
    if (!playlist.isValidIndex(index)) {
      index = trackIndex;
    }
    // Only the same paused item resumes; any other index starts a new player.
    if (state == PlaybackState.Paused && AudioItem.sameItem(currentItem, playlist.itemAt(index))) {
      player.start();
      setState(PlaybackState.Playing);
    } else {
      startTrack(index);
    }
  }

  private void startTrack(int index) {
    // The old player is released first, so its callbacks stop reaching this service.
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = playlist.currentItem();
    streaming = false;
    if (currentItem == null) {
      setState(PlaybackState.Stopped);
      return;
    }
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    String uri = currentItem.uri;
    // The cache map registered under this file name; when none is registered, cached copies are
    // not used.
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
    try {
      if (currentItem.isAsset()) {
        String folder = playlist.assetFolder;
        // Asset paths are relative to the playlist's asset folder when it has one.
        String path = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
        AssetFileDescriptor asset = getAssets().openFd(path);
        player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
      } else if (currentItem.isCacheable() && cacheMap != null && cacheMap.isCached(uri)) {
        player.setDataSource(cacheMap.getItemPath(uri));
      } else {
        player.setDataSource(uri);
        streaming = true;
      }
      // Preparing is set before prepareAsync, since onPrepared starts playback only in that state.
      setState(PlaybackState.Preparing);
      broadcast(new Intent(BROADCAST_TRACK_CHANGED));
      broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // Any setup failure, such as a missing asset or a bad URL, stops playback and reports an
      // error.
      fail();
    }
  }

  private void stop() {
    releasePlayer();
    currentItem = null;
    streaming = false;
    setState(PlaybackState.Stopped);
  }

  /** Tells the screen the current track cannot be played, then stops. */
  private void fail() {
    // The title is read before stop, which clears currentItem and would leave it empty.
    String message = getString(R.string.audio_error_playing, getTrackTitle());
    stop();
    broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Ignores callbacks from a released player, or from a prepare overtaken by stop.
    if (mp == player && state == PlaybackState.Preparing) {
      mp.start();
      setState(PlaybackState.Playing);
    }
  }

  /**
   * The repeat and shuffle modes decide what plays next; past the last track with repeat off,
   * playing stops.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
      startTrack(playlist.currentIndex());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // Mirrors the state into the playlist so its readers see the playback state too.
      playlist.playbackState = newState;
    }
    broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Called by the playlist manager, on its own thread, with a playlist it loaded.
   */
  static void onPlaylistLoaded(Playlist playlist) {
    handOver(playlist);
  }

  static void onPlaylistExpanded(Playlist playlist) {
    handOver(playlist);
  }

  private static void handOver(final Playlist loaded) {
    // The playlist manager calls from its own thread; the service is only touched on the main
    // thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // Checked when the post runs, since the service may have been destroyed meanwhile.
        if (instance != null) {
          instance.playlistArrived(loaded);
        }
      }
    });
  }

  /** Plays the pending track once its playlist is here. */
  private void playlistArrived(Playlist loaded) {
    // Playlists other than the pending one, or ones without the pending track, are ignored.
    if (pendingPlaylistId == null || loaded == null || !pendingPlaylistId.equals(loaded.id) ||
        !loaded.isValidIndex(pendingIndex)) {
      return;
    }
    // Cleared before play so a second delivery of the same playlist does not replay.
    pendingPlaylistId = null;
    playlist = loaded;
    play(pendingIndex);
  }

  void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  /**
   * Takes the playlist to play from; with auto-start on, plays its trackIndex at once.
   */
  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    if (autoStart && playlist != null) {
      play(trackIndex);
    }
  }

  Playlist getPlaylist() {
    return playlist;
  }

  AudioItem getCurrentItem() {
    return currentItem;
  }

  /** The current track's title, or its address when it has none; empty with no track. */
  String getTrackTitle() {
    if (currentItem == null) {
      return "";
    }
    return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
                                                                       : currentItem.uri;
  }

  boolean hasTrack() {
    return currentItem != null;
  }

  private boolean isPrepared() {
    // Duration, position and seeking need a prepared player, that is, a playing or paused one.
    return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
  }

  int getDuration() {
    // -1 while preparing or stopped.
    return isPrepared() ? player.getDuration() : -1;
  }

  int getPosition() {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  /** Playing from a URL rather than from an asset or a downloaded file. */
  boolean isStreaming() {
    return streaming;
  }

  /** Not holding a paused track, so a new play may start. */
  boolean isActive() {
    // Stopped and preparing both count as active.
    return state != PlaybackState.Paused;
  }

  void seekTo(int position) {
    // Seeks before preparation finishes are dropped and not broadcast.
    if (isPrepared()) {
      player.seekTo(position);
      broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }
  }

  Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      // With no playlist the mode is dropped; getRepeatMode then reports OFF.
      playlist.repeatMode = mode;
    }
  }

  Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  PlaybackState getPlaybackState() {
    return state;
  }

  String getPlayAction() {
    return ACTION_PLAY;
  }

  String getPauseAction() {
    return ACTION_PAUSE;
  }

  String getStopAction() {
    return ACTION_STOP;
  }

  String getPrevAction() {
    return ACTION_PREV;
  }

  String getNextAction() {
    return ACTION_NEXT;
  }
}
