/*
 * Keeps a map of downloaded audio items, keyed by source URI, inside an Android service, and
 * persists it to named cache files through separate loader, saver and updater components started
 * by intent. Clients either bind and call the AudioCacheApi methods or send start intents.
 * download starts a FileDownloader job under a foreground notification, and the receivers for the
 * helpers' local broadcasts update item status, release the notification when the activeDownloads
 * count reaches zero, and then request a save. The static cacheMaps table keeps maps for other
 * filenames alive across cache switches, and the saver is sent only a filename, for which a map is
 * registered there first. A save is issued only when lastUpdateTime, stamped by status changes and
 * loads, is newer than lastSavedTime.
 */
package com.brivatec.songs.fatnahits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Broadcasts sent through LocalBroadcastManager are delivered on the main thread, the same thread
 * as onStartCommand and the lifecycle callbacks, so the receivers and intent handlers below read
 * and write these fields in turn.
 */
public class AudioCacheService extends Service implements AudioCacheApi{
    /**
     * Name of the cache file that cacheMap belongs to. It is empty until switchCache sets it,
     * serves as the fallback when a save or load intent carries no filename, and is compared with
     * the tag on download broadcasts to decide whether a result belongs to the current map.
     */
    String currentFilename = "";
    /**
     * Static, so it outlives any single service instance within the process. A ConcurrentHashMap
     * rejects null keys and values, which is why registerCacheMap filters empty names and turns a
     * null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the load in flight. loadFile will not start a second load for the same name while it
     * is set, and the loader receivers clear it when that load ends for a non-merge request.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. startSaving drops a request for the same name while it is set,
     * and each saver outcome for that name clears it.
     */
    private String savingFilename;
    /**
     * A filename to load once the save in flight ends. The saver receivers load it and clear it,
     * and loadFile also clears it when it starts that file's load itself.
     */
    private String queuedFilename = "";
    /**
     * Wall-clock millis of the last change to the current map. Example: a status change at 5000
     * after a save confirmed with request time 4000 gives 5000 > 4000, so the next saveCurrent
     * writes again.
     */
    private long lastUpdateTime;
    /**
     * Starts at 0, so any change made before the first confirmed save counts as unsaved.
     */
    private long lastSavedTime;
    /** When the save in flight was asked for; a confirmed save counts changes up to then. */
    private long saveRequestTime;

    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy. The null checks there keep one registration per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate, and every broadcast helper sends through it, so no helper may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Used for progress updates that replace the foreground notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the foreground notification and the progress updates share one
     * builder whose content text and progress are overwritten each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. download raises it, and the
     * completion, cancel and error handlers lower it. Whenever it drops to zero or below it is
     * clamped to 0, the current cache is saved if it changed, and the notification is removed.
     */
    private int activeDownloads;

    /**
     * Receives each status change after the local broadcast, when non-null.
     */
    private AudioCacheApi.Listener externalListener;

    /**
     * Stores the map for a filename, or removes it when the map is null; null or empty names are
     * ignored. Example: registerCacheMap with a name and null drops that name's map, so the next
     * switchCache to it builds a fresh map and reloads the file.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // Created on first registration; the table being static means it survives service
            // restarts within the process.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Given to every map this service creates or adopts. Deletions the map performs itself then
     * report DELETED, or an ERROR broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String item, String path, boolean success) {
            if (success) {
                broadcastDeleted(item, path);
            }
            else {
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map in use. The initializer supplies only the delete listener; statusListener is
     * attached in onCreate or switchCache. onDestroy sets this to null, which is why every
     * accessor checks it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);

    /**
     * Every status change stamps lastUpdateTime, which is what marks the cache as needing a save.
     * It then broadcasts STATUS_CHANGE and forwards the change to externalListener.
     */
    private AudioCacheApi.Listener statusListener = new AudioCacheApi.Listener() {
        @Override
        public void onStatusChanged(String item, CacheItem.State status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(AudioCacheService.this, item, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(item, status);
            }
        }
    };

    /**
     * Reads the flag that markNotFound writes to the private preference file, under the key
     * notfound_ followed by the filename. It returns false for an empty name or a name never
     * marked. The caller must pass a non-null filename.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPref =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                return sharedPref
                        .getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Requests a save of currentFilename only when a change is newer than the last confirmed save.
     * It is called wherever the download count reaches zero, and from onDestroy.
     */
    private void saveCurrent() {
        if (isChangedSinceSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Ignores null or empty names and a null map. While a save of the same name is in flight the
     * request is dropped rather than queued; changes made meanwhile stay newer than
     * saveRequestTime, so a later saveCurrent writes them.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // Comparing with savingFilename lets saves of different files overlap but never two
            // saves of one file.
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered before the intent is sent, because only the filename
                // travels in the intent.
                registerCacheMap(filename, map);
                saveIntent.putExtra("com.brivatec.songs.fatnahits.extra.FILENAME", filename);
                savingFilename = filename;
                // Stamped before the start, so a change arriving while the save runs is newer than
                // the value that SAVED copies into lastSavedTime.
                saveRequestTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later, and plain
                // startService before that.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Sets notfound_ plus the filename to true. apply updates the in-memory preferences at once
     * and writes to disk later, so isNotFound in this process sees the mark immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The comparison is strict, so equal stamps count as saved, as happens right after a confirmed
     * save with no later change.
     */
    private boolean isChangedSinceSave() {
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * Uses channel id audio_cache, which onCreate creates on Android O and later. setOnlyAlertOnce
     * keeps repeated progress updates silent, and setOngoing stops the user from swiping the
     * notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Items handed to the downloader and not yet finished. The set is replaced by null whenever it
     * empties, so every reader checks for null. It stops download from queuing the same item
     * twice.
     */
    private Set<String> pendingDownloads;

    /**
     * Adding an item that is already present changes nothing, since this is a set.
     */
    private void addPendingDownload(String item) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(item);
    }

    /**
     * This and the following item accessors forward to cacheMap. After onDestroy has cleared it
     * they do nothing, or return false, an empty path or CacheItem.empty().
     */
    public final void setItemProgress(String item, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(item, progress);
        }
    }

    public final void setItemStatus(String item, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setStatus(item, status);
        }
    }

    public final void setItemFlag(String item, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(item, flag);
        }
    }
    public final boolean hasItem(String item) {
        if (cacheMap != null) {
            return cacheMap.contains(item);
        }
        return false;
    }

    public final boolean isItemCached(String item) {
        if (cacheMap != null) {
            return cacheMap.isCached(item);
        }
        return false;
    }

    public final String getItemPath(String item) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(item);
        }
        return "";
    }

    public final CacheItem getItem(String item) {
        if (cacheMap != null) {
            return cacheMap.getItem(item);
        }
        return CacheItem.empty();
    }

    /**
     * A plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean downloadItem(String item) {
        return download(item, false, false, null);
    }

    /**
     * Returns false when there is no map, the item is null or empty, ConnectivityCheck reports no
     * connection, or the item is not cached. Otherwise it returns true even if the path is empty
     * or the delete later fails, because the outcome arrives through the DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteItem(final String item) {

        if (cacheMap != null && item != null && item.length() > 0 && ConnectivityCheck.isConnected()) {
            if (cacheMap.isCached(item)) {
                final String path = cacheMap.getItemPath(item);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The deletion runs asynchronously. The flag and status are reset, and
                        // DELETED is broadcast, only after the delete succeeds, in the map that
                        // held the item even if the service is destroyed by then.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    map.setFlag(item, false);
                                    map.setStatus(item, CacheItem.State.READY);
                                    broadcastDeleted(item, path);
                                }
                                else {
                                    broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    }
                    else {
                        // A cached entry whose file is already gone is reset at once, with no
                        // DELETED broadcast.
                        cacheMap.setFlag(item, false);
                        cacheMap.setStatus(item, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current map under whatever filename is given, not only under currentFilename.
     */
    final void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Makes the map for filename current. With no registered map, a new empty one becomes current
     * at once and loadFile fills it in the background. With a registered map, that map is adopted
     * and given this service's listeners; with merge set, the previous map is first passed to its
     * mergeFrom.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
            cacheMap.listener = statusListener;
            // Registering before loadFile means a second switch to the same name reuses this map
            // instead of creating another.
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            map.deleteListener = cacheDeleteListener;
            map.listener = statusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                // mergeFrom is called on the adopted map with the old map as argument, so entries
                // move from the previous map into the one for filename.
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set after the map changes in both branches, so download broadcasts tagged with this name
        // are treated as current from now on.
        currentFilename = filename;
    }

    /**
     * Starts the loader with plain startService, not as a foreground service, allowing one load
     * per name at a time; a null or empty name is ignored. Starting the load of the queued name
     * also clears the queue.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.brivatec.songs.fatnahits.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * If the item is already pending, the call returns true and nothing else happens. Otherwise
     * the foreground notification is raised and activeDownloads is incremented before the item is
     * checked, and released again when no download is queued. It returns true when the file is
     * already cached (unless overwrite is set) or when a download was queued.
     */
    public final boolean download(String item, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {

        boolean queued = false;
        // Checked before the notification and counter are touched, so a repeated request neither
        // raises activeDownloads nor needs a release.
        if (isPendingDownload(item)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Raised before anything is checked, so every path below that does not queue must lower it
        // again. The queued path leaves it raised until a completion, cancel or error broadcast
        // releases it.
        activeDownloads += 1;
        // Entering the foreground on each call keeps the service running while downloads are
        // active; the same notification id is used every time.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && item != null && item.length() > 0) {
            // With overwrite set this check is skipped, and a cached item is downloaded again.
            if (!overwrite && cacheMap.isCached(item)) {
                String path = cacheMap.getItemPath(item);
                File file = new File(path);
                // A cached entry whose file is missing falls through to a new download.
                if (file.exists()) {
                    cacheMap.setStatus(item, CacheItem.State.READY);
                    broadcastAlreadyInCache(item, path);
                    // The same release sequence as at the end of the method, repeated because this
                    // path returns early with true.
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if (ConnectivityCheck.isConnected()) {
                cacheMap.setStatus(item, CacheItem.State.QUEUED);
                // mkdirs creates the cache directory and any missing parents. Its result is not
                // checked, and it also returns false when the directory already exists.
                new File(cacheMap.getDirectory()).mkdirs();
                // The new path is stored on the map first, so the TO_PATH extra below is read back
                // from the map.
                String path = cacheMap.createItemPath(item);
                cacheMap.setPath(item, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", item);
                downloadIntent.putExtra("com.brivatec.songs.fatnahits.extra.TO_PATH",
                        cacheMap.getItemPath(item));
                downloadIntent.putExtra("com.brivatec.songs.fatnahits.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY", autoplay);
                // Tags the job with the cache file that is current now. FileDownloaderReceiver
                // compares this tag with currentFilename when the job ends, to decide whether the
                // result updates this map or goes to AudioCacheUpdater.
                downloadIntent.putExtra("com.brivatec.songs.fatnahits.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.brivatec.songs.fatnahits.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The overwrite argument only decides whether the cache check above is skipped;
                // the downloader always receives false here.
                downloadIntent.putExtra("com.brivatec.songs.fatnahits.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.brivatec.songs.fatnahits.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // Marked pending only after the downloader has been started; from here the count
                // stays raised until a result broadcast arrives.
                addPendingDownload(item);
                queued = true;
            }
        }
        // Reached when there is no map, the item is null or empty, or there is no connection. The
        // count is released and false is returned.
        if (!queued) {
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
            }
        }
        return queued;
    }

    /**
     * Returns false both when the set is absent and when the item is null.
     */
    final boolean isPendingDownload(String item) {
        return pendingDownloads != null && item != null && pendingDownloads.contains(item);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder over this instance, through which bound clients reach
        // the AudioCacheApi methods.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on earlier versions NotificationCompat
        // ignores the channel id given to the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // Together with IMPORTANCE_LOW, these settings keep the download notification quiet,
            // hide it on the lock screen and give it no badge.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Ensures the status listener below is attached to a map owned by this service, not to the
        // shared EMPTY_MAP.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }
        // Attached here because the field initializer supplies only the delete listener.
        cacheMap.listener = statusListener;

        // All four receivers register with LocalBroadcastManager, so they see only broadcasts sent
        // within this process.
        if (downloaderReceiver == null) {
            // Covers each FileDownloader action that FileDownloaderReceiver handles: start,
            // progress, completion, cancel and error.
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.brivatec.songs.fatnahits.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.brivatec.songs.fatnahits.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.brivatec.songs.fatnahits.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.brivatec.songs.fatnahits.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.brivatec.songs.fatnahits.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,
                        downloaderReceiverFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.brivatec.songs.fatnahits.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.brivatec.songs.fatnahits.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.brivatec.songs.fatnahits.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,
                        saverReceiverFilter);
                // Starts the instance with no save in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.brivatec.songs.fatnahits.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.brivatec.songs.fatnahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.brivatec.songs.fatnahits.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.brivatec.songs.fatnahits.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,
                        loaderReceiverFilter);
                // Starts the instance with no load in flight.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.brivatec.songs.fatnahits.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.brivatec.songs.fatnahits.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.brivatec.songs.fatnahits.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,
                        updaterReceiverFilter);
            }
        }
    }

    /**
     * Receivers are removed before saveCurrent runs, so the result of a save started here never
     * reaches this instance and lastSavedTime does not advance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was cleared above, so an unfinished earlier save cannot block this one.
        saveCurrent();
        if (cacheMap != null) {
            // The map may still be held in cacheMaps. Detaching both listeners stops it from
            // calling back into a destroyed service.
            cacheMap.listener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START only brings the service up and does
        // nothing further.
        String action = intent.getAction();
        if (!action.equals("com.brivatec.songs.fatnahits.AudioCache.action.START")) {
            if (action.equals("com.brivatec.songs.fatnahits.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFilename. If both are empty,
                // saveFile ignores the request.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the
                // last confirmed save.
                boolean changedOnly = intent.getBooleanExtra("com.brivatec.songs.fatnahits.extra.ONLY_IF_CHANGED", false);
                if (!changedOnly || isChangedSinceSave()) {
                    saveFile(filename);
                }
            }
            else if (action.equals("com.brivatec.songs.fatnahits.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // loadFile skips a name whose load is already in flight.
                loadFile(filename);
            }
            else if (action.equals("com.brivatec.songs.fatnahits.AudioCache.action.SET_ITEM")) {
            }
            else if (action.equals("com.brivatec.songs.fatnahits.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FROM_URI");
                // The result is ignored; clients learn the outcome through the broadcasts.
                download(
                        uri,
                        intent.getBooleanExtra("com.brivatec.songs.fatnahits.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY_INTENT"));
            }
            else if (action.equals("com.brivatec.songs.fatnahits.AudioCache.action.DELETE")) {
                String uri = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FROM_URI");
                // The result is ignored as well; the outcome arrives through DELETED or ERROR.
                deleteItem(uri);
            }

        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start or bind.
        return START_NOT_STICKY;
    }

    /**
     * Static, and needs the service only for its broadcastManager. The status is sent by enum
     * name, which CacheItem.State.valueOf turns back into the constant.
     */
    private static void broadcastStatusChange(AudioCacheService service, String item, CacheItem.State status) {
        Intent intent = new Intent();
        intent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.STATUS", status.name());
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FILE", item);
        service.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the downloader receiver when a job starts, with the source URI and the target
     * path.
     */
    private static void broadcastDownloading(AudioCacheService service, String item, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", item);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.TO_PATH", path);
        service.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only from the saver receiver, once the saved filename matches the save in flight.
     */
    private static void broadcastSaved(AudioCacheService service, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FILENAME", filename);
        service.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations, so only the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String item, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", item);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message. It is used when a save, load or download fails
     * without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String item, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", item);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, with the item in FILE and the text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String item, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FILE", item);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download, instead of starting a job, when a cached item's file still exists.
     */
    final void broadcastAlreadyInCache(String item, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", item);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge-and-delete load alike.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivatec.songs.fatnahits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts when a download finished
     * for a cache file other than the current one. Each outcome releases the item's share of
     * activeDownloads only while the item is still pending. The downloader receiver has already
     * removed the item, so the release is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("com.brivatec.songs.fatnahits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String item = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.KEY");
                if (item != null && item.length() > 0) {
                    String path = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY", false);
                    // Autoplay also fires from here, using the PendingIntent carried through the
                    // copied downloader extras; a PendingIntent that was cancelled is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    if (isPendingDownload(item)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(item);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(item, path);

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Not pending: only the DOWNLOADED broadcast is repeated, with no change
                        // to the count.
                        broadcastDownloaded(item, path);
                    }
                }
            }
            else if ("com.brivatec.songs.fatnahits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error only release the pending entry and the count; no status
                // change or broadcast is made for another cache's item.
                final String item = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.KEY");
                if (item != null && item.length() > 0) {
                    if (isPendingDownload(item)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(item);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.brivatec.songs.fatnahits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String item = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.KEY");
                if (item != null && item.length() > 0) {
                    if (isPendingDownload(item)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(item);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            // The tag set by download. isCurrent is true only when the job was started for the
            // cache file that is current now.
            String filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            String item;
            if ("com.brivatec.songs.fatnahits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                item = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    // A job for another cache file still updates this map when the map holds an
                    // entry for the same URI.
                    if (isCurrent || cacheMap.contains(item)) {
                        String path = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.TO_PATH");
                        cacheMap.setStatus(item, CacheItem.State.DOWNLOADING);
                        // Adds the item if download did not already mark it pending.
                        addPendingDownload(item);
                        broadcastDownloading(AudioCacheService.this, item, path);
                    }
                }
            }
            if ("com.brivatec.songs.fatnahits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                item = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (isCurrent || cacheMap.contains(item)) {
                        String path = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.TO_PATH");
                        cacheMap.setFlag(item, true);
                        cacheMap.setStatus(item, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.brivatec.songs.fatnahits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the item is removed from pendingDownloads below, since
                        // afterwards the check would always be false.
                        boolean adjustActive = isCurrent || isPendingDownload(item);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(item);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(item, path);
                        // Example: with two downloads queued the count is 2. The first DOWNLOADED
                        // brings it to 1 and keeps the notification; the second brings it to 0,
                        // which saves the map and leaves the foreground.
                        if (adjustActive) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                item != null && item.length() > 0 &&
                                path != null && path.length() > 0) {
                            // Every downloader extra, autoplay included, is copied onto the
                            // updater intent; the filename, key and path are put after the copy,
                            // so these values win.
                            Intent updaterIntent = new Intent("com.brivatec.songs.fatnahits.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.brivatec.songs.fatnahits.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.brivatec.songs.fatnahits.extra.KEY", item);
                            updaterIntent.putExtra("com.brivatec.songs.fatnahits.extra.PATH", path);
                            // Started in the foreground like the saver. The updater's result comes
                            // back through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.brivatec.songs.fatnahits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                item = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (isCurrent || cacheMap.contains(item)) {
                        // Both counts default to 0 when their extra is absent.
                        long progress = intent.getLongExtra("com.brivatec.songs.fatnahits.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brivatec.songs.fatnahits.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        }
                        else {
                            // Only the last path segment is shown: for /data/cache/song.mp3 the
                            // text becomes song.mp3. A forward slash is looked for first, and a
                            // backslash only when there is none.
                            int slashPos = path.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = path.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                path = path.substring(slashPos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Notifying with the id used by startForeground replaces the foreground
                        // notification in place instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.brivatec.songs.fatnahits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                item = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (isCurrent || cacheMap.contains(item)) {
                        // The status is recorded only for a map that knows the item; the release
                        // below does not depend on that.
                        cacheMap.setStatus(item, CacheItem.State.CANCELLED);
                    }
                    // Released even when the cache was switched away from the item's file.
                    if (isCurrent || isPendingDownload(item)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(item);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brivatec.songs.fatnahits.FileDownloader.broadcast.ERROR".equals(action)) {
                item = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (isCurrent || cacheMap.contains(item)) {
                        // Like the other branches, the status is set only when this map is current
                        // for the job or already holds the item.
                        cacheMap.setStatus(item, CacheItem.State.ERROR);
                        String message = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.ERROR_MESSAGE");
                        // A downloader message is sent in the FILE extra, with no item attached.
                        // Without a message the plain broadcastError is sent.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.brivatec.songs.fatnahits.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.brivatec.songs.fatnahits.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // Released even when the cache was switched away from the item's file.
                    if (isCurrent || isPendingDownload(item)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(item);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the save in flight and ignores results for other names. Each
     * matching outcome clears savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            String filename;
            if ("com.brivatec.songs.fatnahits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // This is the only place lastSavedTime advances, so a cancelled or failed save
                    // leaves the cache marked as changed, as does a change made after the request.
                    lastSavedTime = saveRequestTime;
                    broadcastSaved(AudioCacheService.this, filename);
                    savingFilename = "";
                    // The queued load waits until the save ends, whether it succeeded, was
                    // cancelled or failed.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.brivatec.songs.fatnahits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
                // A cancelled save leaves lastSavedTime unchanged, so the cache still counts as
                // changed.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.brivatec.songs.fatnahits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A normal LOADED is applied only for the current filename. A
     * MERGE_AND_DELETE load folds another cache file into the current map and removes it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            String filename;
            if ("com.brivatec.songs.fatnahits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge-and-delete load never clears loadingFilename here; its failures are
                    // handled separately below.
                    boolean shouldDelete = intent.getBooleanExtra("com.brivatec.songs.fatnahits.extra.MERGE_AND_DELETE", false);
                    if (shouldDelete) {
                        // Merge the loaded map into the current cache, then delete the loaded file.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map must already be registered under its own name. If it
                            // is not, nothing happens and LOADED is not broadcast.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = cacheDeleteListener;
                                    map.listener = statusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        // mergeFrom runs on the loaded map with the current map as
                                        // argument. The loaded map then replaces the current one
                                        // and is registered under currentFilename.
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not checked; the file is marked not
                                    // found below in either case.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    }).execute(path);
                                }

                                // After this, isNotFound reports true for the merged file's name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Drops the old name from the registry; the merged map stays
                                    // registered under currentFilename.
                                    cacheMaps.remove(filename);
                                }
                                // Stamping the update time makes the merged map count as unsaved,
                                // so the next saveCurrent writes it under currentFilename.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A LOADED for a name that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered under this name, passing the map that was
                            // current to its mergeFrom.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Stamped so that the loaded and merged map counts as changed and is
                            // written on the next saveCurrent.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.brivatec.songs.fatnahits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
                // Only the cancellation of the load in flight is reported and clears it.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.brivatec.songs.fatnahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only marked not found, with no
                // error broadcast.
                boolean shouldDelete = intent.getBooleanExtra("com.brivatec.songs.fatnahits.extra.MERGE_AND_DELETE", false);
                if (shouldDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.brivatec.songs.fatnahits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FILENAME");
                boolean shouldDelete = intent.getBooleanExtra("com.brivatec.songs.fatnahits.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads send nothing. Other errors broadcast ERROR
                // only for the load in flight, which is then cleared.
                if (!shouldDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
