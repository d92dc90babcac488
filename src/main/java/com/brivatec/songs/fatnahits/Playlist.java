package com.brivatec.songs.fatnahits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one audio screen, the current track and the order they play in. The playlist's
 * id is also its key and the asset folder its asset tracks live in.
 */
class Playlist {

  /**
   * OFF stops after the last track, ONE_TRACK replays a track that ended, and ALL_TRACKS wraps to
   * the first.
   */
  enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
  }

  enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
  }

  enum ExpandMode {
    AUTOMATIC
  }

  /**
   * Why the playlist moves on: the user asked for the next track, or the current one ended.
   */
  enum AdvanceReason {
    MANUAL,
    COMPLETED
  }

  String id = "";
  String url = "";
  String title = "";
  String author = "";
  String description = "";
  String metadata = "";
  String assetFolder = "";
  /** When the tracks were built from the arrays; kept through save and load. */
  long timestamp;
  ArrayList<AudioItem> items = new ArrayList<>();
  /** The play order in shuffle mode: indices into items. */
  ArrayList<Integer> shuffledItems = new ArrayList<>();
  RepeatMode repeatMode = RepeatMode.OFF;
  ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  /**
   * -1 means no current track. currentIndex also gives -1 for an index left out of range by a
   * change to items.
   */
  private int current = -1;

  private Playlist() {
  }

  /**
   * The playlist a store has loaded.
   */
  Playlist(PlaylistStore store, Context context) {
    // The store's items list is shared, not copied. shuffledItems is not taken, so a shuffled
    // playlist draws a new order on its first move, and playbackState starts at Stopped.
    Playlist saved = store.playlist;
    id = saved.id;
    url = saved.url;
    title = saved.title;
    author = saved.author;
    description = saved.description;
    metadata = saved.metadata;
    assetFolder = saved.assetFolder;
    timestamp = saved.timestamp;
    items = saved.items;
    repeatMode = saved.repeatMode;
    shuffleMode = saved.shuffleMode;
    current = saved.current;
  }

  /**
   * This screen's playlist is kept in a file and reloaded from it; the load reports a missing
   * file, after which the playlist is built from the arrays and saved.
   */
  static boolean hasSavedPlaylist(Context context) {
    return true;
  }

  int size() {
    // A null items list counts as empty.
    return items != null ? items.size() : 0;
  }

  boolean isValidIndex(int index) {
    return index >= 0 && index < size();
  }

  AudioItem itemAt(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /**
   * A track that can be played: there, with an address.
   */
  boolean isAvailable(int index) {
    AudioItem item = itemAt(index);
    return item != null && item.uri != null && item.uri.length() > 0;
  }

  String uriAt(int index) {
    AudioItem item = itemAt(index);
    return item != null ? item.uri : null;
  }

  int currentIndex() {
    return isValidIndex(current) ? current : -1;
  }

  void setCurrentIndex(int index) {
    current = isValidIndex(index) ? index : -1;
  }

  AudioItem currentItem() {
    return itemAt(current);
  }

  /**
   * The same playlist, perhaps another copy of it.
   */
  boolean matches(Playlist other) {
    // Only the ids are compared, and a playlist whose id is null matches nothing.
    return other != null && id != null && id.equals(other.id);
  }

  /**
   * Draws a new play order for shuffle mode.
   */
  void shuffle() {
    // Indices 0 to size - 1 in random order; size 4 may give [2, 0, 3, 1].
    shuffledItems = new ArrayList<>(size());
    for (int i = 0; i < size(); i++) {
      shuffledItems.add(i);
    }
    Collections.shuffle(shuffledItems);
  }

  /**
   * The indices in the order they play.
   */
  private ArrayList<Integer> order() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // A missing order, or one drawn for a different number of items, is redrawn, so any change
      // in size discards the old order.
      if (shuffledItems == null || shuffledItems.size() != size()) {
        shuffle();
      }
      return shuffledItems;
    }
    // The sequential order [0, 1, ..., size - 1] is built afresh on each call.
    ArrayList<Integer> order = new ArrayList<>(size());
    for (int i = 0; i < size(); i++) {
      order.add(i);
    }
    return order;
  }

  /**
   * Moves to the track before the current one in play order; before the first, to the last when
   * repeating all tracks, else it stays on the first.
   */
  void previous() {
    ArrayList<Integer> order = order();
    if (order.isEmpty()) {
      return;
    }
    // With no current track, indexOf gives -1 and position becomes -2, which takes the branch
    // below.
    int position = order.indexOf(current) - 1;
    if (position < 0) {
      // With 5 tracks, this gives position 4 under ALL_TRACKS and position 0 otherwise.
      position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
    }
    current = order.get(position);
  }

  /**
   * Moves to the track that plays next and tells whether there is one. A track that ended is
   * played again with ONE_TRACK; past the last track the order starts over unless repeat is OFF,
   * when the current track stays and false is returned.
   */
  boolean advance(AdvanceReason reason) {
    ArrayList<Integer> order = order();
    if (order.isEmpty()) {
      return false;
    }
    // ONE_TRACK holds only when a track ends; a manual skip still moves on.
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK &&
        currentIndex() != -1) {
      return true;
    }
    // With no current track, indexOf gives -1, so the first track in play order is chosen.
    int position = order.indexOf(current) + 1;
    if (position >= order.size()) {
      // Returns before current is changed, so the last track stays current.
      if (repeatMode == RepeatMode.OFF) {
        return false;
      }
      // With 3 tracks and current at position 2, this wraps to position 0 under ALL_TRACKS, and
      // also under ONE_TRACK on a manual skip.
      position = 0;
    }
    current = order.get(position);
    return true;
  }

  /**
   * Builds a playlist from resource arrays, as the playlist manager does off the main thread.
   */
  static class PlaylistExpander {

    enum PlaylistExpanderState {
      IDLE,
      PENDING,
      EXPANDING,
      COMPLETE,
      CANCELLED
    }

    String playlistKey = "";
    String url = "";
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    ShuffleMode initialShuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode initialRepeatMode = RepeatMode.OFF;
    String ownerClassName;
    ArrayList<AudioItem> items;
    long timestamp;
    String title = "";
    String author = "";
    String description = "";
    String metadata = "";
    /**
     * volatile so that a cancel from another thread is seen by the checks in expand.
     */
    volatile PlaylistExpanderState expanderState = PlaylistExpanderState.IDLE;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;

    PlaylistExpander(Context context) {
    }

    PlaylistExpander(String id, String url) {
      playlistKey = id;
      this.url = url;
    }

    /**
     * The playlist the fields describe; with no items, an empty one.
     */
    Playlist build() {
      Playlist playlist = new Playlist();
      playlist.id = playlistKey;
      // The asset folder is always the playlist's key.
      playlist.assetFolder = playlistKey;
      playlist.url = url;
      playlist.title = title;
      playlist.author = author;
      playlist.description = description;
      playlist.metadata = metadata;
      playlist.timestamp = timestamp;
      if (items != null) {
        // Copied, so later changes to the expander's list do not reach the playlist.
        playlist.items = new ArrayList<>(items);
      }
      playlist.repeatMode = initialRepeatMode;
      playlist.shuffleMode = initialShuffleMode;
      // A shuffled playlist gets its order now; a sequential one keeps an empty shuffledItems.
      if (initialShuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }

    PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                               String[] types) {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.types = types;
      // A cancel that comes after this call but before expand makes expand return null.
      expanderState = PlaylistExpanderState.PENDING;
      return this;
    }

    /**
     * Builds one item per entry of the four parallel arrays (none unless all have the same
     * length) and returns the playlist, or null when cancelled meanwhile.
     */
    Playlist expand() {
      if (isCancelled()) {
        return null;
      }
      expanderState = PlaylistExpanderState.EXPANDING;
      items = new ArrayList<>();
      // A null array or arrays of unequal length give a playlist with no items, which is still
      // marked COMPLETE.
      if (files != null && titles != null && descriptions != null && types != null &&
          files.length == titles.length && files.length == descriptions.length &&
          files.length == types.length) {
        for (int index = 0; index < files.length; index++) {
          // Checked before each item, so a cancel stops the loop within one item.
          if (isCancelled()) {
            return null;
          }
          AudioItem.Builder builder = new AudioItem.Builder();
          builder.file = files[index];
          builder.title = titles[index];
          builder.description = descriptions[index];
          // valueOf throws IllegalArgumentException for a name that is not an ItemType, and the
          // state stays EXPANDING.
          builder.type = AudioItem.ItemType.valueOf(types[index]);
          items.add(builder.build());
        }
      }
      // Set at expansion time. The store writes it and a load reads it back unchanged.
      timestamp = System.currentTimeMillis();
      expanderState = PlaylistExpanderState.COMPLETE;
      return build();
    }

    void cancel() {
      expanderState = PlaylistExpanderState.CANCELLED;
    }

    boolean isCancelled() {
      return expanderState == PlaylistExpanderState.CANCELLED;
    }
  }

  /**
   * Reads and writes a playlist as JSON in the app's private files.
   */
  static class PlaylistStore {

    enum PlaylistStoreState {
      LOADING,
      SAVING,
      DONE,
      FAILED,
      CANCELLED
    }

    /**
     * volatile so that isBusy on another thread sees the latest state.
     */
    volatile PlaylistStoreState state = PlaylistStoreState.DONE;
    /** When the stored playlist was built. */
    long timestamp;
    Playlist playlist;

    PlaylistStore() {
    }

    PlaylistStore(Playlist playlist) {
      this.playlist = playlist;
      timestamp = playlist.timestamp;
    }

    boolean isBusy() {
      return state == PlaylistStoreState.LOADING || state == PlaylistStoreState.SAVING;
    }

    /**
     * Reads the file that write() made. A missing file throws FileNotFoundException, an
     * unreadable one IOException; either leaves the state FAILED.
     */
    void load(Context context, String filename) throws IOException {
      state = PlaylistStoreState.LOADING;
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = context.openFileInput(filename)) {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
          }
        }
        // The whole file is read before parsing, because JSONObject needs the complete text.
        playlist = fromJson(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())));
      } catch (FileNotFoundException e) {
        state = PlaylistStoreState.FAILED;
        throw e;
      } catch (IOException | JSONException | IllegalArgumentException e) {
        state = PlaylistStoreState.FAILED;
        throw new IOException("Unreadable playlist " + filename, e);
      }
      // Reached only when the file was read and parsed.
      timestamp = playlist.timestamp;
      // A cancel while loading stays CANCELLED.
      if (state == PlaylistStoreState.LOADING) {
        state = PlaylistStoreState.DONE;
      }
    }

    /**
     * Any JSONException from toJson is passed on as an IOException, so callers handle one type.
     */
    void write(DataOutputStream output) throws IOException {
      try {
        // Written as UTF-8, which is the charset load reads with.
        output.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", playlist.id);
      json.put("url", playlist.url);
      json.put("title", playlist.title);
      json.put("author", playlist.author);
      json.put("description", playlist.description);
      json.put("metadata", playlist.metadata);
      json.put("timestamp", playlist.timestamp);
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("shuffleMode", playlist.shuffleMode.name());
      // currentIndex() writes -1 when there is no current track.
      json.put("currentIndex", playlist.currentIndex());
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items) {
        JSONObject entry = new JSONObject();
        entry.put("uri", item.uri);
        entry.put("title", item.title);
        entry.put("artist", item.artist);
        entry.put("album", item.album);
        entry.put("year", item.year);
        entry.put("description", item.description);
        entry.put("itemType", item.itemType.name());
        items.put(entry);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist playlist = new Playlist();
      // id, timestamp, repeatMode, shuffleMode, items, each uri and itemType, and currentIndex are
      // required, and a missing one throws JSONException. optString gives "" for any other absent
      // field.
      playlist.id = json.getString("id");
      // The asset folder is not stored; it is always the id again.
      playlist.assetFolder = playlist.id;
      playlist.url = json.optString("url");
      playlist.title = json.optString("title");
      playlist.author = json.optString("author");
      playlist.description = json.optString("description");
      playlist.metadata = json.optString("metadata");
      playlist.timestamp = json.getLong("timestamp");
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject entry = items.getJSONObject(i);
        AudioItem item = new AudioItem();
        item.uri = entry.getString("uri");
        item.title = entry.optString("title");
        item.artist = entry.optString("artist");
        item.album = entry.optString("album");
        item.year = entry.optString("year");
        item.description = entry.optString("description");
        item.itemType = AudioItem.ItemType.valueOf(entry.getString("itemType"));
        playlist.items.add(item);
      }
      // Set after the items are read, since the index is checked against their number; an
      // out-of-range value becomes -1.
      playlist.setCurrentIndex(json.getInt("currentIndex"));
      return playlist;
    }
  }
}
