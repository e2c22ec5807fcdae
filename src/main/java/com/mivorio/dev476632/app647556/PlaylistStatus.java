package com.mivorio.dev476632.app647556;

/**
 * States of Audio173740_PlaylistManager, persisted by name.
 */
enum PlaylistStatus {
	/**
	 * Statuses are stored by name: renaming or removing a constant breaks stored values.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
