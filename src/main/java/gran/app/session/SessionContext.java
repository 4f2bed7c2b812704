package gran.app.session;

import gran.model.User;

/**
 * What the application keeps for one logged in user.
 */
public class SessionContext {
	private User loggedUser;

	/**
	 * @param u the logged in user; null gives the context of nobody logged in
	 */
	public SessionContext(User u) {
		// The user is kept as given, so the no-user context returns null.
		loggedUser = u;
	}

	public User getLoggedUser() {
		return loggedUser;
	}
}
