package com.brivatec.songs.fatnahits;

/**
 * Forwards Shoutcast track info for the captured item to the outer activity.
 */
final class Audio537557$16 implements ShoutcastInfoTask.Listener {
	
	@Override
	public final void onTrackInfo(ShoutcastTrackInfo paramTrackInfo) {
		Audio537557.access$3300(this.outer, this.item, paramTrackInfo);
	}

	@Override
	public final void onFailure(String html, int reason) {
		// Only reasons -3 and -1 keep the returned HTML; other failures leave lastBadHtml
		// unchanged.
		if ((reason == -3) || (reason == -1))
			this.outer.lastBadHtml = html;
	}

	final AudioItem item;
	final Audio537557 outer;

	Audio537557$16(Audio537557 paramAudio537557,
			AudioItem paramAudioItem) {
		this.outer = paramAudio537557;
		this.item = paramAudioItem;
	}
	
}
