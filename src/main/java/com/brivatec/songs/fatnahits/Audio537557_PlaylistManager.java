/*
 * Background service that loads, expands and saves a playlist on the IntentService worker thread,
 * one queued intent at a time. onHandleIntent dispatches on the action: a load goes through
 * loadPlaylist, an expand builds a PlaylistExpander from string-array resources, and a save goes
 * through savePlaylist. Each step records a PlaylistLoadStatus in SharedPreferences through
 * updateStatus before it sends a local broadcast. The static currentPlaylist is shared state: a
 * load sets it, an expand reads and replaces it, and a save writes it out. Cancel requests are
 * handled in onStartCommand on the main thread, so they reach the work already running instead of
 * waiting in the queue.
 */
package com.brivatec.songs.fatnahits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio537557_PlaylistManager extends IntentService {

	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio537557_PlaylistManager() {
		super("Audio537557_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent built without this
	 * extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, context, Audio537557_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}
	
	private static final String ACTION_BASE = "com.brivatec.songs.fatnahits.Audio537557.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_BASE = "com.brivatec.songs.fatnahits.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast actions reuse ACTION_BASE, so they share the prefix returned by getActionPrefix.
	 */
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * Preferences file and key that hold the name of the last status, so the static helpers can
	 * read it without a service instance.
	 */
	private static final String SP_NAME = "com.brivatec.songs.fatnahits.Audio537557.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	
	/**
	 * Static so it outlives single service instances in the process; set by a load, by an expand
	 * or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * Returns a playlist only when the store finished without failing and is young enough; then
	 * the status becomes FRESH. Example: maxAge of one day and a file timestamp two days old give
	 * STALE and null, and so does a timestamp in the future (negative age). A busy or failed store
	 * returns null without changing the status, leaving the LOADING set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				long loadTime = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isBusy() && store.state != Playlist.PlaylistStore.PlaylistStoreState.FAILED) {
					long age = loadTime - store.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
							updateStatus(PlaylistLoadStatus.STALE);
							return null;
					}
					Playlist ret = new Playlist(store, this);
					updateStatus(PlaylistLoadStatus.FRESH);
					// AudioService is told before the caller broadcasts the load.
					AudioService.onPlaylistLoaded(ret);
					return ret;
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistLoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * The stored text comes from name() in updateStatus; UNKNOWN is returned when nothing has been
	 * stored yet.
	 */
	static PlaylistLoadStatus readStatus(ContextWrapper context) {
		PlaylistLoadStatus ret = PlaylistLoadStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SP_KEY_STATUS))
			ret = PlaylistLoadStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistLoadStatus.UNKNOWN.name()));
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename up front with ERROR_SAVING. The file is
	 * written in the app's private storage, and the store state moves from SAVING to DONE, or to
	 * FAILED with the IOException rethrown to the outer catch.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistLoadStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		if (store == null) return;
		try {
			store.state = Playlist.PlaylistStore.PlaylistStoreState.SAVING;
			DataOutputStream output = null;
			try {
				output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				store.write(output);
				store.state = Playlist.PlaylistStore.PlaylistStoreState.DONE;
			} catch (IOException ioe) {
				store.state = Playlist.PlaylistStore.PlaylistStoreState.FAILED;
				throw ioe;
			} finally {
				// Flush runs in a try and close in its finally, so the stream is closed even when
				// flush throws; that exception then reaches the outer catch.
				if (output != null) {
					try {
						output.flush();
					} finally {
						output.close();
					}
				}
			}
			// Reached only when writing, flushing and closing all succeeded.
			updateStatus(PlaylistLoadStatus.SAVED);
			Intent bc = new Intent();
			bc.setAction(BROADCAST_PLAYLIST_SAVED);
			bc.addCategory(Intent.CATEGORY_DEFAULT);
			bc.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bc);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value at once; the volatile field is
	 * also set because broadcastError reads it.
	 */
	private void updateStatus(PlaylistLoadStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is whatever updateStatus set last, so each caller updates the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bc = new Intent();
		bc.setAction(BROADCAST_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bc.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bc);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * while no service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistLoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistLoadStatus status = readStatus(context);
		return status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistLoadStatus status = readStatus(context);
		return status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this service goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is still loading is marked CANCELLED, but not while the status is SAVING,
		// so a save in progress is not flagged.
		if (status != PlaylistLoadStatus.SAVING &&
				store != null && (store.state == Playlist.PlaylistStore.PlaylistStoreState.LOADING ||
						store.state == Playlist.PlaylistStore.PlaylistStoreState.SAVING)) {
			store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if (expander != null && (expander.expanderState == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING ||
				expander.expanderState == Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistLoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies when the extra is missing; createLoadIntent always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistLoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a cancel or a store that is still busy yields
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (store != null && store.isBusy()) ||
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistLoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bc = new Intent();
							bc.setAction(BROADCAST_PLAYLIST_LOADED);
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							bc.putExtra(EXTRA_FILENAME, filename);
							bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bc);
						}
					} else {
						Intent bc = new Intent();
						bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing was loaded, such as STALE
						// or NOT_FOUND.
						bc.putExtra(EXTRA_STATUS, status.name());
						bc.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bc);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistLoadStatus.EXPANDING);
				// Expanding works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first; without one the status becomes ERROR_EXPANDING.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = unexpandedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						updateStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.url);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								expander.title = unexpandedPlaylist.title;
								expander.author = unexpandedPlaylist.author;
								expander.description = unexpandedPlaylist.description;
								expander.metadata = unexpandedPlaylist.metadata;
								expandedPlaylist = expander.
										setTracks(files, titles, descriptions, types).
										expand();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even when expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistLoadStatus.EXPANDED);
						// Order: AudioService is told, currentPlaylist is replaced, the broadcast
						// goes out, and then the expanded playlist is saved if requested.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent bc = new Intent();
							bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bc.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bc);
						}
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistLoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after checking its arguments and saves whatever
				// currentPlaylist holds.
				updateStatus(PlaylistLoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
