/*
 * Drives the Audio537557 screen and the AudioService it shares through Host, covering rows,
 * controls, shuffle and repeat, playlist saving, sharing, row context menus and plays requested
 * before the service holds the playlist. setUp gives ShadowMediaPlayer durations for an asset
 * song, a URL song and a live stream, so playback ends and advances in fake time. start and open
 * wait until the list has rows. The helpers find rows by title, read a row's status and pick
 * context-menu items by group id, pumping Host after each action so the service's reaction lands
 * before the assertions.
 */
package com.brivatec.songs.fatnahits;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

  private static final String SONG_2 = "https://example.com/fatnahits/song_2.mp3";
  private static final String FILE = "Audio537557_playlist.json";
  private static final String ID = "Audio537557/playlist_978677_833090_537557";
  private final Application app = RuntimeEnvironment.getApplication();
  private Host host;
  private AudioService service;

  @Before
  public void setUp() throws Exception {
    // An asset plays from an offset in the package file: its source is named by that offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // The asset's descriptor becomes the same asset@offset name the transform gives, so the 3000
    // ms entry matches the descriptor the player is handed for song_1.wav.
    try (AssetFileDescriptor song1 = app.getAssets().openFd(ID + "/song_1.wav")) {
      // MediaInfo takes duration, then preparation delay. 3000 ms prints as 0:03 and sets the seek
      // bar maximum, as the tapping test checks, and a zero delay prepares at once.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song1.getFileDescriptor(),
          song1.getStartOffset(), song1.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG_2),
                                   new ShadowMediaPlayer.MediaInfo(4000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.com:8000/live"),
                                   new ShadowMediaPlayer.MediaInfo(1000, 0));
    host = new Host();
    service = host.service(AudioService.class);
  }

  @After
  public void tearDown() {
    // Registers null under audio_cache.dat, undoing the map that
    // rowMenusOfferWhatAppliesToTheTrack takes from getCacheMap and fills with states.
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
  }

  private ActivityController<Audio537557> start(Intent intent) {
    ActivityController<Audio537557> screen =
        Robolectric.buildActivity(Audio537557.class, intent).setup();
    // The playlist reaches the list only after pumping, so returning straight from setup would
    // find no rows.
    host.pumpUntil(() -> rows(screen.get()).size() > 0);
    return screen;
  }

  private Audio537557 open() {
    return start(null).get();
  }

  private void writeSaved(long age) throws Exception {
    // The saved playlist is stamped age milliseconds in the past and holds one asset track titled
    // Kept. A screen that uses it therefore shows a single row.
    Files.write(new File(app.getFilesDir(), FILE).toPath(), ("{\"id\":\"" + ID +
        "\",\"timestamp\":" + (System.currentTimeMillis() - age) + ",\"repeatMode\":\"OFF\"," +
        "\"shuffleMode\":\"SEQUENTIAL\",\"currentIndex\":0,\"items\":[{\"uri\":\"song_1.wav\"," +
        "\"title\":\"Kept\",\"itemType\":\"TRACK\"}]}").getBytes());
  }

  /** A playlist of asset tracks named, titled and described by the titles. */
  private static Playlist playlist(String id, String... titles) {
    // Every title gets the TRACK type, one entry per title.
    String[] types = Collections.nCopies(titles.length, "TRACK").toArray(new String[0]);
    return new Playlist.PlaylistExpander(id, "").setTracks(titles, titles, titles, types).expand();
  }

  /** The rows shown, by title. */
  private static Map<String, View> rows(Audio537557 screen) {
    Map<String, View> rows = new LinkedHashMap<>();
    // Walks breadth-first by appending children to the very list being iterated, which the index
    // loop allows. Each title view maps to its parent, the row, and LinkedHashMap keeps on-screen
    // order.
    List<View> views = new ArrayList<>(asList(screen.findViewById(R.id.recycler)));
    for (int i = 0; i < views.size(); i++) {
      View view = views.get(i);
      if (view.getId() == R.id.track_row_title) {
        // A repeated title overwrites the earlier row's view but keeps the key's first position.
        rows.put(((TextView) view).getText().toString(), (View) view.getParent());
      } else if (view instanceof ViewGroup) {
        for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
          views.add(((ViewGroup) view).getChildAt(n));
        }
      }
    }
    return rows;
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static String status(Audio537557 screen, String title) {
    return text(rows(screen).get(title), R.id.track_row_status);
  }

  /** The row's context menu, as a long press builds it. */
  private static List<MenuItemImpl> menu(Audio537557 screen, String title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    rows(screen).get(title).createContextMenu(menu);
    // Only visible items count, so an action the screen hides for a track is absent from groups
    // and cannot be picked.
    return menu.getVisibleItems();
  }

  private static List<Integer> groups(Audio537557 screen, String title) {
    // Group ids below 11 are dropped; the assertions compare only ids from 11 up, in menu order.
    return menu(screen, title).stream().map(MenuItemImpl::getGroupId).filter(group -> group >= 11)
        .collect(Collectors.toList());
  }

  private void pick(Audio537557 screen, String title, int group) {
    screen.onContextItemSelected(menu(screen, title).stream()
        .filter(item -> item.getGroupId() == group).findFirst().get());
    host.pump();
  }

  private void click(View view) {
    view.performClick();
    host.pump();
  }

  private static void idle(long millis) {
    // Advances the main looper's fake clock and runs whatever was posted within that time. This
    // lets a track with a fake duration reach its end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void opensWithOneRowATrackTheControlsAndTheTitle() {
    Audio537557 screen = open();
    // The screen builds three rows, the two songs and the radio, in this order, and nothing plays
    // yet.
    assertEquals(asList("Song One", "Song Two", "Fatna Radio"),
                 new ArrayList<>(rows(screen).keySet()));
    assertEquals("Songs", screen.getActionBar().getTitle());
    assertEquals("No track selected", text(screen.findViewById(R.id.music_controls),
                                           R.id.track_title));
  }

  @Test
  public void tappingARowPlaysItAndTheControlsFollow() {
    Audio537557 screen = open();
    click(rows(screen).get("Song One"));
    View controls = screen.findViewById(R.id.music_controls);
    assertEquals("Song One", text(controls, R.id.track_title));
    // The 3000 ms duration from setUp prints as 0:03.
    assertEquals("0:03", text(controls, R.id.time_total));
    assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals("Playing", status(screen, "Song One"));

    click(screen.findViewById(R.id.pause));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    idle(600);
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
  }

  @Test
  public void buttonsSeekAndStopDriveTheServiceOrElseThePlaylist() {
    // The service holds another playlist: next and prev move this screen's current track.
    service.setPlaylist(playlist("other", "X"));
    Audio537557 screen = open();
    click(screen.findViewById(R.id.next));
    click(screen.findViewById(R.id.next));
    click(screen.findViewById(R.id.prev));
    // The buttons only moved the screen's own marker: Song One's row reads Current track, while
    // the service, holding the other playlist, stays stopped.
    assertEquals("Current track", status(screen, "Song One"));
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

    // Once this playlist plays, next and prev go to the service and change what it plays.
    click(rows(screen).get("Song One"));
    click(screen.findViewById(R.id.next));
    assertEquals("Song Two", service.getTrackTitle());
    click(screen.findViewById(R.id.prev));
    assertEquals("Song One", service.getTrackTitle());
    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // fromUser is true, and the change reaches the service as position 2000.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    host.pump();
    assertEquals(2000, service.getPosition());
    shadowOf(screen).clickMenuItem(R.id.stop);
    host.pump();
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
  }

  @Test
  public void shuffleAndRepeatAreChosenRememberedAndDecideWhatPlaysNext() {
    ActivityController<Audio537557> first = start(null);
    Audio537557 screen = first.get();
    // The first repeat tap chooses repeating the current song, as the toast says. That mode is why
    // Song One is still playing after its 3000 ms end below.
    click(screen.findViewById(R.id.indicator_repeat));
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    click(screen.findViewById(R.id.indicator_shuffle));
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    // Shuffle goes off again through the menu, so the repeat-all check below advances in list
    // order.
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    click(rows(screen).get("Song One"));
    // 3100 ms passes Song One's 3000 ms length, so the track has ended and repeat-one plays it
    // again.
    idle(3100);
    assertEquals("Song One", service.getTrackTitle());

    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    click(rows(screen).get("Fatna Radio"));
    // Fatna Radio is the last row, so with repeat-all its end wraps to the first row, Song One.
    idle(1100);
    assertEquals("Song One", service.getTrackTitle());
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
    click(rows(screen).get("Fatna Radio"));
    idle(1100);
    // With repeat off, the end of the last track stops playback.
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    Playlist before = service.getPlaylist();
    // The screen is destroyed and rebuilt. The service then holds a new Playlist object yet keeps
    // both modes, so the choice outlives the screen.
    first.pause().stop().destroy();
    open();
    assertTrue(before != service.getPlaylist());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
  }

  @Test
  public void thePlaylistIsSavedOnStopAndASavedOneUsedOnlyWhileFresh() throws Exception {
    ActivityController<Audio537557> first = start(null);
    // Waits for the first save, so the deleted file can only come back from the save on stop.
    host.pumpUntil(() -> Audio537557_PlaylistManager.readStatus(app) == PlaylistLoadStatus.SAVED);
    File file = new File(app.getFilesDir(), FILE);
    assertTrue(file.delete());
    first.pause().stop();
    host.pumpUntil(() -> file.exists() &&
                         Audio537557_PlaylistManager.readStatus(app) == PlaylistLoadStatus.SAVED);
    first.destroy();

    // A one-hour-old save is used in place of the built playlist. refresh replaces it with the
    // three built rows.
    writeSaved(3600 * 1000L);
    Audio537557 screen = open();
    assertEquals("[Kept]", rows(screen).keySet().toString());
    shadowOf(screen).clickMenuItem(R.id.refresh);
    host.pumpUntil(() -> rows(screen).size() == 3);

    // A 25-hour-old save and an unparsable file both leave the screen on its three built rows.
    writeSaved(25 * 3600 * 1000L);
    assertEquals(3, rows(open()).size());
    Files.write(file.toPath(), "{".getBytes());
    assertEquals(3, rows(open()).size());
  }

  @Test
  public void shareSendsTheRowsTrackOrWhatIsPlaying() {
    Audio537557 screen = open();
    // Group 4 shares the row's track; for Song Two the text ends with its URL.
    pick(screen, "Song Two", 4);
    assertEquals("Listening to Song Two " + SONG_2,
                 shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    click(rows(screen).get("Song One"));
    // The menu share names the track that is playing. Song One plays from an asset, and its text
    // carries no URL.
    shadowOf(screen).clickMenuItem(R.id.share);
    assertEquals("Listening to Song One",
                 shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void theLaunchingIntentCanPlayATrack() {
    // AutoPlayTrack is a row index: 1 is Song Two, whose file is a URL, hence the streaming check.
    start(new Intent(app, Audio537557.class).putExtra("AutoPlayTrack", 1));
    host.pump();
    assertEquals("Song Two", service.getTrackTitle());
    assertTrue(service.isPlaying());
    assertTrue(service.isStreaming());
  }

  @Test
  public void rowMenusOfferWhatAppliesToTheTrack() throws Exception {
    Audio537557 screen = open();
    // Only Song Two offers groups 11 and 12; Song One and Fatna Radio show only 14.
    assertEquals(asList(14), groups(screen, "Song One"));
    assertEquals(asList(11, 12, 14), groups(screen, "Song Two"));
    assertEquals(asList(14), groups(screen, "Fatna Radio"));

    AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
    // While the track downloads, 13 takes the place of 11 and 12.
    cache.setStatus(SONG_2, CacheItem.State.DOWNLOADING);
    assertEquals(asList(13, 14), groups(screen, "Song Two"));
    // Downloaded, as the cache service records it.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The file is created in the cache directory with storage mounted, and path, flag and state
    // are set as the cache service records them. The menu then offers 19 in place of the download
    // groups.
    File file = new File(cache.getDirectory(), "song_2.mp3");
    assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
    cache.setPath(SONG_2, file.getPath());
    cache.setFlag(SONG_2, true);
    cache.setStatus(SONG_2, CacheItem.State.DOWNLOADED);
    assertEquals(asList(19, 14), groups(screen, "Song Two"));

    // Picking 14 plays Song One, whose menu then offers 16, 17 and 18. After 16 it offers 15
    // instead of 16, and picking 15 plays again.
    pick(screen, "Song One", 14);
    assertEquals(asList(16, 17, 18), groups(screen, "Song One"));
    assertEquals("Downloaded", status(screen, "Song Two"));
    pick(screen, "Song One", 16);
    assertEquals(asList(15, 17, 18), groups(screen, "Song One"));
    pick(screen, "Song One", 15);
    assertTrue(service.isPlaying());
  }

  /** Asks the service to play a track of the screen's playlist, which it has to load first. */
  private void playBeforeLoading(int index) {
    // The load intent travels as an immutable PendingIntent alongside the playlist id and track
    // index, for a service that does not yet hold playlist ID.
    Intent load = Audio537557_PlaylistManager.createLoadIntent(app, FILE);
    app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
        .putExtra("com.brivatec.songs.fatnahits.extra.TRACK_INDEX", index)
        .putExtra("com.brivatec.songs.fatnahits.extra.PLAYLIST_ID", ID)
        .putExtra("com.brivatec.songs.fatnahits.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
  }

  @Test
  public void aPlayForAPlaylistTheServiceLacksLoadsItFirst() throws Exception {
    // A save stamped now is fresh, so the service loads it and plays its only track, Kept.
    writeSaved(0);
    playBeforeLoading(0);
    host.pumpUntil(service::isPlaying);
    assertEquals("Kept", service.getTrackTitle());
  }

  @Test
  public void aPlayForAPlaylistNotSavedYetPlaysOnceTheScreenBuildsIt() {
    // Nothing is saved yet. The requested play happens only after opening the screen builds the
    // playlist, and then index 1, Song Two, plays.
    playBeforeLoading(1);
    host.pump();
    open();
    host.pumpUntil(service::isPlaying);
    assertEquals("Song Two", service.getTrackTitle());
  }

  @Test
  public void aShuffledOrderPlaysEachTrackOnceAndOnlyAnEndedTrackRepeats() {
    Playlist playlist = playlist("p", "A", "B", "C");
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    List<Integer> played = new ArrayList<>();
    // Without repeat, advance returns false after the last shuffled track, so the loop records
    // each index once. Sorting removes the shuffled order before comparing.
    while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
      played.add(playlist.currentIndex());
    }
    played.sort(null);
    assertEquals(asList(0, 1, 2), played);

    // Repeating one track, only a track that ended plays again.
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // A manual advance moves on even with repeat-one, here to the first shuffled index. A
    // completed advance then stays on that index.
    playlist.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals((int) playlist.shuffledItems.get(0), playlist.currentIndex());
    playlist.advance(Playlist.AdvanceReason.COMPLETED);
    assertEquals((int) playlist.shuffledItems.get(0), playlist.currentIndex());
  }
}
