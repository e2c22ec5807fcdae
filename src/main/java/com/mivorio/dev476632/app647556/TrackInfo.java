package com.mivorio.dev476632.app647556;

/**
 * What a track's server tells of it: the stream's ICY name, genre and bit rate, and the content
 * type. Each may be null (bitRate 0) when the server does not say.
 */
final class TrackInfo {
	final String name;
	final String genre;
	final int bitRate;
	final String contentType;

	TrackInfo(String name, String genre, int bitRate, String contentType) {
		this.name = name;
		this.genre = genre;
		this.bitRate = bitRate;
		this.contentType = contentType;
	}

	// The parts the server told, for example "Radio One, Jazz, 128 kbps, audio/mpeg".
	@Override
	public String toString() {
		final StringBuilder text = new StringBuilder();
		// A bit rate of 0 or less and empty or null parts are skipped. With only a genre and a
		// content type the text is "Jazz, audio/mpeg".
		for (String part : new String[] { name, genre, (bitRate > 0) ? bitRate + " kbps" : null, contentType }) {
			if ((part != null) && (part.length() > 0)) {
				text.append((text.length() > 0) ? ", " : "").append(part);
			}
		}
		return text.toString();
	}
}
