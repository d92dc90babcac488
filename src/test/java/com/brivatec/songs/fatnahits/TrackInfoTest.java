/*
 * Drives the audio screen under Robolectric to check its track info dialog. setUp builds the
 * screen and waits until its playlist holds three items. Most tests then open the dialog through
 * the row's context menu (pick) and wait until the screen reports the dialog showing with no
 * lookup held (showInfo). Tags for the asset and http items come from
 * ShadowMediaMetadataRetriever, keyed by data source. The live item is pointed at a loopback
 * HttpServer that returns the shared page field and counts its hits in requests. Every read goes
 * through the latest shown dialog (text), so each check refers to whichever dialog was opened
 * last.
 */
package com.brivatec.songs.fatnahits;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track info dialog of the audio screen: tags of asset and http tracks, the status line of a
 * live stream, and the dialog's failure, cancel and restore paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  /**
   * Positions in the three-item playlist loaded in setUp, used both as list rows for pick and as
   * playlist indexes.
   */
  private static final int ASSET = 0;
  private static final int HTTP = 1;
  private static final int LIVE = 2;

  private Host host;
  /**
   * recreate() replaces the activity, so tests call controller.get() again afterwards to reach the
   * new one.
   */
  private ActivityController<Audio537557> controller;
  private HttpServer server;
  /**
   * Volatile because the server's handler thread reads it while the test thread replaces it in
   * serve.
   */
  private volatile String page;
  /**
   * Counts hits across every serve call of a test, since one server is reused; badPages... relies
   * on the running total going 1, then 2.
   */
  private final AtomicInteger requests = new AtomicInteger();
  /**
   * Holds the handler back while waitToAnswer is set; it is counted once, so after the first
   * countDown no request waits again.
   */
  private final CountDownLatch answer = new CountDownLatch(1);
  private volatile boolean waitToAnswer;

  @Before
  public void setUp() {
    host = new Host();
    controller = Robolectric.buildActivity(Audio537557.class).setup();
    // playlist() is null until the list has an adapter, so the null check must come before the
    // size check.
    host.pumpUntil(() -> playlist() != null && playlist().size() == 3);
  }

  @After
  public void tearDown() {
    // Releases a handler still blocked in await before the server stops, so its thread is not left
    // waiting after the test.
    answer.countDown();
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void eachAskShowsItsOwnTracksTags() {
    // Every descriptor the retriever gets maps to the key "asset", so the tags registered below
    // for that key are returned for the asset track whatever descriptor it opens.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    tags(DataSource.toDataSource("asset"), "Fatna", "First Album", "2019");
    // Keyed by the http item's own uri, so a lookup that reused the asset's source would show the
    // asset's artist and fail the second block of checks.
    tags(DataSource.toDataSource(playlist().itemAt(HTTP).uri), "Band", "Live Set", "2021");

    showInfo(ASSET);

    assertEquals("Song One", text(R.id.title_text));
    assertEquals("Fatna", text(R.id.artist_text));
    assertEquals("First Album", text(R.id.album_text));
    assertEquals("2019", text(R.id.year_text));
    assertEquals("A short tone that ships with the app.", text(R.id.description_text));

    // Closed and asked again on another track: the dialog shows that track's tags, read from the
    // stream, and the progress dialog of the second ask is gone.
    closeInfo();
    showInfo(HTTP);

    assertEquals("Song Two", text(R.id.title_text));
    assertEquals("Band", text(R.id.artist_text));
    assertEquals("Live Set", text(R.id.album_text));
    assertEquals("2021", text(R.id.year_text));
    assertEquals("A song that can be downloaded.", text(R.id.description_text));
    // ShadowDialog keeps every dialog ever shown, so the check is that no progress dialog is still
    // showing, not that none exists.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }
  }

  @Test
  public void liveStreamShowsTheServerStatusLine() throws Exception {
    // Traced through the checks below, the fields give 12 listeners, 30 peak, 100 max, 9 unique
    // and 128 kbps, and the rest is the title; the title holds a comma, so all text after the
    // sixth comma must stay one title.
    serve("<html><body>12,1,30,100,9,128,Singer - Song, Part 2</body></html>");

    showInfo(LIVE);

    // The expected text joins lines with the platform separator, so it matches only if the dialog
    // builds its lines the same way.
    String nl = System.lineSeparator();
    assertEquals("Fatna Radio" + nl + nl + "Singer - Song, Part 2", text(R.id.title_text));
    assertEquals("The stream is online." + nl + "Listeners: 12 (9 unique)" + nl
                 + "Peak listeners: 30" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps",
                 text(R.id.shoutcast_text));
    assertEquals("The live radio stream.", text(R.id.description_text));
  }

  @Test
  public void badPagesAreRememberedButAnUnreachableServerIsAskedAgain() throws Exception {
    // Not a status line: shown without status, and that stream is not asked again.
    serve("<html><body>Server is busy</body></html>");
    showInfo(LIVE);
    assertEquals("Fatna Radio", text(R.id.title_text));
    assertEquals("", text(R.id.shoutcast_text));
    assertEquals("The live radio stream.", text(R.id.description_text));
    closeInfo();
    showInfo(LIVE);
    // Two shows but one request: the result of the bad page was kept for that uri.
    assertEquals(1, requests.get());

    // Bad numbers: also remembered (another stream of the same server).
    serve("<html><body>12,up,30,100,9,128,Song</body></html>");
    // A new uri on the same server makes a new stream, so the first show hits the server (count 2)
    // and the second reuses the kept result.
    playlist().itemAt(LIVE).uri += "2";
    closeInfo();
    showInfo(LIVE);
    closeInfo();
    showInfo(LIVE);
    assertEquals(2, requests.get());

    // A server that cannot be reached is asked again next time.
    server.stop(0);
    playlist().itemAt(LIVE).uri += "3";
    closeInfo();
    showInfo(LIVE);
    closeInfo();
    // Only picks, without waiting: a fresh ShoutcastInfoTask in trackInfoTask shows the failure
    // was not remembered.
    pick(LIVE);
    assertTrue(controller.get().trackInfoTask instanceof ShoutcastInfoTask);
  }

  @Test
  public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
    // Makes the handler block on answer, so the lookup is still open when the progress dialog is
    // cancelled.
    waitToAnswer = true;
    serve("<html><body>1,1,1,1,1,1,Song</body></html>");
    Audio537557 activity = controller.get();
    pick(LIVE);
    TrackInfoTask task = activity.trackInfoTask;
    // Waiting for the hit ensures the request reached the server before the cancel.
    host.pumpUntil(() -> requests.get() == 1);

    ((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
    // The server answers only after the cancel, so the reply reaches a task that is already
    // cancelled.
    answer.countDown();
    host.pump();

    assertTrue(task.isCancelled());
    assertNull(activity.trackInfoTask);
    // Even after the cancelled task has finished, no info dialog may appear.
    host.pumpUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    assertFalse(activity.showingTrackInfo);
  }

  @Test
  public void openDialogAndItsScrollSurviveRecreation() throws Exception {
    StringBuilder title = new StringBuilder();
    // Two hundred "Line i " chunks make the title tall enough to scroll; ScrollView clamps
    // scrollTo to its content, so a short title would fail the check of 100.
    for (int i = 0; i < 200; i++) {
      title.append("Line ").append(i).append(' ');
    }
    serve("<html><body>3,1,5,50,2,64," + title + "</body></html>");
    showInfo(LIVE);
    ScrollView scroll = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    scroll.scrollTo(0, 100);
    assertEquals(100, scroll.getScrollY());

    // recreate destroys the activity and builds a new one from its saved state; pump lets the
    // restore run.
    controller.recreate();
    host.pump();

    // The platform restores the open dialog on the new screen.
    assertEquals(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());

    // endsWith because the title text also carries the stream name ahead of the song; trim drops
    // the trailing space the loop left.
    assertTrue(text(R.id.title_text).endsWith(title.toString().trim()));
    assertTrue(text(R.id.shoutcast_text).startsWith("The stream is online."));
    assertEquals("The live radio stream.", text(R.id.description_text));
    scroll = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    // The scroll view is looked up again on the latest dialog, and its offset of 100 must have
    // been restored.
    assertEquals(100, scroll.getScrollY());
  }

  @Test
  public void anAssetLookupOpenWhileTheScreenIsRecreatedEndsWithItsTags() {
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    tags(DataSource.toDataSource("asset"), "Fatna", "First Album", "2019");
    // Picks without waiting, so the asset lookup is still open when the screen is recreated.
    pick(ASSET);
    controller.recreate();
    // Taken after recreate, so the wait below is on the new activity, the one expected to end with
    // the dialog.
    Audio537557 activity = controller.get();
    host.pumpUntil(() -> activity.showingTrackInfo && activity.trackInfoTask == null);

    assertEquals("Song One", text(R.id.title_text));
    assertEquals("Fatna", text(R.id.artist_text));
  }

  @Test
  public void progressDialogWithoutALookupShowsTheFailureToast() {
    // As when the progress dialog is restored after its lookup has ended.
    controller.get().showDialog(3);
    host.pump();

    // Compared exactly; showingTrackInfo stays false because no info dialog follows the failure.
    assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    assertFalse(controller.get().showingTrackInfo);
  }

  /** The screen's playlist, as its list shows it. */
  private Playlist playlist() {
    RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
    TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
    // Null while the list has no adapter yet; setUp polls on this.
    return adapter != null ? adapter.playlist : null;
  }

  /**
   * Registers artist, album and year for one data source; a shadow retriever given a matching
   * source returns them.
   */
  private static void tags(DataSource source, String artist, String album, String year) {
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
  }

  /** Serves page as the status page of a server on loopback, and points the live item at it. */
  private void serve(String body) throws Exception {
    page = body;
    // One server per test, started on the first call; later calls only swap page, so requests
    // keeps its count.
    if (server == null) {
      // Port 0 lets the system choose a free port, read back below through getAddress.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/7.html", exchange -> {
        requests.incrementAndGet();
        try {
          if (waitToAnswer) {
            answer.await();
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        // page is read when the reply is built, so a serve call made while a request was blocked
        // changes what that request gets.
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        // The exact length is sent, so the reply is not chunked.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(bytes);
        }
      });
      server.start();
    }
    // Each call resets the live item's uri, dropping any suffix a test appended before.
    playlist().itemAt(LIVE).uri =
        "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
  }

  /** Picks the row's "track info" context item. */
  private void pick(int position) {
    Audio537557 activity = controller.get();
    // A fresh menu is filled as the screen fills a row's context menu, then the item with group id
    // 6 is selected directly.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    activity.onItemContextMenu(menu, position);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == 6) {
        activity.onContextItemSelected(item);
        return;
      }
    }
    // Reached only when no item of group 6 was added for that row.
    throw new AssertionError("no track info item");
  }

  private void showInfo(int position) {
    Audio537557 activity = controller.get();
    pick(position);
    // Waits for both conditions, so the lookup has ended and the dialog is up before the test
    // reads it.
    host.pumpUntil(() -> activity.showingTrackInfo && activity.trackInfoTask == null);
  }

  /**
   * Clicks the positive button of the latest dialog, which must be an AlertDialog; a progress
   * dialog on top would fail the cast.
   */
  private void closeInfo() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
  }

  private static String text(int id) {
    TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    // A hidden view reads as "", so tests can check an empty status when the server gave no usable
    // line.
    return view.getVisibility() == android.view.View.VISIBLE ? view.getText().toString() : "";
  }
}
