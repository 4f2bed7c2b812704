package gran.app;

import gran.app.adapter.AdapterManager;
import gran.app.session.SessionManager;
import gran.cache.UserCacheManager;
import gran.exception.AuthException;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.Logger;

import javax.servlet.ServletContext;

/**
 * This class is used for creating a "session" between an application and the server.
 * UserAdapterManager is used for logging in and out of the system.
 */
public class AppClass {
	private static Logger log = new Logger("gran.app.AppClass");
	private String sessionid;
	
	/**
	 * This method should be called upon starting up the application, before any other operation is performed.
	 * <p>This method configures I18n translations, loads the configuration and checks the required
	 * system properties. It also initializes the task numbers and starts the daemon.
	 * @param sc servlet context this AppClass will be working in
	 * @throws gran.exception.GranException if something goes wrong with initialization
	 */
	public synchronized void init(ServletContext sc) throws GranException {
		I18n.loadConfig(sc);
		Config.getInstance().loadConfig(sc);
		Config.getInstance().checkCommandLineParametres();
		try {
			log.assertVal(System.getProperty("trackstudio.sendMail") != null, "trackstudio.sendMail is null");
			log.assertVal(System.getProperty("trackstudio.FormMailNotification") != null, "trackstudio.FormMailNotification is null");
			log.assertVal(System.getProperty("trackstudio.siteURL") != null, "trackstudio.siteURL is null");
			log.assertVal(System.getProperty("trackstudio.uploadDir") != null, "trackstudio.uploadDir is null");
		} catch (Exception e) {
			throw new GranException(e, "Can't initialize");
		}
		TaskNumerator.getInstance().initTaskNumbers();
		// The returned instance is discarded; the call is made only to create the singleton.
		Daemon.getInstance();
	}
	
	/**
	 * This method is used for logging into the system (via login&pass).<br>
	 * The session currently held by this instance is logged out first.
	 * Logged in user can test for permissions via {@link #canAction(String)}.
	 * Logged in user can also be retrieved via {@link #getLoggedUser()}.
	 * <p>This method relies on UserAdapterManager via AdapterManager singleton instance.
	 * @param login login of the user who is logging into the system
	 * @param pass password of the user who is logging into the system
	 * @throws GranException if the license check or the authentication fails
	 */
	public synchronized void logon(String login, String pass) throws GranException, AuthException {
		log.call("logon");
		// Any session this instance already holds is removed first, so logging in again never
		// leaves the old session in SessionManager; if authentication then fails, sessionid stays
		// null.
		logout();
		try {
			// The license expiry check runs before authentication, so an expired license stops the
			// login before the credentials are checked.
			AdapterManager.getInstance().getLicenseAdapterManager().expireTest();
			// sessionid is assigned only when authenticate returns normally.
			sessionid = AdapterManager.getInstance().getUserAdapterManager().authenticate(login, pass);
		} catch(Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * This method is used for logging out of the already logged in user.<br>
	 * <p>This method removes the session held by this instance from SessionManager.
	 * @throws gran.exception.GranException if something goes wrong.
	 */
	public void logout() throws GranException {
		try {
			log.call("logout");
			// This is also reached from logon before any session exists, so sessionid may still be
			// null here.
			SessionManager.getInstance().remove(sessionid);
			// The id is cleared only after the removal succeeds; if remove throws, sessionid keeps
			// its value.
			sessionid = null;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * This method is used for retrieving the user that's already <b>logged in</b>.<br>
	 * SessionContext inside SessionManager contains the user implementation.
	 */
	public User getLoggedUser() {
		return SessionManager.getInstance().getSessionContext(sessionid).getLoggedUser();
	}
	
	/**
	 * This method tests for permissions for user that's already logged in (via {@link #logon(String, String)}).
	 * @param action name of the action we'd like to perform
	 * @return true if the logged in user may perform this action
	 * @throws GranException in case something goes wrong
	 */
	public boolean canAction(String action) throws GranException {
		try {
			// Permissions are read from the cached user found by the session user's id, not from
			// the session's own user object.
			return UserCacheManager.getInstance().find(SessionManager.getInstance().getSessionContext(sessionid).getLoggedUser().getId()).canAction(action);
		} catch(Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * This constructor initializes an instance of AppClass, <br>
	 * no logging in is done in this step -- {@link #logon(String, String)} must be called for logging in.
	 */
	public AppClass() throws GranException {
		super();
		log.debug("AppClass constructor");
	}
}
