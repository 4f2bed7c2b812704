/*
 * Stores status records (Prstatus) and their links to roles (Rolestatus) through Hibernate. Each
 * method opens its own session from the shared configuration and closes it in a finally block.
 * Writes run inside a transaction, and after they succeed the method clears the caches that hold
 * status or user data. Copying a status first saves the new record, then assigns the original's
 * roles by calling back through the adapter manager, which runs setRolesImpl. For display,
 * getRoleCollection loads roles and getRoleMapImpl groups them by group name. Failures are wrapped
 * in GranException.
 */
package gran.app.adapter.kernel.prstatus;

import gran.app.Config;
import gran.app.I18n;
import gran.app.adapter.AdapterManager;
import gran.cache.MprstatusCacheManager;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.Prstatus;
import gran.model.Role;
import gran.model.Rolestatus;
import gran.model.User;
import gran.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;

public class BasePrstatusAdapter implements PrstatusAdapter {

	private static Logger log = new Logger("gran.app.adapter.kernel.prstatus.BasePrstatusAdapter");
	
	public boolean init() {
		return true;
	}
	public String getDescription() {
		return "Base Prstatus Kernel Adapter";
	}
	
	public String copyPrstatusImpl(String id, User user) throws GranException {
		log.debug("copyPrstatus("+id+") called");
		// The id is created before the session opens, so it can be passed to setRoles and returned
		// to the caller.
		String prstatusId = (String) new UUIDHexGenerator().generate(null,null);
		try{
			Session s = Config.getInstance().getSessionFactory().openSession();
			Transaction tx = s.beginTransaction();
			try {
				Prstatus prstatus = (Prstatus) s.load(Prstatus.class, id);
				String currPrstatusName = prstatus.getName();
				// With localized suffix S, "Manager" is saved as "Manager S", while a name already
				// ending in " S" keeps its name, so copies of copies do not pile up suffixes.
				s.save(new Prstatus(prstatusId,  currPrstatusName.endsWith(" "+I18n.getString(user, "BasePrstatusAdapter.java.COPY")) ? currPrstatusName : currPrstatusName+" "+I18n.getString(user, "BasePrstatusAdapter.java.COPY") , user));
				tx.commit();
				// The original's role links are read after the commit, while the session is still
				// open.
				Set ss=prstatus.getRolestatusSet();
				List roleIds=new ArrayList();
				for (Iterator i=ss.iterator();i.hasNext();){
					Rolestatus rs=(Rolestatus) i.next();
					String rid=rs.getRole().getId();
					roleIds.add(rid);
				}
				// Going through the manager runs setRolesImpl on every registered adapter, then
				// clears the user actions cache.
				AdapterManager.getInstance().getPrstatusAdapterManager().setRoles(prstatusId,(String[]) roleIds.toArray(new String[0]));
			} catch (Exception e) {
				tx.rollback();
                throw new GranException(e);
			} finally {
				s.close();
			}
			// Reached only when the save, the role copy and the session close all finished without
			// an exception.
			MprstatusCacheManager.getInstance().invalidate();
		} catch (Exception e){
			throw new GranException(e);
		}
		
		return prstatusId;
	}
	/**
	 * Always generates a fresh UUID for the new status and resolves its owner through the user
	 * cache, then clears the status cache once the save is committed.
	 */
	public String createPrstatusImpl(String name, String userId, String prstatusId) throws GranException {
		log.debug("createPrstatus called");
		try{
			String prstatId=null;
			Session s = Config.getInstance().getSessionFactory().openSession();
			Transaction tx = s.beginTransaction();
			try {
				prstatId = (String) new UUIDHexGenerator().generate(null,null);			
				User user = UserCacheManager.getInstance().find(userId).getUser();
				s.save(new Prstatus(prstatId, name, user));
				tx.commit();
			} catch (Exception e) {
				tx.rollback();
                throw new GranException(e);
			} finally {
				s.close();
			}
			MprstatusCacheManager.getInstance().invalidate();
			return prstatId;
		} catch (Exception e){
			throw new GranException(e);
		}
	}
	
	/**
	 * Deletes every listed status in one transaction and skips a null array. A status is deleted
	 * only when the user owns it or getUserChain returns a non-empty chain from the user to the
	 * owner. Any other status is left in place without an error.
	 */
	public void deletePrstatusImpl(String[] prstatus, String userId) throws GranException {
		log.debug("deletePrstatus called");
		if(prstatus==null)
			return;
		Session sess=null;
		Prstatus prstatusObj = null;
		try {
			sess = Config.getInstance().getSessionFactory().openSession();
			try {
				Transaction tx = sess.beginTransaction();
				for(int i=0;i<prstatus.length;i++){
					prstatusObj = (Prstatus) sess.load(Prstatus.class,prstatus[i]);
					try {
						if((AdapterManager.getInstance().getUserAdapterManager().getUserChain(userId, prstatusObj.getUser().getId()) != null && !(AdapterManager.getInstance().getUserAdapterManager().getUserChain(userId, prstatusObj.getUser().getId())).isEmpty()) || prstatusObj.getUser().getId().equals(userId))
							sess.delete(prstatusObj);
						sess.flush();
					} catch (Exception e) {
						// One failing status rolls back the whole batch, including deletes already
						// flushed for earlier ids.
						tx.rollback();
                        throw new GranException("Status "+prstatusObj.getName()+" could not be deleted");
					}
				}
				
				tx.commit();
			} finally {
				sess.close();
			}
			MprstatusCacheManager.getInstance().invalidate(); 
			TaskCacheManager.getInstance().invalidateUserInfo();
		} catch (Exception e){
            // Only the message is passed on, not the original exception.
            throw new GranException(e.getMessage());
        }

	}
	
	/**
	 * Walks the user id chain from getUserIdChain and collects, for each id in order, the statuses
	 * that id owns, sorted by name. The result is grouped by chain position and sorted by name
	 * within each owner.
	 */
	public Collection getPrstatusCollectionImpl(String userid, Collection oldPrstatusCollection) throws GranException {
		log.debug("getPrstatusCollection started");
		List prstatuses=new ArrayList();
		Session sess;
		try {	
			sess = Config.getInstance().getSessionFactory().openSession();
			try {		
			List uids=AdapterManager.getInstance().getUserAdapterManager().getUserIdChain(null,userid);
			Iterator uidIt=uids.iterator();
			while (uidIt.hasNext()){
				String uid=(String)uidIt.next();
				List prstatus = sess.find("select p from p in class gran.model.Prstatus, u in class gran.model.User where p.user=? and u.id = p.user order by p.name", uid , Hibernate.STRING);
		   
				for (Iterator ip = prstatus.iterator(); ip.hasNext();){
					Prstatus prstat=(Prstatus)ip.next();
					// load the owner while the session is still open
					prstat.getUser().getId();
					prstat.getUser().getName();
					// A status reached through more than one chain entry is kept once, at its
					// first position.
					if (!prstatuses.contains(prstat)){
						prstatuses.add(prstat);
					}
				}
			}
			return prstatuses;
		} catch (Exception e) {
           throw new GranException(e);
		} finally {
			sess.close();
		}
		} catch (Exception e) {
           throw new GranException(e);
		} 

	}
	
	/**
	 * Returns every role linked to status currValId, with setSet(true) applied to the roles also
	 * linked to statusObjId. For example, if statusObjId has R1 and currValId has R1 and R2, the
	 * result holds R1 flagged as set and R2 with its flag untouched. Roles not linked to currValId
	 * are dropped.
	 */
	private final Collection getRoleCollection(String statusObjId, String currValId) throws GranException {
		log.debug("getRoleCollection started");
		try{
			ArrayList result = new ArrayList();
			// a status compared with itself is checked against status "5"
			if(statusObjId.equals(currValId))
        		currValId = "5";

			HashMap rMap = new HashMap();
			Collection oldList = new ArrayList();
			Session sess = Config.getInstance().getSessionFactory().openSession();
            try {
				List roles = sess.find("select r, rs.id from r in class gran.model.Role, rs in class gran.model.Rolestatus where r.id = rs.role and rs.prstatus=?", statusObjId, Hibernate.STRING);
				for(Iterator i = roles.iterator(); i.hasNext();){
					Object[] r = (Object[])i.next();
					Role role = (Role)r[0];
					String id = (String)r[1];
					// An empty link id, or the literal text "null", does not count as a link.
					if(id != null && id.length() > 0 && !id.equals("null"))
						role.setSet(true);

					rMap.put(role.getId(), role);
				}

				// Adds the remaining roles without marking them, so every role is available for
				// the match against currValId.
				roles = sess.find("from r in class gran.model.Role");
				for(Iterator p = roles.iterator(); p.hasNext();){
					Role role = (Role)p.next();
					if(!rMap.containsKey(role.getId()))
						rMap.put(role.getId(), role);
				}

				Prstatus ps = (Prstatus) sess.load(Prstatus.class,currValId);
				Iterator i= ps.getRolestatusSet().iterator();
				while(i.hasNext()){
                	oldList.add(((Rolestatus)i.next()).getRole().getId());
				}

				// Result order follows HashMap key iteration, not any sort.
				Iterator newList = rMap.keySet().iterator();
				while(newList.hasNext()){
					String key = (String)newList.next();
					if(oldList.contains(key))
                    	result.add(rMap.get(key));
				}
           } catch (Exception e) {
					throw new GranException(e);
				}finally {
					sess.close();
				}
		
        return result;
		} catch (Exception e){
			throw new GranException(e);
		}
	}
	
	/**
	 * Groups the roles from getRoleCollection by group name into lists. For example, roles A and B
	 * in group G1 and C in G2 give {G1=[A,B], G2=[C]}. An empty collection gives an empty map,
	 * never null.
	 */
	public HashMap getRoleMapImpl(String statusId, String currValId, HashMap baseRolesMap) throws GranException {
		log.debug("getRoleMap called");
		try{
			Collection roleCollection = getRoleCollection(statusId, currValId);
			HashMap roleMap = new HashMap();
			if(roleCollection != null && roleCollection.size() > 0){
				Iterator iter = roleCollection.iterator();
				while (iter.hasNext()) {
					Role role = (Role) iter.next();
					String key = role.getGroupName();
					Collection roleCol = null;
					if (roleMap.containsKey(key)) {
						roleCol = (Collection) roleMap.get(key);
						roleCol.add(role);
					} else {
						roleCol = new ArrayList();
						roleCol.add(role);
						roleMap.put(key, roleCol);
					}
				}
				return roleMap;
			}
		
		
			return roleMap;
		} catch (Exception e){
			throw new GranException(e);
		}
	}
	
	/**
	 * Replaces the role links of a status in two separate transactions. The first deletes every
	 * existing link and commits; the second inserts one link per role id. A null array leaves the
	 * links unchanged, while an empty array removes them all.
	 */
	public void setRolesImpl(String statusObjId, String[] roles) throws GranException {
		log.debug("setRoles started");
		if(roles == null)
			return;

    Session session = null;
    try {
      session = Config.getInstance().getSessionFactory().openSession();
      Transaction tx = session.beginTransaction();
      try {
				List list = session.find("select r from r in class gran.model.Rolestatus where r.prstatus=?", statusObjId, Hibernate.STRING);
				for(Iterator i = list.iterator();i.hasNext();)
					session.delete(i.next());

        tx.commit();
      } catch (Exception e) {
        tx.rollback();
        throw new GranException(e);
      } finally {
        session.close();
      }
    } catch (Exception e) {
      throw new GranException(e);
		}

    // The deletion is already committed at this point, so a failure here leaves the status with
    // none of its roles.
    try {
      session = Config.getInstance().getSessionFactory().openSession();
	    Transaction tx = session.beginTransaction();
      try {
        for(int i=0; i<roles.length; i++){
	        Prstatus prstatus = null;
		      String rsId = (String) new UUIDHexGenerator().generate(null,null);
            prstatus = (Prstatus) session.load(Prstatus.class,statusObjId);
						// Each entry gets its own generated id, so a duplicated role id produces
						// two link rows.
						session.save(new Rolestatus(rsId, prstatus, (Role) session.load(Role.class, roles[i])));
        }
        tx.commit();
      } catch (Exception e) {
        tx.rollback();
        throw new GranException(e);
      } finally {
        session.close();
      }
    } catch (Exception e) {
      throw new GranException(e);
    }
		
	}
	
	/**
	 * Renames a loaded status. The commit writes the change through Hibernate's dirty checking
	 * without an explicit save, then the user cache is cleared.
	 */
	public void updatePrstatusImpl(String prstatus, String name) throws GranException {
		log.debug("updatePrStat called");
		try{
			Session sess = Config.getInstance().getSessionFactory().openSession();
			Transaction tx = sess.beginTransaction();
			try {
				Prstatus prstatusObj = (Prstatus) sess.load(Prstatus.class,prstatus);
				prstatusObj.setName(name);
				tx.commit();
			} catch (Exception e) {
				tx.rollback();
				throw new GranException(e);
			} finally {
				sess.close();
			}
			UserCacheManager.getInstance().invalidate();
			return;
		} catch (Exception e){
			throw new GranException(e);
		}
	}
}
