package com.mivorio.dev476632.app647556;

final class Audio173740$17 implements TrackMetadataListener {
    final Audio173740 owner;
    final AudioItem item;

	Audio173740$17(final Audio173740 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
		// Dialog 3 is the progress dialog and must be removed before the details dialog 2 is
		// shown.
		this.owner.removeDialog(3);
		Audio173740.access$4900(this.owner);
		this.owner.detailTitle = this.item.title;
		// A null result still shows details, with blank artist, album and year, instead of
		// failing.
		if (metadata != null) {
			this.owner.detailArtist = metadata.artist;
			this.owner.detailAlbum = metadata.album;
			this.owner.detailYear = metadata.year;
		}
		else {
			this.owner.detailArtist = "";
			this.owner.detailAlbum = "";
			this.owner.detailYear = "";
		}
		// The comment is always cleared, because the metadata result carries none.
		this.owner.detailComment = "";
		this.owner.detailLocation = this.item.location;
		Audio173740.access$4700(this.owner);
		this.owner.showTrackDetails = true;
		Audio173740.access$5100(this.owner);
		// Fields must be set before this call, because the dialog reads them when it is created.
		this.owner.showDialog(2);
    }
}
