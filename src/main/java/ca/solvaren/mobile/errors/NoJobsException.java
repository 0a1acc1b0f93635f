package ca.solvaren.mobile.errors;

import ca.solvaren.mobile.R;

/**
 * Thrown when the cache holds no jobs at all, so there is nothing to clock into or file against.
 */
public class NoJobsException extends Site2SiteException {

	public NoJobsException() {
		// This message id reaches the user through getErrorMessageID.
		super(R.string.error_no_jobs_available);
	}
}
