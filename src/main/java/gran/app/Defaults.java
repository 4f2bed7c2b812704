package gran.app;

import gran.exception.GranException;
import gran.model.Priority;
import gran.model.Resolution;

import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;

/**
 * The defaults of a workflow: the priority marked isdefault among its priorities, the resolution
 * marked isdefault among a message type's resolutions.
 */
public class Defaults {

	/**
	 * The default priority of the workflow, or null when it has none.
	 */
	public static Priority getPriority(String workflowId) throws GranException {
		// If several priorities are marked isdefault, the one with the lowest id is returned.
		return (Priority) first("from p in class gran.model.Priority where p.workflow=? and p.isdefault=1 order by p.id", workflowId);
	}

	/**
	 * The default resolution of the message type, or null when it has none.
	 */
	public static Resolution getResolution(String mstatusId) throws GranException {
		return (Resolution) first("from r in class gran.model.Resolution where r.mstatus=? and r.isdefault=1 order by r.id", mstatusId);
	}

	/**
	 * The first object the query finds for the id, or null.
	 */
	private static Object first(String query, String id) throws GranException {
		try {
			Session s = Config.getInstance().getSessionFactory().openSession();
			try {
				// The id is always bound as a string parameter.
				List list = s.find(query, id, Hibernate.STRING);
				// An empty result gives null, never an exception.
				return list.isEmpty() ? null : list.get(0);
			} finally {
				s.close();
			}
		} catch (Exception e) {
			// Every failure is wrapped, including one opening the session.
			throw new GranException(e);
		}
	}

	private Defaults() {
	}
}
