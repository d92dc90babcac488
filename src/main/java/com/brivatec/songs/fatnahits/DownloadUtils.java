package com.brivatec.songs.fatnahits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP.
 */
final class DownloadUtils {

  /** Hears of the download's size and progress, and may stop it. */
  interface DownloadListener {

    /** Bytes between progress reports. */
    int getChunkSize();

    /** Returns true to stop the download. */
    boolean onProgress(long progress);

    /** The response's length, 0 when unknown. */
    void setTotalBytes(long total);
  }

  /**
   * GETs fromUri into file. A response whose Content-Type is unacceptable, or that is not a
   * success, is refused. Progress is reported every chunk and at the end. The data goes to a temp
   * file first and is moved into place only when complete, so a failed or stopped download leaves
   * no file behind.
   */
  static void download(String fromUri, File file, String acceptHeader,
                       Collection<String> unacceptableMimeTypes, DownloadListener listener)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    File tempFile = null;
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int code = connection.getResponseCode();
      // Any status outside 200 to 299 is refused before the body is read.
      if (code < 200 || code >= 300) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String contentType = connection.getContentType();
      if (contentType != null && unacceptableMimeTypes != null) {
        // Parameters are cut and the type is lowercased, so "Text/HTML; charset=UTF-8" is checked
        // as "text/html". The collection must hold lowercase types.
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        if (unacceptableMimeTypes.contains(mimeType)) {
          throw new IOException("Unacceptable content type: " + mimeType);
        }
      }
      // getContentLength gives -1 when the length is unknown, which is passed on as 0.
      listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

      // The temp file sits beside the target (song.mp3 becomes song.mp3.part), so the rename stays
      // within one directory.
      tempFile = new File(file.getPath() + ".part");
      long progress = 0;
      long reported = 0;
      boolean stopped = false;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(tempFile)) {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          progress += count;
          // Reports come at the first read that reaches a chunk past the last report. With a
          // 65536-byte chunk and 8192-byte reads, that is every eighth read.
          if (progress - reported >= listener.getChunkSize()) {
            reported = progress;
            if (listener.onProgress(progress)) {
              stopped = true;
              break;
            }
          }
        }
      }
      // When not stopped, the final total is always reported once the stream ends, even if it was
      // just reported. The listener may still stop the download here.
      if (!stopped && listener.onProgress(progress)) {
        stopped = true;
      }
      if (!stopped) {
        if (!tempFile.renameTo(file)) {
          throw new IOException("Unable to move the download to " + file);
        }
        // Cleared so that the finally block does not delete the finished file.
        tempFile = null;
      }
    } finally {
      if (tempFile != null) {
        tempFile.delete();
      }
      connection.disconnect();
    }
  }
}
