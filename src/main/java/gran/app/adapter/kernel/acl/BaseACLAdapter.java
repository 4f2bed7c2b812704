/*
 * Reads and changes per-task access grants, which are stored as Pruser records whose acl field is
 * 1, combining Hibernate queries with the user and task caches. Each listing method opens its own
 * Hibernate session and queries the ACL user ids for one task or for every task in a chain from
 * the task adapter manager. It resolves those ids through UserCacheManager and closes the session
 * in finally. The two write methods change acl inside a transaction, then invalidate
 * TaskCacheManager's ACL data, because listAllowedUserImpl reads task users from that cache rather
 * than the database. Failures surface as GranException.
 */
package gran.app.adapter.kernel.acl;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.cache.TaskCacheItem;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Filter;
import gran.model.Pruser;
import gran.model.User;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;
import net.sf.hibernate.type.Type;

public class BaseACLAdapter implements ACLAdapter {
	private static Logger log = new Logger("gran.app.adapter.kernel.acl.BaseACLAdapter");
	
	public boolean init() {
		return true;
	}

	public String getDescription() {
		return "Base ACL Kernel Adapter";
	}
	
	/**
	 * Returns the users holding acl=1 directly on taskId, in the query's name order. A user is
	 * kept only when the user adapter manager reports parentId as a parent of that user and the
	 * user is not already in the list. The input argument is ignored.
	 */
	public Collection listUserACLImpl(String taskId, String parentId, Collection input) throws GranException {
		try {
			log.call("listUserACL");
			ArrayList users = new ArrayList();
			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				// The query yields user ids only, bound to taskId as a string, so each id is
				// resolved to a User through the user cache.
				Iterator i = session.find("select u.id from u in class gran.model.User, p in class gran.model.Pruser where p.user=u.id and p.acl=1 and p.task=? order by u.name", taskId, Hibernate.STRING).iterator();
				while(i.hasNext()) {
					User u = UserCacheManager.getInstance().find((String) i.next()).getUser();
					if (AdapterManager.getInstance().getUserAdapterManager().isParentOf(parentId, u.getId()) && !users.contains(u)) {
						users.add(u);
					}
				}
	
				return users;
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * Collects the users granted on the parent's task chain, not on taskId itself. A root task,
	 * one with no parent, returns an empty list before any session is opened. Nothing removes
	 * duplicates here, so a user granted on two tasks of the chain appears twice. userId and input
	 * are unused.
	 */
	public Collection listInheritedUserACLImpl(String taskId, String userId, Collection input) throws GranException {
		try {
			log.call("listInheritedUserACL");
			ArrayList users = new ArrayList();
			TaskCacheItem tci = TaskCacheManager.getInstance().find(taskId);
			if (tci.getTask().getParent() == null) {
				return users;
			}
			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				// users with ACL on any task in the parent's chain
				Collection tasks = AdapterManager.getInstance().getTaskAdapterManager().getTaskIdChain(null, 
						(tci.getTask().getParent() != null) ? tci.getTask().getParent().getId() : null);
				for (Iterator t = tasks.iterator(); t.hasNext(); ) {
					Iterator i = session.find("select u.id from u in class gran.model.User, p in class gran.model.Pruser where p.user=u.id and p.acl=1 and p.task=? order by u.name", t.next(), Hibernate.STRING).iterator();
					while(i.hasNext()) {
						users.add(UserCacheManager.getInstance().find((String) i.next()).getUser());
					}
				}
	
				return users;
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * Returns the users from userId's user-and-children collection who hold no acl=1 grant on any
	 * task in taskId's chain, each at most once. Example: for the collection {A, B, C}, with A
	 * granted on taskId and B on another task of the chain, the result is [C].
	 */
	public Collection listUnassignedUserACLImpl(String taskId, String userId, Collection input) throws GranException {
		try {
			log.call("listUnassignedUserACL");
			ArrayList unassigned = new ArrayList();
			Collection allUsers = AdapterManager.getInstance().getUserAdapterManager().getUserAndChildrenCollection(userId);
			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				List assigned = new ArrayList();
				Collection tasks = AdapterManager.getInstance().getTaskAdapterManager().getTaskIdChain(null, taskId);
				for (Iterator t = tasks.iterator(); t.hasNext(); ) {
					Iterator i = session.find("select u.id from u in class gran.model.User, p in class gran.model.Pruser where p.user=u.id and p.acl=1 and p.task=? order by u.name", t.next(), Hibernate.STRING).iterator();
					while(i.hasNext()) {
						assigned.add(UserCacheManager.getInstance().find((String) i.next()).getUser());
					}
				}
				// The filtering happens in memory after every grant in the chain has been loaded,
				// and both contains checks rely on User equality.
				for (Iterator i = allUsers.iterator(); i.hasNext(); ) {
					User u = (User) i.next();
					if (!assigned.contains(u) && !unassigned.contains(u)) {
						unassigned.add(u);
					}
				}
	
				return unassigned;
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}	
	}

	/**
	 * Maps user id to user name for every acl=1 user on any task in taskId's chain. The input map
	 * is ignored.
	 */
	public HashMap mapAssignableHandlerACLImpl(String taskId, HashMap input) throws GranException {
		try {
			log.call("mapAssignableHandlerACL");
			HashMap out = new HashMap();
			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				Collection tasks = AdapterManager.getInstance().getTaskAdapterManager().getTaskIdChain(null, taskId);
				for (Iterator t = tasks.iterator(); t.hasNext(); ) {
					List users = session.find("select u.id, u.name from u in class gran.model.User, p in class gran.model.Pruser where p.user=u.id and p.acl=1 and p.task=? order by u.name", t.next(), Hibernate.STRING);
					for (Iterator i = users.iterator(); i.hasNext(); ) {
						Object[] user = (Object[]) i.next(); 
						String id = (String) user[0];
						String name = (String) user[1];
						// When an id is granted on several tasks, the first task visited supplies
						// its entry. Rows with a null name are left out of the map entirely.
						if (!out.containsKey(id) && name != null) {
							out.put(id, name);
						}
					}
				}
	
				return out;
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
				session.close();
			}
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
	
	/**
	 * Asks the ACL adapter manager rather than this class's own listAllowedUserImpl, so the answer
	 * follows whatever the manager returns. The result is true only when that collection contains
	 * userId.
	 */
	public boolean viewAllowedByACLImpl(String taskId, String userId, boolean input) throws GranException {
		if (AdapterManager.getInstance().getACLAdapterManager().listAllowedUser(taskId).contains(userId)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Unions the cached user collections of every task in taskId's chain without running a query,
	 * which is why the write methods must invalidate the ACL cache.
	 */
	public Collection listAllowedUserImpl(String taskId, Collection input) throws GranException {
		Collection users = new ArrayList();
		
		Collection taskCacheItems = AdapterManager.getInstance().getTaskAdapterManager().getTaskChain(null, taskId);
		for (Iterator t = taskCacheItems.iterator(); t.hasNext(); ) {
			users.addAll(((TaskCacheItem) t.next()).getUsers());
		}
		
		// The TreeSet sorts the users and drops duplicates by natural ordering, so the elements
		// must be mutually comparable.
		return new TreeSet(users);
	}
	
	/**
	 * Revokes a grant by setting acl to 0 on the existing Pruser row, leaving the row and its
	 * filter in place. A null array returns without opening a session.
	 */
	public void deleteUserACLsImpl(String taskId, String userArray[]) throws GranException {
		log.call("deleteUserACLs");
		if (userArray == null)
			return;
		
		try {
			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				Transaction tx = session.beginTransaction();
				
				for (int i=0; i<userArray.length; i++) {
					Pruser p = null;
					try {
						Object args[] = {taskId, userArray[i]};
						Type types[] = {Hibernate.STRING, Hibernate.STRING};
						// get(0) throws when the user has no record for this task, and that
						// exception lands in the catch below.
						p = (Pruser) session.find("from p in class gran.model.Pruser " +
						        "where p.task = ? and p.user=?", args, types).get(0);
						
						p.setAcl(new Integer(0));
						
						User user = UserCacheManager.getInstance().find(userArray[i]).getUser();
						// A user whose default project is this task loses it. The change is made
						// on the session-loaded User so the commit saves it, and the cached copy
						// is then invalidated.
						if (user.getDefaultProject() != null && user.getDefaultProject().getId().equals(taskId)) {
							User u = (User) session.load(User.class, user.getId());
							u.setDefaultProject(null);
							UserCacheManager.getInstance().invalidateUser(user.getId());
						}
					} catch (Exception e) {
						// One failing user rolls back the changes for all users processed so far
						// and stops the loop. The message names the user from the record when one
						// was found, and otherwise uses the raw id.
						tx.rollback();
						throw new GranException("Access rigths for user " + (p != null ? p.getUser().getName() : userArray[i]) + " could not be deleted");
					}
				}

				tx.commit();
				TaskCacheManager.getInstance().invalidateACL();
			} finally {
				session.close();
			}
		} catch (Exception e) {
			// Only the message is kept when the error is rewrapped here.
			throw new GranException(e.getMessage());
		}
	}	
	
	/**
	 * Grants acl=1 to userId on taskId. An existing Pruser row for the pair is reused, otherwise a
	 * new one is created, so repeated calls never add a second row.
	 */
	public void addUserACLImpl(String taskId, String userId) throws GranException {
		try {
			log.call("addUserACL");
			Session session = Config.getInstance().getSessionFactory().openSession();
			Transaction tx = null;
			try {
				tx = session.beginTransaction();
				Object args[] = {taskId, userId};
				Type types[] = {Hibernate.STRING, Hibernate.STRING};
//				No duplicates for this task,user
				List l = session.find("from p in class gran.model.Pruser " +
				        "where p.task = ? and p.user=?", args, types);
				if (l.size() == 0) {	
					// A new record gets a UUID hex id, the cached Task and User, and the
					// registration default filter, which is loaded in this same session.
					Pruser p = new Pruser((String) new UUIDHexGenerator().generate(null, null), TaskCacheManager.getInstance().find(taskId).getTask(), UserCacheManager.getInstance().find(userId).getUser());
					p.setAcl(new Integer(1));
					p.setFilter((Filter) session.load(Filter.class, AdapterManager.getInstance().getRegistrationAdapterManager().getDefaultFilterId()));
					session.flush();
					session.save(p);
				} else {
//					Grant ACL on the existing record
					((Pruser) l.get(0)).setAcl(new Integer(1));
					session.flush();
				}
							
				tx.commit();
			} catch (Exception e) {
				// tx is still null when beginTransaction itself failed, so there is nothing to
				// roll back.
				if (tx != null) tx.rollback();
				throw new GranException(e);
			} finally {
				session.close();
			}

			// The ACL cache is invalidated only after a successful commit, once the session is
			// closed.
			TaskCacheManager.getInstance().invalidateACL();
		} catch (Exception e) {
			throw new GranException(e);
		}
	}
}
