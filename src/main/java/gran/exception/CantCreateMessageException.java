/*
 * Fixed message for a failed message creation; a given cause is printed, not kept.
 */
package gran.exception;

public class CantCreateMessageException extends GranException {

	public String getMessage() {
		return new String("Can't create message.");
	}

	public CantCreateMessageException() {
	}

	public CantCreateMessageException(Exception e) {
		e.printStackTrace();
	}
}
