package gran.app.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.hibernate.id.UUIDHexGenerator;

/**
 * The sessions of logged in users, by session id.
 */
public class SessionManager {
	private static SessionManager instance;
	/**
	 * A synchronized HashMap rather than a Hashtable, so a null id is looked up and removed
	 * without an exception.
	 */
	private Map sessions = Collections.synchronizedMap(new HashMap());

	/**
	 * Synchronized, so two first callers cannot create two managers.
	 */
	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	/**
	 * Keeps the context under a new unique id and returns that id.
	 */
	public String add(SessionContext sc) {
		// A new generator on each call. put replaces any context already held under the same id.
		String id = (String) new UUIDHexGenerator().generate(null, null);
		sessions.put(id, sc);
		return id;
	}

	/**
	 * Drops the session; a null or unknown id does nothing.
	 */
	public void remove(String id) {
		sessions.remove(id);
	}

	/**
	 * The context of the session; for a null or unknown id, a context with no logged in user.
	 */
	public SessionContext getSessionContext(String id) {
		SessionContext sc = (SessionContext) sessions.get(id);
		if (sc == null) {
			// A new context on each call that is never stored, so lookups of unknown ids never add
			// to the map.
			return new SessionContext(null);
		}
		return sc;
	}

	private SessionManager() {
	}
}
