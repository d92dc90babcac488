/*
 * Runs a screen that lists the tracks of one playlist, drives playback through a bound playback
 * service, and shows per-track download state from a bound audio cache service. The playlist comes
 * from a playlist manager service, either loaded from a saved JSON file or expanded from resource
 * string arrays, or is built directly from those arrays in onCreate; manager broadcasts replace
 * the playlist field and hand it to the playback service. Playback, cache and manager results
 * reach the screen as local broadcasts, and a background task reconciles each track's cache state
 * with the files on external storage and the current playback state. onStart binds both services
 * and registers the receivers, and onStop undoes all of it, so service references are usable only
 * between a connection callback and the next stop. A long-press menu per track sets it as a
 * ringtone, notification or alarm sound after permission checks, shares it, downloads it, or opens
 * a track info dialog fed by background tasks.
 */
package com.brivatec.songs.fatnahits;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivatec.songs.fatnahits.Playlist.RepeatMode;
import com.brivatec.songs.fatnahits.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The screen itself: it handles clicks on the transport buttons and receives row taps and
 * long-press menus from the track list adapter. audioService and cacheService are assigned only in
 * the connection callbacks below, so every use has to allow for them being null before binding
 * completes.
 */
public class Audio537557 extends AndromoActivity implements
    View.OnClickListener, TrackListAdapter.ItemClickListener,
    TrackListAdapter.ItemContextListener {

  /**
   * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them to build
   * and fill the info dialog and the "getting info" progress dialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Request codes for the three sound targets. The same value is stored in pendingPermissionType
   * and also used as the runtime permission request code, so onRequestPermissionsResult can tell
   * which sound was being set.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it and resumes the
   * pending sound request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Sound types sent to the ringtone service and mapped to labels by getSoundTypeLabel. They
   * differ from the request codes: request code 3 maps to type 4, so the two sets must not be
   * mixed up.
   */
  private static final int TYPE_RINGTONE = 1;
  private static final int TYPE_NOTIFICATION = 2;
  private static final int TYPE_ALARM = 4;

  /**
   * Toolbar background colour from onToolbarSwatchReady, also applied to the music control bar.
   */
  private int toolbarColor;
  /**
   * -1 means not resolved yet; onCreate fills it from the theme accent, and share text falls back
   * to its colour name.
   */
  int accentColor = -1;
  /**
   * Last text passed to setTrackTitle, even when the title view is missing; saved across
   * recreation and compared against the no-track string to decide whether a title may be replaced.
   */
  private String statusText;
  /**
   * Sound request waiting on a permission prompt; -1 in both fields means none. Set before a
   * prompt and cleared on cancel, on denial and after the sound is set.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Refreshed from preferences on every onStart.
   */
  private StreamType streamType = StreamType.STREAM;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private Toast toast = null;
  /**
   * Colour for active controls and text; the default is a translucent white until applyThemeColors
   * replaces it.
   */
  private int selectedColor = 0xDFFFFFFF;
  /**
   * Colour for the shuffle and repeat indicators when their mode is off, derived from
   * selectedColor in applyThemeColors.
   */
  private int unselectedColor = 0xDFFFFFFF;
  /**
   * Content view of the track info dialog, kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * serviceBound is true between onServiceConnected and either a disconnect or onStop.
   * bindRequested marks a bind in flight so onStart does not bind twice and onStop still unbinds a
   * pending connection.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;
  private boolean bindRequested = false;
  /**
   * Switches for the long-press menu entries; each is checked both when the menu is built and
   * again when an entry is picked.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;
  /**
   * Flipped on every blink tick; decides whether the next tick shows or hides the elapsed-time
   * text.
   */
  private boolean textBlinkVisible = false;

  /**
   * Vertical scroll of the track info dialog, saved across recreation and reapplied after the
   * dialog is laid out.
   */
  int trackInfoScrollY;

  /**
   * Track info dialog contents, filled by showTrackInfo, shown by onPrepareDialog and saved in
   * onSaveInstanceState so a rotated dialog shows the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The most recent cache sync task; startCacheSync cancels it before starting a new one, and
   * onStop cancels and clears it.
   */
  private CacheSyncTask syncTask;

  /**
   * Reconciles the cache service's record for each playlist track with the files on external
   * storage and, when the playback service is bound, with what it is playing. doInBackground
   * returns a Boolean telling onPostExecute whether the list needs redrawing. The activity field
   * must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Owning screen, set by startCacheSync before execute; all state is read through it, including
     * the service references that may change while the task runs.
     */
    Audio537557 activity;

    @Override
    protected final Object doInBackground(Object[] params) {

      // Becomes true whenever any cache record is changed, so the list is redrawn only when
      // something moved.
      boolean itemChanged = false;

      if (activity.playlist != null && activity.cacheService != null) {

        // A mounted or read-only mount counts as readable; otherwise every cached file is treated
        // as missing below, so flagged items are unflagged and downloaded ones reset.
        String extStorageState = Environment.getExternalStorageState();
        boolean extStorageReadable = false;
        if (Environment.MEDIA_MOUNTED.equals(extStorageState) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
          extStorageReadable = true;
        }

        // When on, queued tracks are sent to the downloader as the loop meets them.
        boolean autoDownload = SyncSettings.isAutoDownload();

        // With the playback service bound, states are also matched against playback; the else
        // branch below only reconciles files.
        if (activity.audioService != null) {

          // The current item only counts when the service plays this same playlist; otherwise an
          // empty item stands in, so no track is treated as current.
          boolean matchesPlaylist =
              activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem playItem = null;
          if (matchesPlaylist) {
            playItem = activity.audioService.getCurrentItem();
          } else {
            playItem = AudioItem.emptyItem();
          }

          // The size is read once, so the loop covers the tracks present when it starts.
          int playlistSize = activity.playlist.size();

          for (int i = 0; i < playlistSize; i++) {

            // Checked on every track so a cancel from startCacheSync or onStop stops the work
            // early.
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.itemAt(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;
            boolean isCurrentItem = false;
            // Uris are normalised and compared without case, so the same track written two ways
            // still matches the playing item.
            if (playItem != null && item.uri != null && playItem.uri != null) {
              String normalizedUri = AudioItem.normalizeUri(item.uri);
              isCurrentItem = normalizedUri.equalsIgnoreCase(AudioItem.normalizeUri(playItem.uri));
            }

            // Tracks with no cache record skip this reconciliation. A flagged record whose file is
            // gone is unflagged; a downloaded record is flagged when its file exists and reset to
            // NONE when not.
            if (activity.cacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);
              if (cacheItem.flagged) {
                boolean fileExists = extStorageReadable &&
                                     activity.cacheFileExists(cacheItem.filename);
                if (!fileExists) {
                  activity.cacheService.setItemFlag(uri, false);
                  itemChanged = true;
                }
              } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                boolean fileExists = extStorageReadable &&
                                     activity.cacheFileExists(cacheItem.filename);
                if (fileExists) {
                  activity.cacheService.setItemFlag(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.State.NONE);
                }
                itemChanged = true;
              }

              // Queued tracks are downloaded only when auto download is on and the track is
              // cacheable and not a live stream.
              CacheItem.State state = cacheItem.state;
              if (autoDownload && state == CacheItem.State.QUEUED) {
                if (item.isCacheable() && !item.itemType.isLive()) {
                  activity.cacheService.downloadItem(item.uri);
                }

              } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {

                // A record left in PLAYING or STREAMING that is not the service's current track of
                // this playlist is set to STOPPED.
                if (!matchesPlaylist || !isCurrentItem) {
                  activity.cacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                  itemChanged = true;
                }

              }
            }

            // The current track's record mirrors the service: streaming, playing from file, or
            // paused. Any other service state leaves the record as it is and skips to the next
            // track.
            if (matchesPlaylist && isCurrentItem) {
              CacheItem.State newState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  newState = CacheItem.State.STREAMING;
                } else {
                  newState = CacheItem.State.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                newState = CacheItem.State.PAUSED;
              } else {
                continue;
              }

              activity.cacheService.setItemStatus(uri, newState);
              itemChanged = true;
            }
          }
        } else {

          // Without a playback service only file reconciliation happens. Tracks whose flag and
          // file agree, and tracks in any state other than downloaded, hit continue and do not set
          // itemChanged.
          int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize; i++) {

            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.itemAt(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;

            if (activity.cacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.cacheService.getItem(uri);
              if (cacheItem.flagged) {
                boolean fileExists = extStorageReadable &&
                                     activity.cacheFileExists(cacheItem.filename);
                if (!fileExists) {
                  activity.cacheService.setItemFlag(uri, false);
                } else {
                  continue;
                }
              } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                boolean fileExists = extStorageReadable &&
                                     activity.cacheFileExists(cacheItem.filename);
                if (fileExists) {
                  activity.cacheService.setItemFlag(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.State.NONE);
                }
              } else {
                continue;
              }

              itemChanged = true;
            }
          }

        }
      }

      // Boxed so onPostExecute can cast the Object result back to Boolean.
      return new Boolean(itemChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {

      Boolean itemChanged = (Boolean) result;
      // A cancelled task or one with no changes leaves the list alone; otherwise the whole adapter
      // is redrawn.
      if (!isCancelled() && itemChanged && activity.playlistView != null) {

        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  } // CacheSyncTask

  /**
   * Blinks the elapsed-time text while playback is paused; each run flips its visibility.
   * startTextBlink schedules it and stopTextBlink removes it and leaves the text visible.
   */
  private BlinkController textBlinker = new BlinkController(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        if (textBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        textBlinkVisible = !textBlinkVisible;
      }
    }
  });

  protected LinearLayoutManager layoutManager;
  protected RecyclerView playlistView;
  /**
   * Set when the system asks to retain a non-configuration instance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * True when the refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu starts it then. Saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; true only when the playlist comes from a
   * saved, expandable source.
   */
  private boolean needRefreshAction;
  /**
   * True when a saved playlist exists, which makes onStop save the playlist and onRestart reload
   * or re-expand it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for the first track to be played once the service and the playlist are both ready; reset
   * after use.
   */
  private boolean playOnConnect;
  boolean showingTrackInfo;
  /**
   * Uri compared by isNewHtml; volatile so a write from a background thread is seen on the main
   * thread.
   */
  volatile String lastBadUri;
  TrackInfoTask trackInfoTask;
  /**
   * Track whose info is being fetched; the progress dialog reads it in onPrepareDialog and it is
   * saved so a fetch survives recreation.
   */
  AudioItem pendingTrackInfoItem;
  private MenuItem refreshMenuItem;
  private Playlist playlist;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played and
   * reset once, either on service connection or when the playlist view is refreshed.
   */
  private int autoPlayTrack = -1;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSyncTask cacheLoadTask;

  private static boolean sEnabled = true;
  /**
   * Shared by all instances; used to decide whether the parent screen can be reached.
   */
  private static AndromoActivity.NavigationHelper navigationHelper =
      new AndromoActivity.NavigationHelper();
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * Created on the main thread with the activity, so runnables posted from background task
   * callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  /**
   * Looks the view up on first use and caches it; does nothing when the layout has no elapsed-time
   * view.
   */
  private void setCurrentTimeText(String timeText) {

    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Same lazy lookup as the elapsed-time setter, for the total-duration text.
   */
  private void setTotalTimeText(String timeText) {

    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Always yields "audio_event"; the lower-casing happens at run time.
   */
  private static String getEventName() {

    return "Audio".toLowerCase() + "_event";
  }

  private static String getTimeText(int milliSecs) {
    return TimeFormatter.format(milliSecs);
  }

  /**
   * Turns a TYPE_ value into its display label for error messages; anything other than 1, 2 or 4
   * throws IllegalArgumentException.
   */
  private String getSoundTypeLabel(int type) {

    int result;
    switch (type) {
    case TYPE_RINGTONE:
      result = R.string.ringtone;
      break;
    case TYPE_NOTIFICATION:
      result = R.string.notification_sound;
      break;
    case TYPE_ALARM:
      result = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(result);
  }

  /**
   * Builds share text from track fields: the title with any of artist, album and year in brackets,
   * then a space and the uri when the item has one. Example: title "Song", artist "A", no album,
   * year "1999" gives "Song (A, 1999)". Without a title only the uri is used; a null item passes
   * empty text into the listening-to format.
   */
  private String formatNowPlaying(AudioItem item) {

    String playingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {

        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }

            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          } else {
            // Only the year is left.
            title += year;
          }

          title += ")";
        }

        playingText = title;
        if (item.hasUri()) {
          if (playingText.length() > 0) {
            playingText += " ";
          }
          playingText += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          playingText = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, playingText);
  }

  /**
   * True only when both the service and the playlist exist and the service's playlist matches this
   * one; the transport buttons, seek bar and broadcasts all hinge on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
  }

  /**
   * False for a missing cache service or an empty name; otherwise checks the file at the path the
   * cache service gives for that name.
   */
  private boolean cacheFileExists(String filename) {
    return cacheService != null && filename != null && filename.length() > 0 &&
           new File(cacheService.getItemPath(filename)).exists();
  }

  /**
   * -1 means take the control colour from the toolbar theme; if no toolbar theme is set,
   * selectedColor keeps its current value. The indicator colour is then derived from the selected
   * colour through the same theme, and both are applied to every control found in the layout.
   */
  private void applyThemeColors(int newColor) {

    if (newColor == -1) {
      int themeResId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        newColor = ThemeAttrs.resolveControlColor(ThemeAttrs.getThemeOverride(this, themeResId));
        selectedColor = newColor;
      }
    } else {
      selectedColor = newColor;
    }

    unselectedColor = selectedColor;
    int themeResId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      unselectedColor =
          ThemeAttrs.adjustColor(ThemeAttrs.getThemeOverride(this, themeResId), selectedColor);
    }

    ImageView image;
    image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(selectedColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(selectedColor);
    }

    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
    }

    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(selectedColor);
    }
  }

  /**
   * Before API level 23 the write-settings permission is granted at install time, so the check
   * only applies from M on.
   */
  private boolean canWriteSettings() {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; a back-press
   * goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Remembers the request, then asks the user to open the system screen that grants this app
   * write-settings access. The answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS;
   * declining or cancelling clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int item) {
    pendingPermissionType = type;
    pendingPermissionTrack = item;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.brivatec.songs.fatnahits"));
          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
          break;

        default:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          break;
        }
      }
    };
    showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * The type argument is a REQUEST_ code, not a TYPE_ value. Without storage permission it asks
   * for it, with an explanation dialog first when the platform says one should be shown; the
   * request code is the same REQUEST_ value, so onRequestPermissionsResult finishes the job. With
   * permission it maps the code to a sound type, starts setting it, and clears the pending fields.
   */
  private void setSoundWithPermission(int type, int item) {

    pendingPermissionType = type;
    pendingPermissionTrack = item;

    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat
                  .requestPermissions(Audio537557.this,
                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                      pendingPermissionType);
              break;

            default:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              break;
            }
          }
        };
        showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          type);
      }
    } else {
      switch (type) {
      case REQUEST_RINGTONE:
        setItemAsSound(item, TYPE_RINGTONE);
        break;

      case REQUEST_NOTIFICATION_SOUND:
        setItemAsSound(item, TYPE_NOTIFICATION);
        break;

      case REQUEST_ALARM_SOUND:
        setItemAsSound(item, TYPE_ALARM);
        break;
      }

      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Checks run in this order, each ending with a toast: storage mounted, playlist present, index
   * valid, not a live stream, and for ringtones a phone radio. Then the track, the playlist's
   * asset folder and the type go to the ringtone service, whose result broadcasts reach
   * SetRingtoneReceiver.
   */
  private void setItemAsSound(int item, int type) {

    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      String message = getString(R.string.unable_to_set_no_external_storage,
                                 getSoundTypeLabel(type));

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem = null;
    if (playlist.isValidIndex(item)) {
      audioItem = playlist.itemAt(item);
    }

    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (audioItem.itemType.isLive()) {
      String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    // Ringtones are refused on devices reporting no phone radio; notification and alarm sounds are
    // still allowed.
    if (!hasCellularPhone() && type == TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
    setRingtoneIntent.putExtra("com.brivatec.songs.fatnahits.SetRingtoneService.AUDIO_ITEM", audioItem);
    setRingtoneIntent.putExtra("com.brivatec.songs.fatnahits.SetRingtoneService.AUDIO_FOLDER",
                               playlist.assetFolder);
    setRingtoneIntent.putExtra("com.brivatec.songs.fatnahits.SetRingtoneService.RINGTONE_TYPE", type);

    startService(setRingtoneIntent);
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the expiry as a max-age
   * extra. The outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
   * expansion.
   */
  private void requestPlaylistLoad(long expiryTimeMilliSecs) {
    Intent intent =
        new Intent("com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.action.LOAD", null, this,
                   Audio537557_PlaylistManager.class);
    intent.putExtra("com.brivatec.songs.fatnahits.PlaylistManager.extra.FILENAME",
                    "Audio537557_playlist.json");
    intent.putExtra("com.brivatec.songs.fatnahits.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    expiryTimeMilliSecs);

    startService(intent);
  }

  /**
   * Moves the playlist cursor first, even when nothing can play yet, then reads the item from the
   * adapter's playlist. Without an item or a service it stops there; otherwise it hands this
   * playlist to the service and starts it with the chosen index in the intent.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioItem item = null;
    TrackListAdapter playlistAdapter = (TrackListAdapter) playlistView.getAdapter();
    if (playlistAdapter != null) {
      item = playlistAdapter.playlist != null ? playlistAdapter.playlist.itemAt(trackIndex) : null;
    }

    if (item == null || audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    // Every hand-off of a playlist in this class also resets the service's trackIndex to 0 and
    // turns auto-start off; the track to play goes in the intent extra instead.
    audioService.trackIndex = 0;
    audioService.setAutoStart(false);
    Intent intent =
        new Intent(audioService.getPlayAction(), null, Audio537557.this, audioService.getClass());
    intent.putExtra("com.brivatec.songs.fatnahits.extra.TRACK_INDEX", trackIndex);
    startService(intent);

    // Dropping the cached title view makes refreshControls take the title from the service again
    // instead of keeping the previous text.
    titleView = null;

    // If the service is not bound yet, the same play intent is used to bind, and
    // onServiceConnected refreshes the controls; otherwise they are refreshed now.
    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    } else {
      refreshControls();
    }
  }

  /**
   * The playlist goes to the manager through its static current-playlist slot, not the intent, so
   * it must be set before the service starts; the save result broadcast is not acted on.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent("com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.action.SAVE", null, this,
                   Audio537557_PlaylistManager.class);

    intent.putExtra("com.brivatec.songs.fatnahits.PlaylistManager.extra.FILENAME",
                    "Audio537557_playlist.json");
    Audio537557_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Hands a newly loaded playlist to the playback service. When the service holds a different
   * playlist object that does not match the new one, the service is left alone. Otherwise the
   * service's current track is located in the new list and selected there, the playback state is
   * copied over, and the service switches to the new list.
   */
  private void syncPlaylists(Playlist newPlaylist) {

    if (audioService == null || newPlaylist == null) {
      return;
    }

    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      if (!servicePlaylist.equals(playlist)) {
        if (!servicePlaylist.matches(newPlaylist)) {
          return;
        }

        // Keep the service's current track selected in the new playlist.
        int index = servicePlaylist.currentIndex();
        // The service's own index is kept when it still points at its current item. Otherwise the
        // new list is searched, first by item equality and then by uri without case. Example: the
        // service plays X at index 3 and its list holds X there, so index 3 is used; if not, X
        // found at position 5 of the new list gives 5.
        if (index == -1 ||
            !AudioItem.sameItem(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          index = -1;
          if (currentItem != null) {
            if (newPlaylist.items != null) {
              int size = newPlaylist.items.size();
              for (int n = 0; n < size; n++) {
                if (currentItem.equals(newPlaylist.items.get(n))) {
                  index = n;
                  break;
                }
              }
            }

            if (index == -1) {
              String uri = currentItem.uri;
              if (newPlaylist.items != null && uri != null) {
                int size = newPlaylist.items.size();
                for (int n = 0; n < size; n++) {
                  if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                    index = n;
                    break;
                  }
                }
              }
            }
          }
        }

        // An index of -1 or one past the new list's end leaves the new playlist's cursor as it
        // was.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }

      newPlaylist.playbackState = audioService.getPlaybackState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.trackIndex = 0;
  }

  /**
   * One named preference file holds the repeat and shuffle modes. Scroll and playback state go to
   * the activity's own preferences through getPreferences instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.brivatec.songs.fatnahits.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored name wins and defaults to OFF when none is stored; valueOf throws if the stored
   * text is not a RepeatMode name. The playlist, service and OFF fallbacks below apply only when
   * the preferences object is null.
   */
  private RepeatMode getRepeatMode() {

    RepeatMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      result = RepeatMode.valueOf(repeatString);
    }

    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = RepeatMode.OFF;
      }
    }

    return result;
  }

  /**
   * ONE_TRACK has its own icon; OFF and ALL_TRACKS share the repeat icon and differ only by
   * colour, the selected colour showing that all-track repeat is on.
   */
  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator == null) {
      return;
    }

    switch (mode) {
    case OFF:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
      break;
    case ONE_TRACK:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      break;
    case ALL_TRACKS:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
      indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      break;
    default:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
      break;
    }
  }

  /**
   * Applies the mode to the service and the playlist, updates the indicator, and stores the name
   * with commit, which writes synchronously. A toast appears only for a non-empty message; the
   * options menu passes null to skip it.
   */
  private void setRepeatMode(RepeatMode mode, String displayMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (displayMessage != null && displayMessage.length() > 0) {
      showToast(displayMessage);
    }
  }

  /**
   * Same lookup as getRepeatMode: the stored name wins, SEQUENTIAL is the default, and an unknown
   * stored name throws from valueOf.
   */
  private ShuffleMode getShuffleMode() {

    ShuffleMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      result = ShuffleMode.valueOf(modeString);
    }

    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * Sequential and unknown modes show the shuffle icon in the off colour; SHUFFLE keeps the
   * current drawable and only recolours it.
   */
  private void updateShuffleIndicator(ShuffleMode mode) {

    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator == null) {
      return;
    }

    switch (mode) {
    case SEQUENTIAL:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
      break;
    case SHUFFLE:
      indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
      break;
    default:
      indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
      break;
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Turning shuffle on reshuffles this playlist and gives the service's playlist the same order
   * when the lengths agree or the service list is empty. Example: 10 shuffled tracks here and 10
   * in the service are copied as one list; 10 here and 12 there make the service shuffle its own
   * list.
   */
  private void setShuffleMode(ShuffleMode mode, String displayMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        boolean transferredList = false;
        if (playlist != null && playlist.shuffledItems != null) {
          if (servicePlaylist.items == null ||
              servicePlaylist.items.size() == 0 ||
              playlist.shuffledItems.size() == servicePlaylist.items.size()) {
            // A new list is made so later changes to one playlist's shuffled order do not carry
            // into the other.
            servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
            transferredList = true;
          }
        }

        if (!transferredList) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (displayMessage != null && displayMessage.length() > 0) {
      showToast(displayMessage);
    }
  }

  /**
   * Treats a missing telephony service as having a phone; only an explicit PHONE_TYPE_NONE
   * disables ringtones.
   */
  private boolean hasCellularPhone() {

    TelephonyManager manager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null) {
      return true;
    }

    return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Shows an indeterminate spinner in place of the refresh item. Before the menu exists the
   * request is only recorded, and onCreateOptionsMenu starts it.
   */
  private void startRefreshAnimation() {

    if (refreshMenuItem != null) {
      ProgressBar spinner = new ProgressBar(this);
      spinner.setIndeterminate(true);
      refreshMenuItem.setActionView(spinner);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Restores the refresh item's icon and drops any deferred start.
   */
  private void stopRefreshAnimation() {

    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }

    progressWhenReady = false;
  }

  /**
   * Writes the first fully visible row, with no row stored as 0, and when a playlist exists its
   * playback state and current index. refreshPlaylistView scrolls back to that row.
   */
  private void savePlaybackState() {

    if (layoutManager == null) {
      return;
    }

    int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisible == RecyclerView.NO_POSITION) {
      firstVisible = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisible);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.currentIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * Looks up the seek bar on every call because onStop drops the reference; without one nothing is
   * done. When the service is missing or plays another playlist, all controls go to an idle,
   * no-track state.
   */
  private void refreshControls() {

    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService == null || !isPlayingCurrentPlaylist()) {

      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopTextBlink();

      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      return;
    }

    // With a track loaded, the bar's maximum is the duration in milliseconds and the progress and
    // times come from the service, -1 meaning unknown and shown as 0:00.
    seekBar.setEnabled(true);
    if (audioService.hasTrack()) {
      int duration = audioService.getDuration();
      seekBar.setMax(duration);
      // The title is replaced only when no title view is cached yet or the shown text is empty or
      // the no-track message, so a text already set from a broadcast is not overwritten.
      if (titleView == null || statusText == null ||
          statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getTrackTitle());
      }

      int position = audioService.getPosition();
      String text;
      if (position != -1) {
        seekBar.setProgress(position);
        text = getTimeText(position);
      } else {
        seekBar.setProgress(0);
        text = "0:00";
      }

      setCurrentTimeText(text);

      duration = audioService.getDuration();
      if (duration != -1) {
        text = getTimeText(duration);
      } else {
        text = "0:00";
      }

      setTotalTimeText(text);

      // While playing, progressUpdater is scheduled one second out and keeps itself going from
      // there.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only drags by the user seek; progress set by code also lands here and must not feed back
        // into the service.
        if (!fromUser || audioService == null) {
          return;
        }

        if (isPlayingCurrentPlaylist()) {
          audioService.seekTo(progress);
        }

        setCurrentTimeText(getTimeText(progress));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Once a second, while the service reports playing, copies the position to the seek bar and
   * elapsed-time text and schedules itself again; it stops when playback stops or the service or
   * bar is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null || seekBar == null) {
        return;
      }

      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(getTimeText(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * The running flag stops a second post when a paused broadcast arrives while the blink is
   * already going.
   */
  private void startTextBlink() {

    if (textBlinker == null) {
      return;
    }

    if (!textBlinker.running) {
      textBlinker.handler.postDelayed(textBlinker.task, textBlinker.delayMillis);
      textBlinker.running = true;
    }
  }

  /**
   * Needs the elapsed-time view; leaves the text visible so a stop during the hidden phase does
   * not leave it blank.
   */
  private void stopTextBlink() {

    if (textBlinker == null || currentTimeView == null) {
      return;
    }

    textBlinker.handler.removeCallbacks(textBlinker.task);
    textBlinker.running = false;
    currentTimeView.setVisibility(View.VISIBLE);
  }

  /**
   * Shows pause only when asked and the service is on this playlist; exactly one of the two
   * buttons is visible, so play is shown for any other playlist.
   */
  private void updatePlayPauseButtons(boolean showPauseButton) {

    boolean showingPause = false;
    if (showPauseButton && isPlayingCurrentPlaylist()) {
      showingPause = true;
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showingPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showingPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * statusText is updated before the view check so the text survives into saved state even without
   * a title view.
   */
  private void setTrackTitle(String title) {

    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * onServiceConnected reads the service from the binder, refreshes the controls, resumes blinking
   * for a paused track of this playlist, and reconciles playlists. An empty service gets this
   * playlist; a matching one is adopted so the screen and the service share one object. After
   * that, any pending auto-play or play-on-connect request is served.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((LocalBinder) service).serviceRef.get();

      serviceBound = true;
      refreshControls();

      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTextBlink();
      }

      if (playlist != null && audioService != null) {

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoStart(false);
        } else if (playlist.matches(servicePlaylist)) {
          // From here on changes to playlist, such as the shuffle order, act on the service's own
          // object.
          playlist = servicePlaylist;
          audioService.trackIndex = 0;
          audioService.setAutoStart(false);

          TrackListAdapter playlistAdapter = (TrackListAdapter) playlistView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }

        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;

          playOnConnect = false;
        } else if (playOnConnect) {
          playTrack(0);
          playOnConnect = false;
        }
      }

      // Indicators are refreshed even when no playlist exists yet.
      updateModeIndicators();
    }
  };

  /**
   * On connection the cache service is switched to the shared cache file: with no current file it
   * switches directly, with another file it saves that file first. The screen's own older cache
   * file is then merged and a sync pass starts.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName name) {

      cacheBound = false;
      cacheLoadTask = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
      cacheBound = true;

      // Switch the service over to the shared cache file.
      if (cacheService.cacheMap != null) {
        if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
          if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
            cacheService.switchCache("audio_cache.dat", true);
          } else {
            cacheService.saveFile(cacheService.currentFilename);
            cacheService.switchCache("audio_cache.dat", false);
          }
        }
      } else {
        cacheService.switchCache("audio_cache.dat", false);
      }

      // This screen's own cache file is merged into the shared one and then deleted. The merge
      // starts only when that file has not been merged already and the service is not using it,
      // so it runs at most once per file.
      if (!AudioCacheService.isNotFound(cacheService, "Audio537557_cache.dat") &&
          !"Audio537557_cache.dat".equals(cacheService.currentFilename)) {
        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FILENAME", "Audio537557_cache.dat");
        intent.putExtra("com.brivatec.songs.fatnahits.extra.MERGE_AND_DELETE", true);
        cacheService.startService(intent);
      }

      // The first sync runs only once the cache service is bound, since the task does nothing
      // without it.
      startCacheSync();
    }
  };

  /**
   * Called by the track info tasks, possibly off the main thread, so the work is posted to the
   * handler. It closes the progress dialog, builds the dialog text and shows it.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastTrackInfo info) {

    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {

      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);

          String infoText = "";
          // For live stream info the title gets the stream's own info text under a blank line, and
          // the body lists online state (non-zero status code), current and unique listeners,
          // peak, maximum and bitrate, one per line.
          if (info != null && info != ShoutcastTrackInfo.empty()) {

            String lineSeparator = System.getProperty("line.separator");
            if (info.getInfo().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getInfo();
            } else {
              trackInfoTitle = item.title;
            }

            infoText = (getString(info.statusCode != 0
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline)
                        + lineSeparator);

            infoText += (getString(R.string.metadata_current_listeners,
                                   info.currentListeners, info.uniqueListeners)
                         + lineSeparator);

            infoText += (getString(R.string.metadata_peak_listeners,
                                   info.peakListeners) + lineSeparator);

            infoText += (getString(R.string.metadata_max_listeners,
                                   info.maxListeners) + lineSeparator);

            infoText += (getString(R.string.metadata_bitrate,
                                   info.bitrate));
          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = infoText;
          // These are cleared so onPrepareDialog hides their sections; only the title, stream text
          // and description remain.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // New info always opens scrolled to the top.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null uri that differs from lastBadUri; onPrepareDialog uses it to skip a new
   * metadata fetch for that uri.
   */
  private boolean isNewHtml(String uri) {

    return uri != null && !uri.equals(lastBadUri);
  }

  /**
   * Hands the manager an empty playlist shell carrying its key, modes and owner class through the
   * static slot, then passes the resource arrays it is built from and asks for a save afterwards.
   * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, ends the spinner started here.
   */
  private void expandPlaylist() {

    Intent intent =
        new Intent("com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.action.EXPAND", null,
                   getApplicationContext(), Audio537557_PlaylistManager.class);

    Playlist.PlaylistExpander initializer = new Playlist.PlaylistExpander(this);

    initializer.playlistKey = "Audio537557/playlist_978677_833090_537557";
    initializer.expandMode = Playlist.ExpandMode.AUTOMATIC;
    initializer.initialShuffleMode = getShuffleMode();
    initializer.initialRepeatMode = getRepeatMode();
    initializer.ownerClassName = getClass().getName();

    Audio537557_PlaylistManager.setCurrentPlaylist(initializer.build());

    intent.putExtra("com.brivatec.songs.fatnahits.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio537557_track_files);
    intent.putExtra("com.brivatec.songs.fatnahits.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio537557_track_titles);
    intent.putExtra("com.brivatec.songs.fatnahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio537557_track_descriptions);
    intent.putExtra("com.brivatec.songs.fatnahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio537557_track_types);

    intent.putExtra("com.brivatec.songs.fatnahits.PlaylistManager.extra.FILENAME",
                    "Audio537557_playlist.json");

    intent.putExtra("com.brivatec.songs.fatnahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
   * saved row. Auto-play and play-on-connect requests run only when the service is active, or
   * paused on a different playlist.
   */
  private void refreshPlaylistView() {

    if (playlistView == null) {
      return;
    }

    RecyclerView.Adapter adapter = playlistView.getAdapter();
    if (adapter == null) {
      adapter = new TrackListAdapter(this, this, this, playlist);
      playlistView.setAdapter(adapter);
    } else {
      TrackListAdapter playlistAdapter = (TrackListAdapter) playlistView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int firstVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisible);
      }
    }

    if (playlist != null && audioService != null) {

      boolean matchesService = false;

      if (autoPlayTrack >= 0) {
        matchesService = playlist.matches(audioService.getPlaylist());
        if (audioService.isActive() ||
            (audioService.isPaused() && !matchesService)) {
          playTrack(autoPlayTrack);
        }
        // The auto-play request is consumed even when the service state blocks playback, so it is
        // never retried.
        autoPlayTrack = -1;
      } else if (playOnConnect) {
        matchesService = playlist.matches(audioService.getPlaylist());
        if (audioService.isActive() ||
            (audioService.isPaused() && !matchesService)) {
          playTrack(0);
        }
      } else {
        // With no request pending, playOnConnect is left as is.
        return;
      }

      playOnConnect = false;
    }
  }

  /**
   * Mirrors playback broadcasts into the controls, but only while the service plays this screen's
   * playlist; everything else is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.brivatec.songs.fatnahits.broadcast.STATE_CHANGED".equals(action)) {

        String stateString = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.STATE");
        intent.getIntExtra("com.brivatec.songs.fatnahits.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
        // Preparing shows the pause button at once and resets the elapsed time, before the player
        // reports playing.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getTrackTitle());
          }

          updatePlayPauseButtons(true);
          stopTextBlink();

          if (seekBar != null) {
            seekBar.setProgress(0);
          }

          setCurrentTimeText("0:00");
          break;

        // Stopped resets the bar and times and shows play; the seek bar is looked up again here
        // because onStop may have dropped it.
        case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }

          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          stopTextBlink();

          // Don't remove a no-track message while stopped.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;

        // Playing refreshes everything, which also restarts the once-a-second progress updates.
        case Playing:
          refreshControls();
          updatePlayPauseButtons(true);
          stopTextBlink();
          break;

        // Paused keeps the position on screen and blinks the elapsed time.
        case Paused:
          updatePlayPauseButtons(false);
          startTextBlink();
          break;

        default:
          break;
        }

        // Every state change redraws the list so each row's play state matches.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.brivatec.songs.fatnahits.broadcast.POSITION_CHANGED".equals(action)) {

        if (seekBar != null) {
          int position = intent.getIntExtra("com.brivatec.songs.fatnahits.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(getTimeText(position));
        }
      } else if ("com.brivatec.songs.fatnahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String playingText =
            intent.getStringExtra("com.brivatec.songs.fatnahits.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text becomes the no-track message; while stopped, any other shown
        // text is cleared instead of showing the new one.
        if (playingText == null || playingText.length() == 0) {

          playingText = getString(R.string.no_track);
        } else if (audioService != null &&
                   audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            playingText = "";
          }
        }
        setTrackTitle(playingText);
      } else if ("com.brivatec.songs.fatnahits.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.brivatec.songs.fatnahits.broadcast.ERROR".equals(action)) {

        String message = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Matches the two ringtone service results; neither changes the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.brivatec.songs.fatnahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.brivatec.songs.fatnahits.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies playlist manager results. Loaded and expanded playlists replace the current one while
   * keeping the stored repeat and shuffle modes, are synced into the playback service, and refresh
   * the list and indicators. A playlist that could not be loaded is rebuilt by expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Evaluated before the playlist field is replaced, so it asks whether the service had no
        // playlist or one matching the previous playlist; only then is the new list forced onto
        // the service below.
        boolean serviceUsesPlaylist = (audioService != null &&
                                       (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

        RepeatMode prevRepeatMode = getRepeatMode();
        ShuffleMode prevShuffleMode = getShuffleMode();

        Playlist serviceCallbackPlaylist = Audio537557_PlaylistManager.getCurrentPlaylist();
        if (serviceCallbackPlaylist != null) {

          playlist = serviceCallbackPlaylist;

          playlist.repeatMode = prevRepeatMode;
          playlist.shuffleMode = prevShuffleMode;

          syncPlaylists(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // A loaded playlist is saved back right away; an expanded one is not, since the
          // expansion request already asks the manager to save.
          savePlaylist();

          if (serviceUsesPlaylist) {

            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }

          refreshControls();

          // Blinking resumes if the service is paused on this playlist after the swap.
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTextBlink();
          }
        }
      } else if ("com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {

        expandPlaylist();
      } else if ("com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean serviceUsesPlaylist = (audioService != null &&
                                       (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

        RepeatMode prevRepeatMode = getRepeatMode();
        ShuffleMode prevShuffleMode = getShuffleMode();

        Playlist serviceCallbackPlaylist = Audio537557_PlaylistManager.getCurrentPlaylist();
        if (serviceCallbackPlaylist != null) {

          playlist = serviceCallbackPlaylist;
          playlist.repeatMode = prevRepeatMode;
          playlist.shuffleMode = prevShuffleMode;

          syncPlaylists(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          if (serviceUsesPlaylist) {

            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }

        // The spinner stops even when no playlist came back.
        stopRefreshAnimation();
      } else if ("com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString =
            intent.getStringExtra("com.brivatec.songs.fatnahits.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws on a status name that is not a PlaylistLoadStatus; only an expansion
          // error changes the screen, by stopping the spinner.
          PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusString);
          switch (status) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;

          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Any cache broadcast redraws the list at once and then starts a fresh sync pass to bring the
   * records in line with the files.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      startCacheSync();
    }
  }

  /**
   * Each run needs a new task object, since an AsyncTask can execute only once; the previous one
   * is cancelled with interruption first.
   */
  private void startCacheSync() {
    if (syncTask != null) {
      syncTask.cancel(true);
    }

    syncTask = new CacheSyncTask();
    syncTask.activity = this;
    syncTask.execute();
  }

  /**
   * One toast is reused, so rapid mode changes replace its text instead of queueing several
   * toasts.
   */
  private void showToast(String displayMessage) {

    if (displayMessage != null && displayMessage.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(displayMessage);
        toast.show();
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play restarts the service on this playlist at its current index, or 0 without a playlist. Prev
   * and next go through the service only while it plays this playlist; otherwise they just move
   * the playlist cursor and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View v) {

    if (v == null) {
      return;
    }

    int vId = v.getId();

    if (vId == R.id.play) {

      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;

        Intent intent =
            new Intent(audioService.getPlayAction(), null, Audio537557.this,
                       audioService.getClass());

        intent.putExtra("com.brivatec.songs.fatnahits.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.currentIndex() : 0);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (vId == R.id.pause) {

      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getPauseAction(), null, Audio537557.this,
                       audioService.getClass());

        startService(intent);
      }
    } else if (vId == R.id.stop) {

      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getStopAction(), null, Audio537557.this,
                       audioService.getClass());

        startService(intent);
      }
    } else if (vId == R.id.prev) {

      if (isPlayingCurrentPlaylist()) {
        Intent intent =
            new Intent(audioService.getPrevAction(), null, Audio537557.this,
                       audioService.getClass());

        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (vId == R.id.next) {

      if (isPlayingCurrentPlaylist()) {
        Intent intent =
            new Intent(audioService.getNextAction(), null, Audio537557.this,
                       audioService.getClass());

        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (vId == R.id.indicator_shuffle) {

      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE,
                       getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL,
                       getString(R.string.audio_shuffle_is_off));
      }
    } else if (vId == R.id.indicator_repeat) {

      RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
      case OFF:
        setRepeatMode(RepeatMode.ONE_TRACK,
                      getString(R.string.repeating_current_song));
        break;

      case ONE_TRACK:
        setRepeatMode(RepeatMode.ALL_TRACKS,
                      getString(R.string.repeating_all_songs));
        break;

      case ALL_TRACKS:
        setRepeatMode(RepeatMode.OFF,
                      getString(R.string.repeat_is_off));
        break;

      default:
        break;
      }
    }
  }

  /**
   * Inflates the control bar, wires the buttons and list, restores saved state, then decides where
   * the playlist comes from: a busy manager will broadcast its result, a saved playlist is loaded,
   * and otherwise one is built here from the resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio537557_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      // A null inflate result hides the stub so no empty space is left for the controls.
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = ColorResolver.resolveAccentColor(this);
    }

    boolean trackInfoActive;

    // A pending info fetch counts as showing track info too, which affects the load expiry below.
    if (savedInstanceState != null) {
      trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoActive;

      lastBadUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        trackInfoActive = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoActive = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The auto-play index is read on every create, so a recreated screen with the same intent
      // asks again.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playOnConnect = false;
    // While the manager is loading or expanding, nothing is requested here; its broadcast delivers
    // the playlist. The flags are derived afresh only on a first create.
    if (Audio537557_PlaylistManager.isLoadingOrExpanding(this)) {

      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasSavedPlaylist(this);
        needRefreshAction = playlistExpandable;
      }

      if (Audio537557_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      playlistExpandable = Playlist.hasSavedPlaylist(this);

      if (playlistExpandable) {
        needRefreshAction = true;

        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long expiryMilliSecs = 24 * 60 * 60 * 1000; // 24 hours
        if (showingTrackInfo || trackInfoActive) {
          // When a track info dialog is being restored, the expiry is 0.
          expiryMilliSecs = 0;
        }

        requestPlaylistLoad(expiryMilliSecs);
      } else {
        Playlist.PlaylistExpander initializer = new Playlist.PlaylistExpander(this);

        initializer.playlistKey = "Audio537557/playlist_978677_833090_537557";
        initializer.expanderState = Playlist.PlaylistExpander.PlaylistExpanderState.IDLE;

        Resources res = getResources();
        String[] files = res.getStringArray(R.array.Audio537557_track_files);
        String[] titles = res.getStringArray(R.array.Audio537557_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio537557_track_descriptions);
        String[] trackTypes = res.getStringArray(R.array.Audio537557_track_types);

        initializer.items = null;
        initializer.expanderState = Playlist.PlaylistExpander.PlaylistExpanderState.IDLE;

        boolean cancelled = false;
        // All four arrays must exist and share one length, or no items are built. Example: 12
        // files but 11 titles leaves items null and the playlist has no tracks.
        if (files != null && titles != null &&
            descriptions != null && trackTypes != null &&
            files.length == titles.length &&
            files.length == descriptions.length &&
            files.length == trackTypes.length) {

          initializer.items = new ArrayList<>(files.length);

          int length = files.length;
          for (int index = 0; index < length; index++) {

            if (initializer.expanderState ==
                Playlist.PlaylistExpander.PlaylistExpanderState.CANCELLED) {
              cancelled = true;
              break;
            }

            String file = files[index];
            // valueOf throws if a track type string is not an ItemType name.
            AudioItem.ItemType itemType = AudioItem.ItemType.valueOf(trackTypes[index]);

            AudioItem.Builder builder = new AudioItem.Builder();
            builder.file = file;
            builder.title = titles[index];
            builder.description = descriptions[index];
            builder.type = itemType;

            AudioItem item = builder.build();
            initializer.items.add(item);
          }
        }

        // Only a full pass gets a timestamp and the COMPLETE state.
        if (!cancelled) {
          initializer.timestamp = System.currentTimeMillis();
          initializer.expanderState = Playlist.PlaylistExpander.PlaylistExpanderState.COMPLETE;
        }

        initializer.expandMode = Playlist.ExpandMode.AUTOMATIC;
        initializer.initialShuffleMode = getShuffleMode();
        initializer.initialRepeatMode = getRepeatMode();
        initializer.ownerClassName = getClass().getName();

        // The playlist is built on the main thread and shown at once; no manager broadcast follows
        // for this path.
        playlist = initializer.build();
        refreshPlaylistView();
      }
    }

    // Hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, bannerLayout);

    WindowManager windowManager =
        (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Theme colours are used until onToolbarSwatchReady supplies real ones.
    applyThemeColors(-1);
  }

  /**
   * Negative positions come from rows no longer bound and are ignored.
   */
  @Override
  public void onItemClick(int position) {

    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the row position, which onContextItemSelected reads back. The ringtone entry
   * needs a phone radio.
   */
  @Override
  public void onItemContextMenu(ContextMenu menu, int position) {

    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    // Menu group ids tell onContextItemSelected which action was picked.
    AudioItem item = playlist.itemAt(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (allowRingtone && hasCellularPhone()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (allowNotificationSound) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (allowAlarmSound) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (allowShare) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Dispatches on the group id with the row position as the item id; adapter-defined groups cover
   * the download and playback entries. Sound entries first need write-settings access and then
   * storage permission.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Only the pending item is set here; onPrepareDialog for the progress dialog starts the fetch.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem infoItem = playlist.itemAt(id);
        if (infoItem != null) {
          infoItem.itemType.isLive();
          pendingTrackInfoItem = infoItem;
          showDialog(DIALOG_GET_TRACK_INFO);
        }
      }

      return true;
    }

    switch (groupId) {
    case 1:
      if (allowRingtone) {
        if (canWriteSettings()) {
          setSoundWithPermission(REQUEST_RINGTONE, id);
        } else {
          requestWriteSettingsPermission(REQUEST_RINGTONE, id);
        }

        return true;
      }
      break;

    case 2:
      if (allowNotificationSound) {
        if (canWriteSettings()) {
          setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, id);
        } else {
          requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, id);
        }

        return true;
      }
      break;

    case 3:
      if (allowAlarmSound) {
        if (canWriteSettings()) {
          setSoundWithPermission(REQUEST_ALARM_SOUND, id);
        } else {
          requestWriteSettingsPermission(REQUEST_ALARM_SOUND, id);
        }

        return true;
      }
      break;

    case 4:
      if (allowShare) {
        Intent shareIntent = null;
        if (playlist != null) {

          AudioItem shareItem = playlist.itemAt(id);
          if (shareItem != null) {
            String linkText = formatNowPlaying(shareItem);
            if (linkText.length() == 0) {
              linkText =
                  getString(R.string.listening_to,
                            ColorResolver.colorName(this, accentColor));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
          return true;
        }
      }
      break;

    // Builds a pending play intent carrying the row index, playlist id, manager prefix, title, and
    // a pending intent that reloads the saved playlist. The cache service fires it once the
    // download finishes.
    case TrackListAdapter.GROUP_DOWNLOAD_AND_PLAY: {
      // Download the track and play it once it is cached.
      if (playlist == null) {
        return true;
      }

      AudioItem tappedItem = playlist.itemAt(id);
      if (tappedItem == null || !tappedItem.isCacheable() || tappedItem.itemType.isLive()) {
        return true;
      }

      // Each PendingIntent gets its own request code; with flags 0 an existing matching
      // PendingIntent would be returned with its old extras.
      int requestCode = RequestCodes.next();
      Playlist currentPlaylist = playlist;
      String title = tappedItem.title;
      Intent playIntent =
          new Intent("com.brivatec.songs.fatnahits.audio.action.PLAY", null, this, AudioService.class);
      playIntent.putExtra("com.brivatec.songs.fatnahits.extra.TRACK_INDEX", id);
      playIntent.putExtra("com.brivatec.songs.fatnahits.extra.PLAYER_TYPE", 0);
      if (currentPlaylist != null) {
        playIntent.putExtra("com.brivatec.songs.fatnahits.extra.PLAYLIST_ID", currentPlaylist.id);
      }
      playIntent.putExtra("com.brivatec.songs.fatnahits.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio537557_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty()) {
        playIntent.putExtra("com.brivatec.songs.fatnahits.extra.TITLE", title);
      }
      Intent loadIntent =
          Audio537557_PlaylistManager.createLoadIntent(this, "Audio537557_playlist.json");
      playIntent.putExtra("com.brivatec.songs.fatnahits.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
      PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

      // Without a pending intent nothing can start playback later, so no download starts.
      if (pendingPlay == null) {
        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                       Toast.LENGTH_LONG).show();
        return true;
      }

      // A bound cache service is called directly; otherwise the same request goes out as a
      // download intent with auto-play set.
      if (cacheService != null) {
        cacheService.download(tappedItem.uri, false, true, pendingPlay);
      } else {
        Intent cacheIntent =
            new Intent("com.brivatec.songs.fatnahits.AudioCache.action.DOWNLOAD", null,
                       getApplicationContext(), AudioCacheService.class);

        cacheIntent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", tappedItem.uri);
        cacheIntent.putExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY", true);
        cacheIntent.putExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY_INTENT", pendingPlay);

        startService(cacheIntent);
      }

      getEventName();
      getActivityTitleForAnalytics();
      return true;
    }

    case TrackListAdapter.GROUP_DOWNLOAD: {
      if (playlist != null) {
        AudioItem downloadItem = playlist.itemAt(id);
        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.itemType.isLive()) {
          if (cacheService != null) {
            cacheService.downloadItem(downloadItem.uri);
            return true;
          }

          Intent cacheIntent =
              new Intent("com.brivatec.songs.fatnahits.AudioCache.action.DOWNLOAD", null,
                         getApplicationContext(), AudioCacheService.class);

          cacheIntent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", downloadItem.uri);
          cacheIntent.putExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY", false);

          startService(cacheIntent);
          return true;
        }
      }

      return true;
    }

    case TrackListAdapter.GROUP_CANCEL_DOWNLOAD: {
      // Cancel a queued or running download.
      if (playlist != null && cacheService != null) {
        AudioItem cancelItem = playlist.itemAt(id);
        if (cancelItem != null) {
          AudioCacheService service = cacheService;
          String uri = cancelItem.uri;
          if (service.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.State state = service.cacheMap.getState(uri);
            // Only queued or running downloads are cancelled; the cancel carries the uri, a
            // timestamp and the current cache file name to the downloader.
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
              Intent cancelIntent =
                  new Intent("com.brivatec.songs.fatnahits.FileDownloader.action.CANCEL", null,
                             service.getApplicationContext(), FileDownloader.class);
              cancelIntent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", uri);
              cancelIntent.putExtra("com.brivatec.songs.fatnahits.extra.TIMESTAMP",
                                    System.currentTimeMillis());
              cancelIntent.putExtra("com.brivatec.songs.fatnahits.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFilename);
              service.startService(cancelIntent);
              return true;
            }
          }
        }
      }

      return true;
    }

    case TrackListAdapter.GROUP_PLAY:
    case TrackListAdapter.GROUP_RESUME:
      playTrack(id);
      getEventName();
      getActivityTitleForAnalytics();
      return true;

    case TrackListAdapter.GROUP_PAUSE:
      // Pause and stop act only when the service plays this playlist and the row's track is
      // available.
      if (audioService != null && playlist != null &&
          playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(id)) {
        audioService.trackIndex = 0;
        audioService.setAutoStart(false);
        Intent pauseIntent =
            new Intent(audioService.getPauseAction(), null, Audio537557.this,
                       audioService.getClass());

        startService(pauseIntent);
      }

      return true;

    case TrackListAdapter.GROUP_STOP:
      if (audioService != null && playlist != null &&
          playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(id)) {
        audioService.trackIndex = 0;
        audioService.setAutoStart(false);
        Intent stopIntent =
            new Intent(audioService.getStopAction(), null, Audio537557.this,
                       audioService.getClass());

        startService(stopIntent);
      }

      return true;

    // Rewinding the playing track seeks to the start and clears its stored progress; for any other
    // track only the stored progress is cleared, which needs the cache service.
    case TrackListAdapter.GROUP_REWIND:
      if (audioService != null && playlist != null) {
        boolean refreshPlaylist = false;

        if (playlist.matches(audioService.getPlaylist()) &&
            playlist.isAvailable(id)) {
          audioService.trackIndex = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);

          if (cacheService != null) {
            cacheService.setItemProgress(playlist.uriAt(id), 0);
          }

          refreshPlaylist = true;
        } else if (cacheService != null) {
          cacheService.setItemProgress(playlist.uriAt(id), 0);
          refreshPlaylist = true;
        }

        if (refreshPlaylist) {
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }

      return true;

    // Deletes through the bound cache service, or with a delete intent when it is not bound.
    case TrackListAdapter.GROUP_DELETE_DOWNLOAD: {
      if (playlist != null) {
        AudioItem deleteItem = playlist.itemAt(id);
        if (deleteItem != null) {
          if (cacheService != null) {
            cacheService.deleteItem(deleteItem.uri);
            return true;
          }

          Intent cacheIntent =
              new Intent("com.brivatec.songs.fatnahits.AudioCache.action.DELETE", null,
                         getApplicationContext(), AudioCacheService.class);

          cacheIntent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", deleteItem.uri);
          startService(cacheIntent);
          return true;
        }
      }

      return true;
    }

    default:
      return super.onContextItemSelected(item);
    }

    // Reached when a sound or share entry is picked while its switch is off, or a share could not
    // be built; the selection is still reported as handled.
    return true;
  }

  /**
   * A background of -1 leaves the control bar as it is; the text colour goes to applyThemeColors,
   * where -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlLayout != null) {
        musicControlLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Remove item. We don't want it showing up in an overflow menu.
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A spinner requested before the menu
    // existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * On return from the write-settings screen the pending request continues through
   * setSoundWithPermission, which may then ask for storage permission; without access it is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    boolean result = true;
    switch (itemId) {
    // Stores the scroll position before rebuilding the playlist so the list returns to the same
    // row.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();
      break;

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;

    // Shuffle items return false after applying, so the base class also sees the selection.
    case R.id.shuffle_mode_on:
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      result = false;
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      result = false;
      break;

    // Repeat items need a playlist; without one the selection goes to the base class.
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
      } else {
        result = false;
      }

      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
      } else {
        result = false;
      }

      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
      } else {
        result = false;
      }

      break;

    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent =
            new Intent(audioService.getStopAction(), null, this,
                       audioService.getClass());

        startService(stopIntent);
      }

      break;

    // Share text is the service's title and uri while it has a track, else the playlist's current
    // item, else a fallback using the accent colour's name.
    case R.id.share:
      String linkText = "";
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getTrackTitle();
        if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
          linkText = getString(R.string.listening_to, title);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.hasUri()) {
          if (linkText.length() > 0) {
            linkText += " ";
          }

          linkText += currentItem.uri;
        }
      } else if (playlist != null && playlist.currentIndex() != -1) {
        linkText = formatNowPlaying(playlist.currentItem());
      }

      if (linkText.length() == 0) {
        linkText = getString(R.string.listening_to,
                             ColorResolver.colorName(this, accentColor));
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
      startActivity(shareIntent);
      break;

    default:
      result = false;
      break;
    }

    if (result) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes; unknown repeat
   * modes check OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem shuffleIndicator = menu.findItem(R.id.shuffle_mode);
    if (shuffleIndicator != null) {
      SubMenu shuffleMenu = shuffleIndicator.getSubMenu();
      if (shuffleMenu != null) {
        int resId =
            (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                                         : R.id.shuffle_mode_on;

        MenuItem item = shuffleMenu.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatIndicator = menu.findItem(R.id.repeat_mode);
    if (repeatIndicator != null) {
      SubMenu repeatMenu = repeatIndicator.getSubMenu();
      if (repeatMenu != null) {
        RepeatMode mode = getRepeatMode();

        int resId;
        switch (mode) {
        case OFF:
        default:
          resId = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          resId = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          resId = R.id.repeat_mode_all;
          break;
        }

        MenuItem item = repeatMenu.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio537557_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * The info dialog's scroll offset is read from its live view only while it is showing; otherwise
   * the last stored value is kept.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();

        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  /**
   * Saving here keeps scroll and playback state even if the process is stopped before onStop.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Binds to the playback service with a start intent and to the cache service, and registers the
   * four local receivers unless they already are. refreshControls shows the idle state until the
   * connection callback fills in real values.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getStreamType(this);

    // bindRequested guards against a second bindService call while the first connection is still
    // pending. onStop unbinds a bound or pending connection and clears both flags.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent =
          new Intent("com.brivatec.songs.fatnahits.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.brivatec.songs.fatnahits.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    // cacheBound turns true only in the connection callback, so this check depends on that
    // callback having run.
    if (!cacheBound) {
      bindService(new Intent("com.brivatec.songs.fatnahits.AudioCache.action.START", null, this,
                             AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    if (cacheReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.brivatec.songs.fatnahits.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.DELETED");
      filter.addAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.LOADED");
      filter.addAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brivatec.songs.fatnahits.broadcast.STATE_CHANGED");
      filter.addAction("com.brivatec.songs.fatnahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.brivatec.songs.fatnahits.broadcast.POSITION_CHANGED");
      filter.addAction("com.brivatec.songs.fatnahits.broadcast.TRACK_CHANGED");
      filter.addAction("com.brivatec.songs.fatnahits.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.brivatec.songs.fatnahits.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.brivatec.songs.fatnahits.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction(
          "com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshControls();
  }

  /**
   * Cancels the sync, unbinds both services, unregisters all receivers and drops cached views,
   * undoing onStart so the screen gets no callbacks while stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save an expandable playlist unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio537557_PlaylistManager
        .isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound || bindRequested) {
      unbindService(playerConnection);

      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The next start looks these views up again.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Cancels a running info fetch so it does not post into a destroyed screen, and drops the
   * service reference.
   */
  @Override
  protected void onDestroy() {

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * For expandable playlists the ad is reloaded and the manager's last status decides: an expanded
   * playlist is expanded again, a saved one is reloaded with a 24-hour expiry.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.reload();
      PlaylistLoadStatus loadStatus = Audio537557_PlaylistManager
          .readStatus(this);
      if (loadStatus == PlaylistLoadStatus.EXPANDED) {
        expandPlaylist();
      } else if (loadStatus == PlaylistLoadStatus.SAVED) {
        long expiryMilliSecs = 24 * 60 * 60 * 1000; // 24 hours
        requestPlaylistLoad(expiryMilliSecs);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Marks that the system is keeping a non-configuration instance for the next screen.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Gives the base class this screen's layout.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Request codes 1–3 come from setSoundWithPermission; on a grant the matching sound is set for
   * the remembered track. The pending request is cleared in every case, including codes handled by
   * the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] results) {
    switch (requestCode) {
    case REQUEST_RINGTONE:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        setItemAsSound(pendingPermissionTrack, TYPE_RINGTONE);
      }

      break;

    case REQUEST_NOTIFICATION_SOUND:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        setItemAsSound(pendingPermissionTrack, TYPE_NOTIFICATION);
      }

      break;

    case REQUEST_ALARM_SOUND:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        setItemAsSound(pendingPermissionTrack, TYPE_ALARM);
      }

      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, results);
      break;
    }

    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * The info dialog's view is kept in trackInfoView for later filling; OK and cancel both mark it
   * closed. Cancelling the progress dialog cancels the running fetch and forgets its track.
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog result = null;
    AlertDialog.Builder builder = null;
    switch (id) {
    case DIALOG_TRACK_INFO:
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      builder = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int whichButton) {
                   showingTrackInfo = false;
                 }
               }
          )
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                   showingTrackInfo = false;
                 }
               }
          );

      result = builder.create();
      break;

    case DIALOG_GET_TRACK_INFO:
      ProgressDialog pDialog = new ProgressDialog(this);
      pDialog.setMessage(getString(R.string.getting_track_info));
      pDialog.setIndeterminate(true);
      pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            removeDialog(DIALOG_GET_TRACK_INFO);
          }
        }
      });

      result = pDialog;
      break;

    default:
      result = super.onCreateDialog(id);
    }

    return result;
  }

  /**
   * Fills the info dialog from the stored fields: each of artist, album, year, stream info and
   * description shows its heading, rule and text only when non-empty. For the progress dialog it
   * starts the right fetch for the pending track.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleTextView != null) {
        String title =
            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                ? trackInfoTitle
                : getString(R.string.track_has_no_title);
        titleTextView.setText(title);
      }

      View headingView = trackInfoView.findViewById(R.id.artist_heading);
      View lineView = trackInfoView.findViewById(R.id.artist_line);
      TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      headingView = trackInfoView.findViewById(R.id.album_heading);
      lineView = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      headingView = trackInfoView.findViewById(R.id.year_heading);
      lineView = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      headingView = trackInfoView.findViewById(R.id.description_heading);
      lineView = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);

          final ScrollView scrollView =
              (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll runs after the new text is laid out; scrolling earlier would
            // clamp to the old content height.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GET_TRACK_INFO) {
      // Without a pending track, as after a restore that lost it, the progress dialog is dismissed
      // through the handler.
      AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem == null) {
        if (handler != null) {
          handler.post(new DismissTrackInfoRunnable(this));
        }

        return;
      }

      if (audioItem.itemType.isLive()) {
        // Live streams: query the stream's metadata.
        if (!isNewHtml(audioItem.uri)) {
          showTrackInfo(audioItem, ShoutcastTrackInfo.empty());
        } else {
          pendingTrackInfoItem = audioItem;
          ShoutcastCallback callback = new ShoutcastCallback(this, audioItem);

          ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
          trackInfoTask = shoutcastInfoTask;

          shoutcastInfoTask.execute(audioItem.uri);
        }

        return;
      }

      pendingTrackInfoItem = audioItem;
      TrackInfoListener listener = new TrackInfoListener(this, audioItem);
      if (audioItem.isAsset()) {
        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
        trackInfoTask = assetInfoTask;
        // Example: asset folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or empty
        // folder opens the uri as is.
        try {
          String uri = audioItem.uri;
          // Asset paths are relative to the playlist's asset folder, if one is set. Restored
          // before the playlist has loaded, the folder is that of the manager's playlist.
          Playlist folderPlaylist =
              playlist != null ? playlist : Audio537557_PlaylistManager.getCurrentPlaylist();
          String prefix = folderPlaylist != null ? folderPlaylist.assetFolder : null;
          if (prefix != null && !"".equals(prefix)) {
            uri = prefix + '/' + uri;
          }
          assetInfoTask.execute(getAssets().openFd(uri));
        } catch (IOException e) {
          e.printStackTrace();
          trackInfoTask = null;
          pendingTrackInfoItem = null;
          if (handler != null) {
            handler.post(new TrackInfoFailure(this, audioItem));
          }

          return;
        }
      } else {
        // Any other track is read from its uri by the stream info task.
        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
        trackInfoTask = streamInfoTask;

        streamInfoTask.execute(audioItem.uri);
      }
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent screen class names come from a resource array used by the base class for navigation.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Decided by the shared navigation helper for the given layout style.
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * After the base class's delayed ad handling, the banner is loaded into the same layout used in
   * onCreate.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, bannerLayout);
  }
}
