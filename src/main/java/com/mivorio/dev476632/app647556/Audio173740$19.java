package com.mivorio.dev476632.app647556;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast (duration 1).
 */
final class Audio173740$19 implements Runnable {
    final Audio173740 owner;
    
	Audio173740$19(final Audio173740 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
