package com.brivatec.songs.fatnahits;

final class Audio537557$18 implements Runnable {

	final Audio537557 outer;
	final AudioItem item;

	Audio537557$18(Audio537557 paramAudio537557,
			AudioItem paramAudioItem) {
		this.outer = paramAudio537557;
		this.item = paramAudioItem;
	}

	/**
	 * Opens dialog 2 using only the item's title and description; every other track field is
	 * cleared first.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio537557.access$5300(this.outer);
		Audio537557.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio537557.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
	
}
