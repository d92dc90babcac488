/*
 * Runs the screen's downloads against a local HttpServer that serves three mebibytes per song. It
 * checks progress notifications, queueing, cancelling, playing from the file, deleting, survival
 * across a restart, recording into another cache file, failures, and the map's own bookkeeping.
 * setUp starts the server and a local-broadcast receiver that records each cache broadcast in
 * heard. open builds the screen and its services through Host, puts a served URL in row 1, and
 * waits until the cache service uses audio_cache.dat. pick sends context-menu choices by row and
 * group, and rowStatus reads a row's status by binding a fresh holder.
 */
package com.brivatec.songs.fatnahits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

  /**
   * Row index 1, the second row, is the one open replaces with the served track.
   */
  private static final int ROW = 1;
  /**
   * 3 << 20 is 3,145,728 bytes. The server declares it as the response length, and the tests
   * expect it as the file size and the notification's progress maximum.
   */
  private static final int SIZE = 3 << 20;
  private static final int OTHER_ROW = 2;
  /**
   * Prefixes of the cache broadcast actions and of the extras that the tests read and send.
   */
  private static final String BROADCAST = "com.brivatec.songs.fatnahits.AudioCache.broadcast.";
  private static final String EXTRA = "com.brivatec.songs.fatnahits.extra.";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The item files are looked for here by name, as cachedFiles and the file checks do.
   */
  private final File directory = new File(AudioCacheMap.EMPTY_MAP.getDirectory());
  /** The cache's broadcasts as the screen hears them. */
  private final List<String> heard = new ArrayList<>();
  private HttpServer server;
  /** When set, the song's last MiB waits for it. */
  private volatile CountDownLatch hold;
  private String url;
  private Host host;
  private ActivityController<Audio537557> controller;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    // Mounted storage is set before any download writes into the cache directory.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registers null under audio_cache.dat before each test, as the screen test's tearDown does.
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
    // Port 0 takes a free port, which url reads back after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Each song's bytes are the first letter of its name.
    HttpHandler song = exchange -> {
      byte[] mebibyte = new byte[1 << 20];
      // Index 1 of the path is the letter after the slash: s for /song.wav and t for /tune.wav.
      // The queue test checks these letters byte by byte.
      Arrays.fill(mebibyte, (byte) exchange.getRequestURI().getPath().charAt(1));
      exchange.getResponseHeaders().add("Content-Type", "audio/wav");
      // The declared length is SIZE, so the total is known before the body arrives; the progress
      // maximum check relies on it.
      exchange.sendResponseHeaders(200, SIZE);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(mebibyte);
        out.write(mebibyte);
        // Two mebibytes are flushed before the wait, so progress above zero shows while the last
        // mebibyte is held back. The latch waits at most 10 seconds.
        out.flush();
        if (hold != null) {
          hold.await(10, TimeUnit.SECONDS);
        }
        out.write(mebibyte);
      } catch (Exception e) {
        // the client went away
      }
    };
    server.createContext("/song.wav", song);
    server.createContext("/tune.wav", song);
    server.createContext("/page.html", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      // A length of -1 means no body. The page answers with headers only, and its HTML content
      // type is what the failure test looks for in the error.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
    IntentFilter filter = new IntentFilter(BROADCAST + "ERROR");
    filter.addAction(BROADCAST + "STATUS_CHANGE");
    filter.addAction(BROADCAST + "SAVED");
    // Adding the default category lets broadcasts that carry it match too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // A status extra is recorded as it is. Otherwise a SAVED action becomes saved, and
        // anything else becomes error plus the FILE extra, which is where the failure test finds
        // the error text.
        heard.add(status != null ? status : intent.getAction().endsWith("SAVED") ? "saved"
                  : "error " + intent.getStringExtra(EXTRA + "FILE"));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** Starts the screen with its services, the track as its second row. */
  private void open(String track) {
    host = new Host();
    controller = Robolectric.buildActivity(Audio537557.class).setup();
    // Waits for the screen's three built rows, so that row 1 exists to replace.
    host.pumpUntil(() -> adapter() != null && adapter().getItemCount() == 3);
    setRow(ROW, track);
    cache = host.service(AudioCacheService.class);
    // Tests begin only once the cache service reports audio_cache.dat as its current file.
    host.pumpUntil(() -> "audio_cache.dat".equals(cache.currentFilename));
  }

  private void setRow(int row, String track) {
    AudioItem.Builder builder = new AudioItem.Builder();
    builder.file = track;
    builder.title = "Served";
    // The adapter's playlist is changed in place. Menu picks and rowStatus read it by index.
    adapter().playlist.items.set(row, builder.build());
  }

  private TrackListAdapter adapter() {
    return (TrackListAdapter) controller.get().playlistView.getAdapter();
  }

  private void pick(int group) {
    pick(ROW, group);
  }

  private void pick(int row, int group) {
    // The item id carries the row and the group id the action. pick(OTHER_ROW, 12) downloading the
    // second track shows the row is taken from the id.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    controller.get().onContextItemSelected(item);
    host.pump();
  }

  private String rowStatus() {
    return rowStatus(ROW);
  }

  private String rowStatus(int row) {
    TrackListAdapter.TrackHolder holder =
        adapter().onCreateViewHolder(controller.get().playlistView, 0);
    adapter().onBindViewHolder(holder, row);
    return holder.status.getText().toString();
  }

  private Notification notification() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification);
  }

  private String[] cachedFiles() {
    // Before the first download the directory may not exist, and it then counts as empty.
    return directory.exists() ? directory.list() : new String[0];
  }

  private void download() {
    pick(12);
    // Done means the URL is cached and the download notification is gone.
    host.pumpUntil(() -> cache.isItemCached(url) && notification() == null);
  }

  /** Asks the downloader as the cache service does, for a download of the cache file given. */
  private void startDownloader(String toPath, String cacheFile) {
    // These are the extras the cache service sends. A null TO_PATH is how the failure test asks
    // without a destination.
    app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
        .putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFile));
  }

  private AudioService playable() {
    // The downloaded file gets a 3000 ms duration so the player can prepare it. Playing from it is
    // not streaming.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(directory, "song.wav").getPath()),
                                   new ShadowMediaPlayer.MediaInfo(3000, 0));
    return host.service(AudioService.class);
  }

  @Test
  public void downloadShowsProgressThenPlaysFromTheFile() {
    open(url);
    // Holding back the last mebibyte keeps the download running while its progress is read.
    hold = new CountDownLatch(1);
    pick(12);
    host.pumpUntil(() -> notification() != null &&
                         notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
    assertEquals(SIZE, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    hold.countDown();
    host.pumpUntil(() -> cache.isItemCached(url) && notification() == null);
    File file = new File(directory, "song.wav");
    assertEquals(file.getPath(), cache.getItemPath(url));
    assertEquals(SIZE, file.length());
    assertEquals("Downloaded", rowStatus());
    // Asked again, the cached file answers and the notification goes again.
    cache.downloadItem(url);
    host.pump();
    assertNull(notification());

    AudioService player = playable();
    pick(14);
    host.pumpUntil(player::isPlaying);
    assertFalse(player.isStreaming());
  }

  @Test
  public void downloadAndPlayStartsOnceCached() {
    open(url);
    AudioService player = playable();
    // Group 11 downloads first and plays once the file is cached, so the player is not streaming.
    pick(11);
    host.pumpUntil(player::isPlaying);
    assertTrue(cache.isItemCached(url));
    assertFalse(player.isStreaming());
  }

  @Test
  public void downloadQueuedBehindAnotherLandsWhenTheFirstIsDone() throws Exception {
    String tune = url.replace("song", "tune");
    open(url);
    setRow(OTHER_ROW, tune);
    hold = new CountDownLatch(1);
    pick(12);
    // The second pick comes while the first download is held, so it queues behind it.
    host.pumpUntil(() -> cache.getItem(url).state == CacheItem.State.DOWNLOADING);
    pick(OTHER_ROW, 12);
    hold.countDown();
    host.pumpUntil(() -> cache.getItem(tune).state != CacheItem.State.QUEUED &&
                         cache.getItem(tune).state != CacheItem.State.DOWNLOADING &&
                         notification() == null);
    // Each file holds SIZE bytes of its own letter, so neither download wrote into the other's
    // file.
    for (String name : new String[] { "song.wav", "tune.wav" }) {
      byte[] served = new byte[SIZE];
      Arrays.fill(served, (byte) name.charAt(0));
      assertArrayEquals(name, served, Files.readAllBytes(new File(directory, name).toPath()));
    }
    assertEquals("Downloaded", rowStatus());
    assertEquals("Downloaded", rowStatus(OTHER_ROW));
  }

  @Test
  public void cancelStopsTheRunningDownloadLeavingNoFileAndTheQueueGoesOn() {
    String tune = url.replace("song", "tune");
    open(url);
    setRow(OTHER_ROW, tune);
    hold = new CountDownLatch(1);
    pick(12);
    // While running, the download writes song.wav.part, which is then the only file in the
    // directory.
    host.pumpUntil(() -> cache.getItem(url).state == CacheItem.State.DOWNLOADING &&
                         List.of(cachedFiles()).equals(List.of("song.wav.part")));
    pick(OTHER_ROW, 12);
    // Cancel comes after the second download is queued, so the queue has to go on past the cancel.
    pick(13);
    // CANCELLED is heard before the held server is released, so the stop happens mid-transfer.
    host.pumpUntil(() -> heard.contains("CANCELLED"));
    hold.countDown();
    // Finished, the download would turn its temp file into song.wav; stopped, it removes it. The
    // download queued behind it still lands.
    host.pumpUntil(() -> cache.isItemCached(tune) && notification() == null);
    assertEquals(List.of("tune.wav"), List.of(cachedFiles()));
    assertFalse(cache.isItemCached(url));
    assertEquals("Download cancelled", rowStatus());
    assertEquals("Downloaded", rowStatus(OTHER_ROW));
  }

  @Test
  public void rowPlaysPausesStopsRewindsAndDeletesTheDownload() {
    open(url);
    download();
    AudioService player = playable();
    pick(14);
    host.pumpUntil(player::isPlaying);
    // The status joins the playback state and the cache state.
    assertEquals("Playing, Downloaded", rowStatus());
    pick(16);
    host.pumpUntil(player::isPaused);
    assertEquals("Paused, Downloaded", rowStatus());
    pick(17);
    host.pumpUntil(() -> player.getPlaybackState() == AudioService.PlaybackState.Stopped);

    // Group 18 sets the stored progress back from 5000 to 0.
    cache.setItemProgress(url, 5000);
    pick(18);
    assertEquals(0, cache.getItem(url).progress);

    pick(19);
    // Deleting removes the file and the cached mark, and the item returns to READY rather than
    // being forgotten.
    host.pumpUntil(() -> cachedFiles().length == 0 && !cache.isItemCached(url));
    assertEquals(CacheItem.State.READY, cache.getItem(url).state);
    assertFalse(rowStatus().contains("Downloaded"));

    // Deleted as the service is destroyed, the cache still forgets the file.
    download();
    // deleteItem runs just before onDestroy, yet the map registered for the file still loses the
    // cached mark.
    cache.deleteItem(url);
    cache.onDestroy();
    host.pumpUntil(() -> !AudioCacheService.getCacheMap("audio_cache.dat").isCached(url));
  }

  @Test
  public void cacheSurvivesARestartAndTakesInTheScreensOwnFileOnce() throws Exception {
    String old = "https://example.invalid/old.mp3";
    AudioCacheMap screenFile = new AudioCacheMap(null);
    screenFile.setStatus(old, CacheItem.State.QUEUED);
    // The screen's own cache file, holding one QUEUED item, is written under the name the service
    // takes it in from.
    screenFile.writeFile(app.getFileStreamPath("Audio537557_cache.dat"));
    open(url);
    // Once taken in, the file is deleted and its item joins the service's map, and isNotFound then
    // answers true for its name.
    host.pumpUntil(() -> !app.getFileStreamPath("Audio537557_cache.dat").exists());
    assertEquals(CacheItem.State.QUEUED, cache.getItem(old).state);
    assertTrue(AudioCacheService.isNotFound(app, "Audio537557_cache.dat"));
    download();
    // saved is heard once the map has been written, so the restart below can read the download
    // back.
    host.pumpUntil(() -> heard.contains("saved"));

    controller.pause().stop().destroy();
    cache.onDestroy();
    host.pump();
    // Registering null drops the in-memory map before the reopen, so the state comes from the
    // stored file.
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
    open(url);
    host.pumpUntil(() -> cache.isItemCached(url));
    assertEquals("Downloaded", rowStatus());
    // The QUEUED item from the taken-in file survives the restart as well.
    assertEquals(CacheItem.State.QUEUED, cache.getItem(old).state);
  }

  @Test
  public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
    open(url);
    directory.mkdirs();
    // Asked for other.dat, the download is recorded in that file's map. The service's own map
    // never gets the URL.
    startDownloader(directory.getPath(), "other.dat");
    host.pumpUntil(() -> app.getFileStreamPath("other.dat").exists());
    AudioCacheMap other = AudioCacheMap.readFile(app.getFileStreamPath("other.dat"));
    assertTrue(other.isCached(url));
    assertEquals(CacheItem.State.DOWNLOADED, other.getState(url));
    assertEquals(SIZE, new File(other.getItemPath(url)).length());
    assertFalse(cache.hasItem(url));
  }

  @Test
  public void failedDownloadsEndWithAnErrorAndReleaseTheNotification() throws Exception {
    int closedPort;
    // The port of a socket that is already closed, so nothing is expected to listen there and the
    // connect fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String page = url.replace("song.wav", "page.html");
    String unreachable = "http://127.0.0.1:" + closedPort + "/song.wav";
    open(page);
    for (String track : new String[] { page, unreachable }) {
      setRow(ROW, track);
      heard.clear();
      pick(12);
      host.pumpUntil(() -> cache.getItem(track).state == CacheItem.State.ERROR &&
                           notification() == null);
      // track != page compares references. Both come from the same array, so it is true only for
      // the unreachable URL, and only the HTML page's error must name its content type.
      assertTrue(heard.toString(), heard.stream().anyMatch(
          h -> h.startsWith("error ") && (track != page || h.contains("text/html"))));
    }
    // Neither failure leaves a file behind.
    assertEquals(0, cachedFiles().length);

    // The downloader asked without a destination, as a cancel request does.
    setRow(ROW, url);
    heard.clear();
    // Without TO_PATH, the item goes to ERROR and the invalid-parameters message is heard.
    startDownloader(null, "audio_cache.dat");
    host.pumpUntil(() -> cache.getItem(url).state == CacheItem.State.ERROR);
    assertTrue(heard.contains("error " + app.getString(R.string.error_invalid_parameters)));

    // Failing after the cache moved to another file, a download still releases the notification.
    cache.downloadItem(page);
    // Switching to other.dat while the page download fails still clears the notification.
    cache.switchCache("other.dat", false);
    host.pumpUntil(() -> notification() == null);
  }

  @Test
  public void mapTellsOnlyRealStateChangesAndKeepsFilesApart() {
    AudioCacheMap map = new AudioCacheMap(null);
    List<String> told = new ArrayList<>();
    map.listener = (item, state) -> told.add(item + " " + state);
    // Setting NONE on a new item is not told, nor is a second QUEUED; only the real change reaches
    // the listener.
    map.setStatus("a", CacheItem.State.NONE);
    map.setStatus("a", CacheItem.State.QUEUED);
    map.setStatus("a", CacheItem.State.QUEUED);
    assertEquals(List.of("a QUEUED"), told);

    map.setPath("a", map.createItemPath("http://one.invalid/x/song.mp3"));
    // The same file name from two hosts gets distinct paths, so one download cannot overwrite the
    // other.
    String second = map.createItemPath("http://two.invalid/y/song.mp3");
    assertNotEquals(map.getItemPath("a"), second);
    // getItemPath of a name with no recorded path gives that name inside the cache directory.
    assertEquals(new File(directory, "song.mp3").getPath(), map.getItemPath("song.mp3"));
    map.setFlag("a", true);

    // A state set on the placeholder while the file loaded wins, but keeps the loaded file.
    AudioCacheMap placeholder = new AudioCacheMap(null);
    placeholder.setStatus("a", CacheItem.State.PLAYING);
    placeholder.setStatus("c", CacheItem.State.QUEUED);
    // mergeFrom keeps a's cached flag from the loaded map but takes PLAYING from the placeholder,
    // and it adds c.
    map.mergeFrom(placeholder);
    assertEquals(CacheItem.State.PLAYING, map.getState("a"));
    assertTrue(map.isCached("a"));
    assertEquals(CacheItem.State.QUEUED, map.getState("c"));
  }
}
