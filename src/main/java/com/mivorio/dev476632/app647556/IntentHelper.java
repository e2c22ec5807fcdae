package com.mivorio.dev476632.app647556;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that hand a link to another app.
 */
final class IntentHelper {

	private IntentHelper() {
	}

	/**
	 * The intent for an sms: or smsto: link: a message to the link's recipient.
	 */
	static Intent createIntent(Uri uri, String scheme) {
		// ACTION_SENDTO with the sms URI opens a messaging app addressed to the link's recipient.
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/**
	 * Returns true when an app took the URI.
	 */
	static boolean openUri(Context context, Uri uri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Throws ActivityNotFoundException when no app can view the URL.
	 */
	static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
