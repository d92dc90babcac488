/*
 * Robolectric tests for setting a playlist track as ringtone, notification or alarm sound from
 * Audio537557's context menu: the group picks the type (1 ringtone, 2 notification, 3 alarm) and
 * the item id picks the row. setUp mounts storage, grants storage and write-settings access,
 * creates a Host that delivers started services, and collects SetRingtoneService's local
 * broadcasts in outcomes. Tests pick an item, answer dialogs or permission results, let
 * awaitOutcome pump until a new broadcast arrives, and then check RingtoneManager defaults, media
 * store rows, toasts and that no service was started.
 */
package com.brivatec.songs.fatnahits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  /**
   * Row of a track backed by an asset file.
   */
  private static final int ASSET_ROW = 0;
  /**
   * Row of a remote track that can be set only from its cached download.
   */
  private static final int HTTP_ROW = 1;
  /**
   * Row of a live stream, which the screen refuses.
   */
  private static final int LIVE_ROW = 2;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every ACTION_RINGTONE_SET or ACTION_ERROR broadcast in arrival order; tests index it by how
   * many outcomes came before.
   */
  private final List<Intent> outcomes = new ArrayList<>();
  /**
   * Kept because pumpUntil is what starts services and runs their work.
   */
  private Host host;
  private Audio537557 activity;

  @Before
  public void setUp() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(STORAGE);
    // The app-op mode decides whether the app may write system settings.
    setCanWrite(true);
    host = new Host();
    activity = Robolectric.buildActivity(Audio537557.class).setup().get();
    // The playlist loads asynchronously, so the screen is usable only once its adapter holds all
    // three rows.
    host.pumpUntil(() -> activity.playlistView.getAdapter() != null &&
                         activity.playlistView.getAdapter().getItemCount() == 3);
    IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
    filter.addAction(SetRingtoneService.ACTION_ERROR);
    // An IntentFilter matches only if it holds every category of the intent, so the default
    // category lets broadcasts carrying it through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        outcomes.add(intent);
      }
    }, filter);
  }

  @Test
  public void setsAssetTrackAsDefaultOfEachType() throws Exception {
    String[] folders = { "Ringtones", "Notifications", "Alarms" };
    String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
    int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                    RingtoneManager.TYPE_ALARM };
    byte[] asset = readAll(app.getAssets().open(
        "Audio537557/playlist_978677_833090_537557/song_1.wav"));
    for (int i = 0; i < 3; i++) {
      // Groups 1 to 3 map to the types in the arrays' order, so index i uses group i + 1.
      pick(i + 1, ASSET_ROW);
      awaitOutcome();
      // Each round waits for one more outcome, so outcome i belongs to round i.
      assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, outcomes.get(i).getAction());
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
      assertArrayEquals(asset, readAll(app.getContentResolver().openInputStream(uri)));
      try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
        row.moveToFirst();
        // Each type's copy lands in its own folder with the track's title.
        assertEquals(folders[i], row.getString(row.getColumnIndex("relative_path")));
        assertEquals("Song One", row.getString(row.getColumnIndex("title")));
        for (int j = 0; j < 3; j++) {
          // Exactly one type flag is set, the one for this round.
          assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndex(flags[j])));
        }
      }
    }
  }

  @Test
  public void writeSettingsConfirmOpensSettingsAndResumesOnReturn() {
    // Without write-settings access, picking notification must first show a dialog.
    setCanWrite(false);
    pick(2, ASSET_ROW);
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
    // Nothing has been started while the user is in settings.
    assertNull(shadowOf(app).peekNextStartedService());

    setCanWrite(true);
    // Returning from settings with access now granted resumes the pending set.
    shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
    awaitOutcome();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void storagePermissionIsAskedFirstThenSoundIsSet() {
    shadowOf(app).denyPermissions(STORAGE);
    // With a rationale due, a dialog comes before any permission request.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    pick(3, ASSET_ROW);
    assertNull(shadowOf(activity).getLastRequestedPermission());
    clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(STORAGE, request.requestedPermissions[0]);
    assertNull(shadowOf(app).peekNextStartedService());

    shadowOf(app).grantPermissions(STORAGE);
    // The granted result resumes the pending alarm set.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                        new int[] { PackageManager.PERMISSION_GRANTED });
    awaitOutcome();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void refusalsAndCancelsLeaveNothingPending() {
    // Write-settings dialog cancelled: a later grant resumes nothing.
    setCanWrite(false);
    pick(1, ASSET_ROW);
    // Cancelling must clear the pending pick, so the later grant finds nothing to resume.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    setCanWrite(true);
    assertNothingResumed();

    // Rationale dialog declined: no request.
    shadowOf(app).denyPermissions(STORAGE);
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    pick(3, ASSET_ROW);
    // Declining the rationale must neither request the permission nor keep the pick.
    clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(activity).getLastRequestedPermission());
    assertNothingResumed();

    // Storage permission refused.
    shadowOf(app).denyPermissions(STORAGE);
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
    pick(2, ASSET_ROW);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                        new int[] { PackageManager.PERMISSION_DENIED });
    assertNull(shadowOf(app).peekNextStartedService());
    assertNothingResumed();
  }

  @Test
  public void screenRefusesWithItsMessageAndSetsNothing() {
    // Unmounted storage is refused at once with a toast naming the sound type.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    pick(2, ASSET_ROW);
    assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                                    activity.getString(R.string.notification_sound)),
                 ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A live stream cannot be set; the toast names the alarm type.
    pick(3, LIVE_ROW);
    assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                                    activity.getString(R.string.alarm_sound)),
                 ShadowToast.getTextOfLatestToast());

    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // PHONE_TYPE_NONE makes the device phoneless, so a ringtone is refused.
    shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    pick(1, ASSET_ROW);
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                 ShadowToast.getTextOfLatestToast());

    // None of the three refusals starts a service.
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void httpTrackIsSetFromItsCachedDownloadOnly() throws Exception {
    // Without any cached download the service reports ACTION_ERROR with the not-downloaded
    // message.
    pick(2, HTTP_ROW);
    awaitOutcome();
    assertEquals(SetRingtoneService.ACTION_ERROR, outcomes.get(0).getAction());
    assertEquals(app.getString(R.string.sound_not_downloaded),
                 outcomes.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

    // Flagged as downloaded but its file is gone.
    String url = "https://example.com/fatnahits/song_2.mp3";
    // The cache map is marked as holding a download at the path the cache itself would choose, but
    // no file is written yet.
    AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
    File file = new File(map.createItemPath(url));
    map.setPath(url, file.getPath());
    map.setFlag(url, true);
    pick(2, HTTP_ROW);
    awaitOutcome();
    // A flagged entry whose file is missing gives the general failure message.
    assertEquals(app.getString(R.string.unable_to_set_sound),
                 outcomes.get(1).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Three bytes are enough: the sound's content is copied as is, and the default sound must
      // read back the same bytes.
      out.write(new byte[] { 1, 2, 3 });
    }
    pick(2, HTTP_ROW);
    awaitOutcome();
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, outcomes.get(2).getAction());
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
    assertArrayEquals(new byte[] { 1, 2, 3 }, readAll(app.getContentResolver().openInputStream(uri)));
  }

  private static byte[] readAll(InputStream in) throws Exception {
    // Closes the stream after reading, including on failure.
    try (InputStream input = in) {
      return input.readAllBytes();
    }
  }

  /** With both permissions now held, a return from the settings screen must start nothing. */
  private void assertNothingResumed() {
    shadowOf(app).grantPermissions(STORAGE);
    // Delivers a settings return directly, as the screen would see it.
    activity.onActivityResult(50, Activity.RESULT_OK, null);
    assertNull(shadowOf(app).peekNextStartedService());
  }

  private void pick(int group, int row) {
    // The row becomes the item id and the type its group; onContextItemSelected is called with no
    // context menu built.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
  }

  private void awaitOutcome() {
    int count = outcomes.size();
    // Counts first, then pumps Host until a later broadcast arrives.
    host.pumpUntil(() -> outcomes.size() > count);
  }

  private void clickLatestDialog(int which) {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(which).performClick();
    // Idling runs what the click posted, such as the dialog's dismiss and the screen's response.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void setCanWrite(boolean allowed) {
    AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
    // MODE_ERRORED denies writing system settings; MODE_ALLOWED grants it.
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                             allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }
}
