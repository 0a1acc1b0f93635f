package ca.solvaren.mobile.errors;

/**
 * Base of the app's own checked errors. Each carries the string resource of the message shown to
 * the user, so a catch can pass it straight to onFail or displayMessage.
 */
public class Site2SiteException extends Exception {

	private final int errorMessageID;


	public Site2SiteException(int errorMessageID) {
		// No detail text is set; what the user sees comes only from the resource id.
		super();
		this.errorMessageID = errorMessageID;
	}


	/**
	 * @return int - String resource id of the user-facing message
	 */
	public int getErrorMessageID() {
		return errorMessageID;
	}
}
