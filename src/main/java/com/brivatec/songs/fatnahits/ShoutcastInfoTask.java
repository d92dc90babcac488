package com.brivatec.songs.fatnahits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's "7.html" page, which holds one line:
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE (the title
 * may itself hold commas). Results and failures reach the listener on the main thread; after a
 * failure the listener still gets the empty info, so the screen can show what it has.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastTrackInfo> {

  interface Listener {

    void onTrackInfo(ShoutcastTrackInfo info);

    /**
     * The lookup of the stream failed; uri is the stream uri that was asked.
     */
    void onFailure(String uri, int reason);
  }

  /** The page is not a status line. */
  static final int REASON_BAD_HTML = -1;
  /** The server could not be reached or read. */
  static final int REASON_CONNECTION = -2;
  /** The status line's numbers could not be read. */
  static final int REASON_BAD_NUMBERS = -3;

  // The server sends its page only to browsers; other clients get the stream itself.
  private static final String USER_AGENT = "Mozilla/5.0";
  /**
   * Applies separately to connecting and to each read.
   */
  private static final int TIMEOUT_MS = 10000;

  private final Listener listener;
  private String failedUri;
  private int failure;

  ShoutcastInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastTrackInfo doInBackground(String... params) {
    String uri = params[0];
    String html;
    try {
      html = read(new URL(new URL(uri), "/7.html"));
    } catch (IOException e) {
      return fail(uri, REASON_CONNECTION);
    }

    // The tags are found case-insensitively, so "<BODY>" matches too.
    String lower = html.toLowerCase(Locale.ROOT);
    int start = lower.indexOf("<body>");
    int end = lower.indexOf("</body>");
    // end < start also rejects a closing tag that comes before the opening one.
    if (start < 0 || end < start) {
      return fail(uri, REASON_BAD_HTML);
    }

    // The limit of 7 keeps any commas in the title inside fields[6]. For example,
    // "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
    String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
    // A body with fewer than six commas is not a status line.
    if (fields.length < 7) {
      return fail(uri, REASON_BAD_HTML);
    }

    try {
      return new ShoutcastTrackInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                                    number(fields[3]), number(fields[4]), number(fields[5]),
                                    fields[6].trim());
    } catch (NumberFormatException e) {
      return fail(uri, REASON_BAD_NUMBERS);
    }
  }

  @Override
  protected void onPostExecute(ShoutcastTrackInfo info) {
    // failure stays 0 unless fail ran, since every reason code is negative. The failure is
    // reported before the empty info.
    if (failure != 0) {
      listener.onFailure(failedUri, failure);
    }
    listener.onTrackInfo(info);
  }

  private ShoutcastTrackInfo fail(String uri, int reason) {
    failedUri = uri;
    failure = reason;
    return ShoutcastTrackInfo.empty();
  }

  private static int number(String field) {
    // Trimming lets a field such as " 128 " parse. Anything left that is not an int throws
    // NumberFormatException.
    return Integer.parseInt(field.trim());
  }

  private static String read(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestProperty("User-Agent", USER_AGENT);
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
        // The whole page is held in memory and decoded as UTF-8.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
      }
    } finally {
      // Runs even when connecting or reading failed.
      connection.disconnect();
    }
  }
}
