package gran.app;

import gran.exception.GranException;
import gran.exception.ObjectNotFoundException;
import gran.model.Report;
import gran.model.Task;
import gran.model.User;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;

/**
 * Loads single objects by id, each in its own session. The objects are initialized before the
 * session closes, because the caches keep them long after.
 */
public class Find {

	public static Task findTaskByPrimaryKey(String id) throws GranException {
		return (Task) find(Task.class, "Task", id);
	}

	public static User findUserByPrimaryKey(String id) throws GranException {
		return (User) find(User.class, "User", id);
	}

	public static Report findReportByPrimaryKey(String id) throws GranException {
		return (Report) find(Report.class, "Report", id);
	}

	/**
	 * @throws ObjectNotFoundException if no row has the id
	 */
	private static Object find(Class c, String name, String id) throws GranException {
		try {
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				// load may return an uninitialized proxy.
				Object o = s.load(c, id);
				// Forces the row to be read while the session is open, so a missing id fails here
				// rather than later, once the session is closed.
				Hibernate.initialize(o);
				return o;
			} finally {
				s.close();
			}
		} catch (net.sf.hibernate.ObjectNotFoundException e) {
			// Carries the entity name and id, so callers can tell which lookup failed.
			throw new ObjectNotFoundException(e, name, id);
		} catch (GranException e) {
			throw e;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	private Find() {
	}
}
