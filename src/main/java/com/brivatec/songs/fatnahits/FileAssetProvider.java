package com.brivatec.songs.fatnahits;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's assets, read-only, to other apps (the share intents):
 * content://com.brivatec.songs.fatnahits.provider.FileAssetProvider/ASSET_PATH.
 */
public class FileAssetProvider extends ContentProvider {

  @Override
  public boolean onCreate() {
    // There is nothing to set up, because each request opens its asset afresh.
    return true;
  }

  /**
   * The asset's own descriptor (photos are stored uncompressed in the apk). Readers get a stream
   * or the descriptor with its offset; ContentResolver.openFileDescriptor, which wants a whole
   * file, is refused.
   */
  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    try {
      // openFd works only on assets stored uncompressed. A compressed one throws, and the caller
      // sees FileNotFoundException.
      return getContext().getAssets().openFd(assetPath(uri));
    } catch (IOException e) {
      throw new FileNotFoundException(uri + ": " + e.getMessage());
    }
  }

  @Override
  public String getType(Uri uri) {
    String path = uri.getPath();
    // With no dot, lastIndexOf gives -1 and the whole path is taken as the extension.
    String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
  }

  private static String assetPath(Uri uri) {
    // The path without its leading slash.
    return uri.getPath().substring(1);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
