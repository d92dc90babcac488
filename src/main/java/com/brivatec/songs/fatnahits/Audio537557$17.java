package com.brivatec.songs.fatnahits;

final class Audio537557$17 implements TrackInfoCallback {

	final Audio537557 outer;
	final AudioItem item;

	Audio537557$17(Audio537557 paramAudio537557,
			AudioItem paramAudioItem) {
		this.outer = paramAudio537557;
		this.item = paramAudioItem;
	}
	
	/**
	 * A null result still opens the details dialog, with empty artist, album and year.
	 */
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is dismissed before dialog 2 opens with the new fields.
		this.outer.removeDialog(3);
		Audio537557.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.outer.trackInfoArtist = paramTrackInfo.artist;
			this.outer.trackInfoAlbum = paramTrackInfo.album;
			this.outer.trackInfoYear = paramTrackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio537557.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio537557.access$5500(this.outer);
		this.outer.showDialog(2);
	}
	
}
