/*
 * Callback through which TrackMetadataReader hands over a track's tags on the main thread.
 */
package com.mivorio.dev476632.app647556;

interface TrackMetadataListener {
	void onMetadata(TrackMetadata metadata);
}
