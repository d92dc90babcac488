package com.brivatec.songs.fatnahits;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of track details.
 */
final class Audio537557$19 implements Runnable {

	final Audio537557 outer;

	Audio537557$19(Audio537557 paramAudio537557) {
		this.outer = paramAudio537557;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
	
}
