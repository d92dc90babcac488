package com.brivatec.songs.fatnahits;

/**
 * Shows the track info dialog for the item with only its title and description, the same way
 * TrackInfoListener handles a null result.
 */
final class TrackInfoFailure implements Runnable {

	final Audio537557 activity;
	final AudioItem item;

	TrackInfoFailure(Audio537557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Opens the track info dialog using only the item's title and description; every other track
	 * field is cleared first.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio537557.DIALOG_GET_TRACK_INFO);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// Shoutcast text is cleared as well, so nothing from an earlier item remains.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio537557.DIALOG_TRACK_INFO);
	}
	
}
