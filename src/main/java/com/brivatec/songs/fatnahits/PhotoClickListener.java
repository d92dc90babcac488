package com.brivatec.songs.fatnahits;

/** Told when a gallery thumbnail is tapped. */
interface PhotoClickListener {

  /** The adapter position of the tapped photo (may be RecyclerView.NO_POSITION). */
  void onPhotoClick(int position);
}
