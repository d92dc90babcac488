/*
 * Downloads one URI per queued intent to a file path on the IntentService worker thread, holding a
 * Wi-Fi lock while it runs, and reports each stage as a local broadcast (DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR, CANCELLED). Each broadcast carries the starting intent's extras plus the URI.
 * onHandleIntent stores the current URI and timestamp in volatile fields. onStartCommand runs on
 * the main thread and compares a cancel request against those fields, then sets the cancelled
 * flags that the current ProgressListener hands back to DownloadUtils from onProgress. onCreate
 * must set broadcastManager before any broadcast can be sent.
 */
package com.brivatec.songs.fatnahits;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	LocalBroadcastManager broadcastManager;

	/**
	 * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set from the main thread by a matching cancel or by onDestroy, and reset at the start of
	 * each handled intent.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for every download and kept here so that a cancel arriving mid-download can reach
	 * the running listener.
	 */
	ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns null for null arguments or after an IOException, once ERROR has been broadcast. When
	 * toPath is a directory, the file name is guessed from the URI, so a URI ending in song.mp3
	 * gives dir/song.mp3. An existing file with overwrite false is returned without downloading,
	 * and the caller then reports it as DOWNLOADED.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent sourceIntent) {
		if (fromUri == null || toPath == null)
			return null;
		File file = new File(toPath);
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		if (!overwrite && file.exists())
			return file;

		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
			.getSystemService(WIFI_SERVICE))
			.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"Andromo-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock however
				// it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (final UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			try {
				String toFile = file.getAbsolutePath();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.brivatec.songs.fatnahits.FileDownloader.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null)
					broadcastIntent.putExtras(sourceIntent.getExtras());
				broadcastIntent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.brivatec.songs.fatnahits.extra.TO_PATH", toFile);
				broadcastManager.sendBroadcast(broadcastIntent);
				// The listener is created before the download starts so that onStartCommand or
				// onDestroy can flag it while DownloadUtils is running.
				progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
				DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
				return file;
			} catch (final IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), sourceIntent);
				return null;
			}
		} finally {
			// Runs on every exit path, including the early return of the file and the IOException
			// path.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
	}

	private void broadcastCancelled(final String fromUri, final Intent sourceIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brivatec.songs.fatnahits.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
		broadcastIntent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private final class ProgressListener implements DownloadUtils.DownloadListener {
		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;
		volatile boolean cancelled;

		ProgressListener(final String fromUri, final Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		// Progress step: 5% of the total size, but never less than 2 MiB
		@Override
		public final int getChunkSize() {
			// With a total of 104,857,600 bytes the step is 5,242,880. With 10,485,760 bytes, 5%
			// is 524,288, so 2,097,152 is used. Before setTotalBytes is called, totalBytes is 0
			// and the step is 2,097,152.
			return Math.max((int) (totalBytes * .05), 2097152);
		}

		@Override
		public final boolean onProgress(final long progress) {
			// After a cancel no further PROGRESS broadcasts are sent, and true is returned to
			// DownloadUtils.
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progress, totalBytes, sourceIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * total is whatever the listener received via setTotalBytes, or 0 if that was never called.
	 */
	private void broadcastProgress(final String fromUri, final long progress, long total, final Intent sourceIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brivatec.songs.fatnahits.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
		broadcastIntent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.brivatec.songs.fatnahits.extra.PROGRESS_BYTES", progress);
		broadcastIntent.putExtra("com.brivatec.songs.fatnahits.extra.TOTAL_BYTES", total);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent sourceIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.brivatec.songs.fatnahits.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
		broadcastIntent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.brivatec.songs.fatnahits.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running download so that its next onProgress reports the cancel.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel was handled in onStartCommand; it is queued only so that the service stops once
		// the downloads queued before it are done.
		if ("com.brivatec.songs.fatnahits.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// One service instance handles queued intents in turn, so a cancel of the previous
		// download must not carry over.
		cancelled = false;
		fromUri = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.brivatec.songs.fatnahits.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.brivatec.songs.fatnahits.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.brivatec.songs.fatnahits.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked after the download returns, so a cancelled download reports CANCELLED instead of
		// DOWNLOADED, even when a file was returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// A null file here means ERROR has already been broadcast inside downloadFile.
		if (file != null) {
			String toFile = file.getAbsolutePath();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.brivatec.songs.fatnahits.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				broadcastIntent.putExtras(intent.getExtras());
			broadcastIntent.putExtra("com.brivatec.songs.fatnahits.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.brivatec.songs.fatnahits.extra.TO_PATH", toFile);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.getAction() != null && intent.getAction().equals("com.brivatec.songs.fatnahits.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.brivatec.songs.fatnahits.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.brivatec.songs.fatnahits.extra.TIMESTAMP", 0);
				boolean proceed = true;
				// A cancel stamped earlier than the running download is ignored. For example, a
				// cancel at 100 against a download at 200 does not proceed, while a zero on either
				// side skips the check.
				if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
					proceed = false;
				}
				// Parsed as a null URI OR (a non-empty matching URI AND proceed). A null URI
				// therefore cancels whatever is running, without any timestamp check, and an empty
				// string never matches.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && proceed) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					// Reports the URI of the running download, since the cancel intent's URI may
					// be null.
					broadcastCancelled(this.fromUri, intent);
				}
			}
		}
		// Cancel intents still reach the base class, so they are queued behind the downloads asked
		// for before them, and the service stops after the last of these.
		return super.onStartCommand(intent, flags, startId);
	}
}
