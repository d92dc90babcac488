/*
 * Receives the tags looked up for the captured item and copies them, or blanks when the lookup
 * returned null, into the activity's track info fields. It then clears the running lookup and the
 * pending item, and opens the track info dialog.
 */
package com.brivatec.songs.fatnahits;

final class TrackInfoListener implements TrackInfoCallback {

	final Audio537557 activity;
	final AudioItem item;

	TrackInfoListener(Audio537557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is dismissed before the track info dialog opens with the new fields.
		activity.removeDialog(Audio537557.DIALOG_GET_TRACK_INFO);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// A tag lookup has no Shoutcast line, so the field is blanked and an earlier stream's
		// status does not show.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(Audio537557.DIALOG_TRACK_INFO);
	}
	
}
