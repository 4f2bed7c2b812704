/*
 * Runs each status operation on every registered adapter in the collection's iteration order.
 * createPrstatus and copyPrstatus return the id from the last adapter. getPrstatusCollection and
 * getRoleMap pass each adapter's result to the next and return the last one. With no adapters,
 * these methods return null. An exception from one adapter stops the loop, so later adapters are
 * not called.
 */
package gran.app.adapter.kernel.prstatus;

import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class PrstatusAdapterManager {

	private Collection adapters;

	public PrstatusAdapterManager(Collection adapters) {
		this.adapters = adapters;
	}

	public String createPrstatus(String name, String userId) throws GranException {
		String prstatusId=null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			PrstatusAdapter ad = (PrstatusAdapter) i.next();
			prstatusId=ad.createPrstatusImpl(name, userId, prstatusId);
		}
		return prstatusId;
	}

	public String copyPrstatus(String id, User user) throws GranException {
		String prstatusId=null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			PrstatusAdapter ad = (PrstatusAdapter) i.next();
			prstatusId=ad.copyPrstatusImpl(id, user);
		}
		return prstatusId;
	}

	public void updatePrstatus(String statusId, String name) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			PrstatusAdapter ad = (PrstatusAdapter) i.next();
			ad.updatePrstatusImpl(statusId, name);
		}
	}

	public void deletePrstatus(String[] statusIds, String uid) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			PrstatusAdapter ad = (PrstatusAdapter) i.next();
			ad.deletePrstatusImpl(statusIds, uid);
		}
	}

	public Collection getPrstatusCollection(String uid) throws GranException {
		Collection allStat = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			PrstatusAdapter ad = (PrstatusAdapter) i.next();
			allStat = ad.getPrstatusCollectionImpl(uid, allStat);
		}

		return allStat;
	}

	public HashMap getRoleMap(String statusId, String currValId) throws GranException {
		HashMap roleMap = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			PrstatusAdapter ad = (PrstatusAdapter) i.next();
			roleMap = ad.getRoleMapImpl(statusId, currValId, roleMap);
		}

		return roleMap;
	}

	/**
	 * The actions cache is cleared once, after every adapter has replaced the links.
	 */
	public void setRoles(String statusId, String[] roles) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			PrstatusAdapter ad = (PrstatusAdapter) i.next();
			ad.setRolesImpl(statusId, roles);
		}
		UserCacheManager.getInstance().invalidateActions();
	}
}
