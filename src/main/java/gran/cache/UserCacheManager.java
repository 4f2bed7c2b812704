/*
 * Keeps per-user UserCacheItem objects in the JCS region "userCache", all in one group and keyed
 * by user id. getInstance lazily builds the single manager. Its private constructor fills the
 * static region handle that every other method uses, so getInstance must succeed before any cache
 * access. Reads go through getItem, which falls back to loadItem to build and store a fresh item
 * on a miss. Invalidation either drops entries (one user, a user chain or the whole group) or
 * fetches, changes and re-stores each cached item, and JCS failures are mostly wrapped in
 * GranException.
 */
package gran.cache;

import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.tools.Logger;

import java.util.Iterator;

import org.apache.jcs.JCS;

public class UserCacheManager {

	private static Logger log = new Logger(UserCacheManager.class.getName());
	private static UserCacheManager instance;
	private final static String GROUP = "UserCacheItem";
	/**
	 * Static, yet assigned only by the private constructor, so it is null until getInstance first
	 * succeeds.
	 */
	private static JCS userCache;
	
	/**
	 * Synchronized so that concurrent first calls create just one manager; if the constructor
	 * throws, instance stays null and the next call tries again.
	 */
	public static synchronized UserCacheManager getInstance() throws GranException {
		if  (instance == null) {
			instance = new UserCacheManager();
		}
		return instance;	
	}
	
	public UserCacheItem getItem(String userId, boolean useCacheDBContent) throws GranException{
		UserCacheItem item = null;
		
		// With false the cache is not read at all, so a new item is always built and stored,
		// replacing any cached entry for that user.
		if (useCacheDBContent) {
			item = (UserCacheItem)userCache.getFromGroup(userId, GROUP); 
		}
		if (item == null) {
			item = loadItem(userId);	
		}
		return item;
	}
	
	/**
	 * Always builds a new item for the user and stores it under the user's id, overwriting any
	 * existing entry.
	 */
	public UserCacheItem loadItem(String userId) throws GranException {
		UserCacheItem item = new UserCacheItem(userId);
		try {
			// updating/storing item;
			userCache.putInGroup(userId, GROUP, item);
		} catch (Exception e) {
			throw new GranException(e);
		}
		return item;
	}
	
	/**
	 * The key here is the user's id, as in loadItem. The remove step drops any previous entry under
	 * that key before the put.
	 */
	public void storeItem(UserCacheItem item) throws GranException {
		try {
			if (item.getUser() != null) {
				userCache.remove(item.getUser().getId(), GROUP);
				userCache.putInGroup(item.getUser().getId(), GROUP, item);
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * A null id returns null without touching the cache.
	 */
	public UserCacheItem find(String userId) throws GranException {
		if (userId == null){
			return null;
		}
		return getItem(userId, true);
	}
	
	public void invalidate() throws GranException {
		log.call("invalidate");
		userCache.invalidateGroup(GROUP);
	}
	
	public void invalidateUser(String userId) throws GranException {
		try {
			userCache.remove(userId, GROUP);
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	public void invalidateUserAndParents(String userId) throws GranException {
		log.call("invalidateUserAndParents");
		
		// Each element of the user chain is cast to UserCacheItem, and the ids of those items'
		// users, not just userId, are the keys removed.
		Iterator itr = AdapterManager.getInstance().getUserAdapterManager().getUserChain(null, userId).iterator();
		try {
			while (itr.hasNext()) {
				UserCacheItem item = (UserCacheItem)itr.next();
				userCache.remove(item.getUser().getId(), GROUP);
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	public void invalidateUDF() throws GranException {
		log.call("invalidateUDF");
		
		// Each key in the group is read back through getItem, which rebuilds the item if the entry
		// has gone in the meantime, then changed and written back through storeItem.
		Iterator itr = userCache.getGroupKeys(GROUP).iterator();
		while (itr.hasNext()) {
			UserCacheItem item = getItem(itr.next().toString(), true);
			item.invalidateUDF();
			storeItem(item);
		}
	}
	
	public void invalidateUDF(String userId) throws GranException {
		log.call("invalidateUDF");
		// Unlike the group-wide version, the item returned by find is changed in place and is not
		// passed to storeItem; find returns null for a null id, so userId must be non-null here.
		find(userId).invalidateUDF();
	}
	
	public void invalidateActions() throws GranException {
		log.call("invalidateActions");
		Iterator itr = userCache.getGroupKeys(GROUP).iterator();
		while (itr.hasNext()) {
			UserCacheItem item = getItem(itr.next().toString(), true);
			item.invalidateActions();
			storeItem(item);
		}
	}
	
	private UserCacheManager() throws GranException {
		try {
			userCache = JCS.getInstance("userCache");
		} catch (Exception e) {
			throw new GranException("User JCS cache initialization failed");
		} 
	}

}
