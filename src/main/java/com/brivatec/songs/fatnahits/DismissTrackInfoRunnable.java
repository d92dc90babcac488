package com.brivatec.songs.fatnahits;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast instead of track details.
 */
final class DismissTrackInfoRunnable implements Runnable {

	final Audio537557 activity;

	DismissTrackInfoRunnable(Audio537557 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// removeDialog also drops the dialog's saved instance, so the dialog is built anew the
		// next time it is shown.
		activity.removeDialog(Audio537557.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
