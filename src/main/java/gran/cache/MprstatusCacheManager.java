package gran.cache;

import gran.app.Config;
import gran.exception.GranException;
import gran.tools.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.type.Type;

import org.apache.jcs.JCS;

/**
 * The rights (Mprstatus types) of a prstatus on a message type, in the JCS region
 * "mprstatusCache", group "MprstatusCacheItem", keyed by prstatus id and message type id.
 */
public class MprstatusCacheManager {

	private static Logger log = new Logger("gran.cache.MprstatusCacheManager");
	private static MprstatusCacheManager instance;
	private final static String GROUP = "MprstatusCacheItem";
	private static JCS mprstatusCache;

	/**
	 * Synchronized so two first callers cannot both run the constructor and replace the region
	 * reference.
	 */
	public static synchronized MprstatusCacheManager getInstance() throws GranException {
		if (instance == null) {
			instance = new MprstatusCacheManager();
		}
		return instance;
	}

	/**
	 * The rights of the prstatus on the message type; never null, and an empty list means no
	 * rights.
	 */
	public MprstatusCacheItem find(String prstatusId, String mstatusId) throws GranException {
		// Example: prstatus "p1" and message type "m2" give the key "p1_m2".
		String key = prstatusId + "_" + mstatusId;
		MprstatusCacheItem item = (MprstatusCacheItem) mprstatusCache.getFromGroup(key, GROUP);
		// An empty list is cached like any other, so a pair without rights is not queried again
		// until invalidate.
		if (item == null) {
			try {
				Session s = Config.getInstance().getSessionFactory().openSession();
				try {
					item = new MprstatusCacheItem(new ArrayList(s.find(
							"select mp.type from mp in class gran.model.Mprstatus where mp.prstatus=? and mp.mstatus=?",
							new Object[] {prstatusId, mstatusId},
							new Type[] {Hibernate.STRING, Hibernate.STRING})));
				} finally {
					// Closed in finally, so the session is released also when the query throws.
					s.close();
				}
				mprstatusCache.putInGroup(key, GROUP, item);
			} catch (Exception e) {
				// On any failure nothing is put in the cache.
				throw new GranException(e);
			}
		}
		return item;
	}

	/**
	 * Drops everything, after the rights of a prstatus have changed.
	 */
	public void invalidate() throws GranException {
		log.call("invalidate");
		// Clears the whole group, not only the items of the prstatus that changed.
		mprstatusCache.invalidateGroup(GROUP);
	}

	private MprstatusCacheManager() throws GranException {
		try {
			mprstatusCache = JCS.getInstance("mprstatusCache");
		} catch (Exception e) {
			throw new GranException("Mprstatus JCS cache initialization failed");
		}
	}

	/**
	 * The Mprstatus types (String codes) of one prstatus on one message type.
	 */
	public static class MprstatusCacheItem implements Serializable {
		private Collection mprsList;

		/**
		 * Keeps the given collection itself; it is not copied here.
		 */
		MprstatusCacheItem(Collection mprsList) {
			this.mprsList = mprsList;
		}

		public Collection getMprsList() {
			return mprsList;
		}
	}
}
