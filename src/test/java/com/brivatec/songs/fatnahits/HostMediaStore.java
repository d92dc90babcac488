package com.brivatec.songs.fatnahits;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The host's media store: Robolectric's own, which refuses the _data column as Android 10 did,
 * wrapped so that an insert may name its file by _data, as Android 11 and later take it. The row's
 * display name and relative path then come from that path; all else is the wrapped store's.
 */
final class HostMediaStore extends ContentProvider {

  private final ContentProvider store;

  HostMediaStore(ContentProvider store) {
    this.store = store;
  }

  @Override
  public boolean onCreate() {
    // Nothing to set up: the wrapped store was already created.
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Without _data the insert passes through unchanged.
    String path = values.getAsString(MediaColumns.DATA);
    if (path == null) {
      return store.insert(uri, values);
    }
    File file = new File(path);
    // Works on a copy, so the caller's values stay as given.
    ContentValues named = new ContentValues(values);
    named.remove(MediaColumns.DATA);
    named.put(MediaColumns.DISPLAY_NAME, file.getName());
    // The folder below the volume that holds the public folders.
    named.put(MediaColumns.RELATIVE_PATH, Environment.getExternalStoragePublicDirectory("")
        .toPath().relativize(file.toPath().getParent()) + "/");
    Uri row = store.insert(uri, named);
    ContentValues data = new ContentValues();
    data.put(MediaColumns.DATA, path);
    // _data is set by an update after the insert, since the wrapped store refuses it on insert;
    // queries by path then find the row.
    store.update(row, data, null, null);
    return row;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                      String sortOrder) {
    return store.query(uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public String getType(Uri uri) {
    return store.getType(uri);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return store.delete(uri, selection, selectionArgs);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return store.update(uri, values, selection, selectionArgs);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return store.openFile(uri, mode);
  }
}
