package com.mivorio.dev476632.app647556;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and hands the result to its callback on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		// success is true when every file was deleted
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= goes on after a failure, so every path is tried.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Runs on the main thread. A cancelled task never reaches this callback.
		callback.onResult(success);
	}
}
