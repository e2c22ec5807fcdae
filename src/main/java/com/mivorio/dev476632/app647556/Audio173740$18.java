package com.mivorio.dev476632.app647556;

/**
 * Fallback that shows track details with only the title and location when metadata is unavailable.
 */
final class Audio173740$18 implements Runnable {
    final Audio173740 owner;
    final AudioItem item;
    
	Audio173740$18(final Audio173740 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dismisses progress dialog 3 before details dialog 2 opens.
		this.owner.removeDialog(3);
		Audio173740.access$4900(this.owner);
		Audio173740.access$5100(this.owner);
		this.owner.detailTitle = this.item.title;
		this.owner.detailArtist = "";
		this.owner.detailAlbum = "";
		this.owner.detailYear = "";
		this.owner.detailComment = "";
		this.owner.detailLocation = this.item.location;
		Audio173740.access$4700(this.owner);
		this.owner.showTrackDetails = true;
		// Shown last, so the dialog reads the fields that were just set.
		this.owner.showDialog(2);
	}
}
