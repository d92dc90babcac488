package com.brivatec.songs.fatnahits;

/**
 * Forwards Shoutcast track info for the captured item to the activity.
 */
final class ShoutcastCallback implements ShoutcastInfoTask.Listener {
	
	@Override
	public final void onTrackInfo(ShoutcastTrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onFailure(String uri, int reason) {
		// Only a page that is not a readable status line marks the stream as the last bad one;
		// other failures leave lastBadUri unchanged.
		if ((reason == ShoutcastInfoTask.REASON_BAD_NUMBERS) ||
				(reason == ShoutcastInfoTask.REASON_BAD_HTML))
			activity.lastBadUri = uri;
	}

	/**
	 * Captured when the lookup starts and passed along with the info, so the activity knows which
	 * item the status belongs to.
	 */
	final AudioItem item;
	final Audio537557 activity;

	ShoutcastCallback(Audio537557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
}
