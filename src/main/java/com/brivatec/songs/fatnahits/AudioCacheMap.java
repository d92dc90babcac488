package com.brivatec.songs.fatnahits;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by the track's URL. Each entry keeps its file's name in the
 * cache directory. Used from the main thread and from background tasks, so every access holds the
 * map's lock; listeners are called outside it.
 */
final class AudioCacheMap {

  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

  /** Told when the map has deleted a file it replaced. */
  interface DeleteListener {

    void onDelete(String item, String path, boolean success);
  }

  /**
   * readFile rejects any other value; changing the layout of writeFile needs a new version.
   */
  private static final int FILE_VERSION = 1;
  /** Loader, saver and updater may touch the same cache file from different threads. */
  private static final Object FILE_LOCK = new Object();

  volatile AudioCacheApi.Listener listener;
  volatile DeleteListener deleteListener;

  /**
   * LinkedHashMap keeps insertion order, so written files and snapshots list entries in the same
   * order.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  synchronized boolean contains(String item) {
    return items.containsKey(item);
  }

  /** A downloaded entry with a file name. */
  synchronized boolean isCached(String item) {
    CacheItem entry = items.get(item);
    // A flag alone, or a file name alone, is not enough to play from the cache.
    return entry != null && entry.flagged && entry.filename.length() > 0;
  }

  /** A copy of the entry, so callers on other threads read a consistent one. */
  synchronized CacheItem getItem(String item) {
    CacheItem entry = items.get(item);
    // A missing key gives a fresh empty entry, never null.
    return entry != null ? copy(entry) : CacheItem.empty();
  }

  synchronized CacheItem.State getState(String item) {
    CacheItem entry = items.get(item);
    return entry != null ? entry.state : CacheItem.State.NONE;
  }

  /**
   * The full path of an entry's file, or "" when it has none. A name that is not a key is taken as
   * a file name in the cache directory.
   */
  String getItemPath(String itemOrFilename) {
    if (itemOrFilename == null || itemOrFilename.length() == 0) {
      return "";
    }
    String filename;
    synchronized (this) {
      CacheItem entry = items.get(itemOrFilename);
      // The lock covers only the lookup; the path is built outside it.
      filename = entry != null ? entry.filename : itemOrFilename;
    }
    return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
  }

  /**
   * A path in the cache directory named from the URL; a number is added when the name is already
   * taken by a file or by another entry.
   */
  String createItemPath(String item) {
    String name = URLUtil.guessFileName(item, null, null);
    int dot = name.lastIndexOf('.');
    // A name starting with its only dot has no base, so ".mp3" becomes ".mp3-1", ".mp3-2".
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    File directory = new File(getDirectory());
    File file = new File(directory, name);
    // For example, with "song.mp3" taken, tries "song-1.mp3", then "song-2.mp3", until one is free
    // on disk and in the map.
    for (int i = 1; file.exists() || isFilenameUsed(file.getName()); i++) {
      file = new File(directory, base + "-" + i + extension);
    }
    return file.getPath();
  }

  private synchronized boolean isFilenameUsed(String filename) {
    for (CacheItem entry : items.values()) {
      if (entry.filename.equals(filename)) {
        return true;
      }
    }
    return false;
  }

  /** Stores the file's name; a file the entry held before under another name is deleted. */
  void setPath(final String item, String path) {
    // Only the name is kept; the directory is always getDirectory().
    String oldFilename;
    String filename = new File(path).getName();
    synchronized (this) {
      CacheItem entry = obtain(item);
      oldFilename = entry.filename;
      entry.filename = filename;
    }
    // Deletion and the listener run after the lock is released, so the listener may call back into
    // the map.
    if (oldFilename.length() > 0 && !oldFilename.equals(filename)) {
      final String oldPath = new File(getDirectory(), oldFilename).getPath();
      if (new File(oldPath).exists()) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override
          public void onResult(boolean success) {
            // Read when the delete finishes, so a listener set or cleared meanwhile is honoured.
            DeleteListener deleteListener = AudioCacheMap.this.deleteListener;
            if (deleteListener != null) {
              deleteListener.onDelete(item, oldPath, success);
            }
          }
        }).execute(oldPath);
      }
    }
  }

  /** The cache directory on external storage (the app's own folder there). */
  String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
                    "Android/data/" + AudioCacheMap.class.getPackage().getName() +
                    "/files/audio_cache").getPath();
  }

  /** The listener hears only of real changes: the screen's sync sets states over and over. */
  void setStatus(String item, CacheItem.State state) {
    synchronized (this) {
      CacheItem entry = items.get(item);
      // Setting NONE on a missing key creates no entry, and repeating the current state notifies
      // no one.
      if (entry == null ? state == CacheItem.State.NONE : entry.state == state) {
        return;
      }
      obtain(item).state = state;
    }
    AudioCacheApi.Listener listener = this.listener;
    if (listener != null) {
      listener.onStatusChanged(item, state);
    }
  }

  synchronized void setFlag(String item, boolean flag) {
    // Clearing the flag of an unknown key creates no entry.
    if (flag || items.containsKey(item)) {
      obtain(item).flagged = flag;
    }
  }

  /** The saved playback position, in milliseconds. */
  synchronized void setProgress(String item, int progress) {
    // A zero position for an unknown key creates no entry.
    if (progress != 0 || items.containsKey(item)) {
      obtain(item).progress = progress;
    }
  }

  /**
   * Copies the other map's entries into this one. They win over entries under the same key, but
   * one without a file (a state set while this map was loading) keeps this entry's file.
   */
  void mergeFrom(AudioCacheMap other) {
    // Snapshot taken first, so the other map's lock is released before this one's is taken; the
    // two are never held together.
    Map<String, CacheItem> entries = other.snapshot();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
        CacheItem theirs = entry.getValue();
        CacheItem mine = items.get(entry.getKey());
        if (mine == null || theirs.filename.length() > 0) {
          // Snapshot copies are stored, so the two maps never share an entry object.
          items.put(entry.getKey(), theirs);
        } else {
          mine.state = theirs.state;
          // Zero is taken as no position and does not overwrite this entry's progress.
          if (theirs.progress != 0) {
            mine.progress = theirs.progress;
          }
        }
      }
    }
  }

  private synchronized Map<String, CacheItem> snapshot() {
    Map<String, CacheItem> copies = new LinkedHashMap<>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      copies.put(entry.getKey(), copy(entry.getValue()));
    }
    return copies;
  }

  /**
   * Callers must hold the map's lock.
   */
  private CacheItem obtain(String item) {
    CacheItem entry = items.get(item);
    if (entry == null) {
      entry = new CacheItem();
      items.put(item, entry);
    }
    return entry;
  }

  private static CacheItem copy(CacheItem entry) {
    CacheItem copy = new CacheItem();
    copy.flagged = entry.flagged;
    copy.state = entry.state;
    copy.filename = entry.filename;
    copy.progress = entry.progress;
    return copy;
  }

  /** Reads a map written by writeFile. */
  static AudioCacheMap readFile(File file) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    synchronized (FILE_LOCK) {
      try (DataInputStream in =
               new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
        // Layout: version, entry count, then per entry key, file name, state name, flag, progress.
        if (in.readInt() != FILE_VERSION) {
          throw new IOException("Unknown cache file version");
        }
        // A zero or negative count reads no entries.
        for (int count = in.readInt(); count > 0; count--) {
          String item = in.readUTF();
          CacheItem entry = new CacheItem();
          entry.filename = in.readUTF();
          // An unknown state name throws IllegalArgumentException, rethrown as IOException so
          // callers treat the file as unreadable.
          entry.state = CacheItem.State.valueOf(in.readUTF());
          entry.flagged = in.readBoolean();
          entry.progress = in.readInt();
          map.items.put(item, entry);
        }
      } catch (IllegalArgumentException e) {
        throw new IOException(e);
      }
    }
    return map;
  }

  void writeFile(File file) throws IOException {
    // Copied first, so the map's lock is not held during file I/O.
    Map<String, CacheItem> entries = snapshot();
    synchronized (FILE_LOCK) {
      try (DataOutputStream out =
               new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
          CacheItem value = entry.getValue();
          // writeUTF throws UTFDataFormatException, an IOException, for strings over 65535 encoded
          // bytes.
          out.writeUTF(entry.getKey());
          out.writeUTF(value.filename);
          out.writeUTF(value.state.name());
          out.writeBoolean(value.flagged);
          out.writeInt(value.progress);
        }
      }
    }
  }
}
