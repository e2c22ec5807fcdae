package com.mivorio.dev476632.app647556;

/**
 * Forwards track info results to the owner. Only error codes -1 and -3 are recorded; every other
 * error is silently dropped.
 */
final class Audio173740$16 implements TrackInfoTask.Listener {
    final Audio173740 owner;
    final AudioItem item;
    
	Audio173740$16(final Audio173740 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audio173740.access$3100(this.owner, this.item, trackInfo);
	}
	
	@Override
	public final void onError(String message, int error) {
		if ((error == -3) || (error == -1)) {
			// Stored for later display, and overwritten by the next matching error.
			this.owner.trackInfoError = message;
		}
	}
}
