/*
 * Fixed message for a user creation refused over the user limit; a cause is printed only.
 */
package gran.exception;

public class UsersLimitExceedException extends GranException {

	public String getMessage() {
		return new String("Can't create a new user, user limit exceed.");
	}

	public UsersLimitExceedException() {
	}

	public UsersLimitExceedException(Exception e) {
		e.printStackTrace();
	}
}
