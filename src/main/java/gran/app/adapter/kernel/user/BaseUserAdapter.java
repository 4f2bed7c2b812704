/*
 * Implements the kernel user operations on top of a Hibernate session factory and the user and
 * task caches: creating, updating and deleting users, changing passwords, logging in and walking
 * the manager hierarchy. Each write opens a session and a transaction, flushes, then commits or
 * rolls back and closes the session. It then invalidates cache entries so that later cache lookups
 * see the change. Reads of the hierarchy go through UserCacheManager items, whose getUser and
 * getChildren give each user's manager link and direct children. Several methods call back through
 * AdapterManager's user adapter manager, for example to set passwords, build id chains or collect
 * subtrees.
 */
package gran.app.adapter.kernel.user;

import gran.app.Config;
import gran.app.adapter.AdapterManager;
import gran.app.session.SessionContext;
import gran.app.session.SessionManager;
import gran.app.slider.Slider;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheItem;
import gran.cache.UserCacheManager;
import gran.exception.AuthException;
import gran.exception.BadPasswordException;
import gran.exception.CantCreateUserException;
import gran.exception.GranException;
import gran.exception.PasswordMismatchException;
import gran.exception.UsersLimitExceedException;
import gran.model.EmailType;
import gran.model.Prstatus;
import gran.model.User;
import gran.tools.Logger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.id.UUIDHexGenerator;
import net.sf.hibernate.type.Type;

/**
 * Holds no state besides the shared logger; each method opens and closes its own Hibernate
 * session, so no session or transaction outlives a call.
 */
public class BaseUserAdapter
		implements UserAdapter {

	/* Initialize logging */
	private static Logger log = new Logger(BaseUserAdapter.class.getName());

public boolean init() {
	// No parameters for this adapter
	return true;
}

public String getDescription() {
	return "Base User Kernel Adapter";
}

/**
 * Creates the user in its own transaction, then sets a random password through the user adapter
 * manager, so the save must be committed before that call. Any failure, including the
 * CantCreateUserException thrown by the inner block, leaves the method wrapped in a GranException.
 * The parent is taken from the cache by parentId, not from parentUser.
 */
public User createUserImpl(
		String parentId,
		String login, String name,
		String prstatusId,
		User parentUser)
	throws CantCreateUserException, UsersLimitExceedException, GranException
{
	log.debug("createNewUser called");
	log.assertVal(parentId!=null, "parent is null");
    log.assertVal(login!=null, "login is null");
    log.assertVal(name!=null, "name is null");

	// 1. Check parameters
	if((login==null)||(name==null)){
		throw new GranException("User login or user name is null");
	}
	Session oHsession = null;
	Transaction oTransaction = null;
	// The license check runs before any session is opened, so a refused create touches no database
	// state.
	if(!AdapterManager.getInstance().getLicenseAdapterManager().canCreateUser(parentId)){
		throw new UsersLimitExceedException();
	}
	try{
		oHsession = Config.getInstance().getSessionFactory().openSession();
		oTransaction = oHsession.beginTransaction();
		User oUser = null;
		try{
			// A failure here, such as an unknown parentId, falls into the inner catch and rolls
			// back the transaction.
			User parent = UserCacheManager.getInstance().find(parentId).getUser();
			// 2. Create an object, set attributes and save it
			
			// generate id
			UUIDHexGenerator oUUIDgen = new UUIDHexGenerator();
			// The id is generated in memory, so it is known before the insert and can be used
			// after the session closes.
			final String id = (String)oUUIDgen.generate(null, null);
            
			oUser = 
			new User(id, 
			login, 
			name, 
			(Prstatus)oHsession.load(Prstatus.class, prstatusId), 
			parent);
			// The new user inherits company, locale and timezone from the parent. Email type is
			// fixed to the row with id "1", and child creation is switched off with 0.
			oUser.setCompany(parent.getCompany());
			oUser.setLocale(parent.getLocale());
            oUser.setTimezone(parent.getTimezone());
            oUser.setEmailType((EmailType)oHsession.load(EmailType.class,"1"));
            oUser.setChildAllowed(new Integer(0));
            
			oHsession.save(oUser);
			oHsession.flush();
			oTransaction.commit();
		}catch (Exception ex){
			// rollback transaction
			oTransaction.rollback();
			throw new CantCreateUserException(ex);
		}finally{
			// close session
			oHsession.close();
		}
		//new password for newly created user
		String sNewPassword = "p" + new BigInteger(64, new SecureRandom()).toString(36);

		// The password is "p" plus a 64-bit SecureRandom value in base 36, which is at most 13
		// digits since 36^13 exceeds 2^64. It is passed twice so that the equality check in
		// changePasswordImpl succeeds.
		AdapterManager.getInstance().getUserAdapterManager().changePassword(oUser.getId(),sNewPassword, sNewPassword);
		//invalidate user cache
		
    	UserCacheManager.getInstance().invalidateUserAndParents(oUser.getId());
		// The user and its parents were invalidated just before, so the parent's cached children
		// can include the new user.
		return oUser;
	}catch (Exception ex) {
		throw new GranException(ex);
	}
}


/**
 * Deletes every id in one transaction, and the first failure rolls back all deletes done so far
 * and ends the loop. The finally block still invalidates each id's cache entries and the task ACL
 * cache, even after a failure. Errors leave as a GranException that carries only the message text.
 */
public void deleteUsersImpl(String[] ids) throws GranException{
	log.debug("deleteUsers called");
	// A null array does nothing. An empty array opens and commits an empty transaction.
	if (ids==null) return;
  
   
	try {

        Session oHibSession = Config.getInstance().getSessionFactory().openSession();
        
        try {
			Transaction oTransaction = oHibSession.beginTransaction();
            
			for(int i=0;i<ids.length;i++){
				User oUser = null;
				// delete user
				try {

                    // The User comes from the cache, not from this session. Flushing after each
                    // delete ties a failure to the user being named in the message.
                    oUser = UserCacheManager.getInstance().find(ids[i]).getUser();
					oHibSession.delete(oUser);
                    oHibSession.flush();
				}catch (Exception e) {
					// rollback transaction
					oTransaction.rollback();
					// Uses the user's name if the lookup succeeded, otherwise the raw id.
					throw new GranException ("User " + (oUser != null ? oUser.getName() : ids[i]) + " could not be deleted");
				}
			}
            
			oTransaction.commit();
            
		} finally {
			oHibSession.close();
		    for(int i=0;i<ids.length;i++){
                UserCacheManager.getInstance().invalidateUserAndParents(ids[i]);
		    }
			TaskCacheManager.getInstance().invalidateACL();
		}

	} catch (Exception e) {
		throw new GranException(e.getMessage());
	}
	
}





	/**
	 * compareTo returns 0 only for equal strings, so any difference throws
	 * PasswordMismatchException before the user is read. A null newPassword throws
	 * NullPointerException at that check. After the check, any failure, such as an unknown user or
	 * a refusal from the auth adapter, becomes a BadPasswordException. Storing the password is
	 * left to the auth adapter manager, and no cache is invalidated here.
	 */
	public void changePasswordImpl(String userId, 
		String newPassword, String newPassword2)
		throws BadPasswordException, GranException
	{
		log.debug("changePassword called");
		log.assertVal(userId!=null,"Id is null");
	    // 1. Check parameters
	    if (newPassword.compareTo(newPassword2)!=0){
	    	throw new PasswordMismatchException();
		}

		try {
			// 2. Read user and set new password
			User oUser = UserCacheManager.getInstance().find(userId).getUser();
			AdapterManager.getInstance().getAuthAdapterManager().changePassword(oUser, newPassword);
		}
	    catch(Exception e){
			throw new BadPasswordException(e);
	    }
	}


	/**
	 * Login, name, tel, email, smsMail, timezone, locale, company, status and email type are
	 * overwritten as given, so a null argument clears that field. Default project, expiry and
	 * service change only when a value is supplied. The manager is replaced only when the user
	 * already has one, so a user without a manager keeps none.
	 */
	public void updateUserImpl(String id, String login, String name, String tel, 
								String email, String smsMail, String prstatus,
								String group, String timezone, String locale, 
								String company, String emailTypeID, String defaultProject, String sService, 
								String sExpireDays)
		throws GranException
	{
		log.debug("saveUser called");
		String sOldGroup = null;
		try {
            // An empty group string is treated as no group, so it compares equal to nothing in the
            // invalidation step below.
            if(group!=null&&(group.equals(""))){
               group = null;
            }
            Session oHsession = Config.getInstance().getSessionFactory().openSession();
			Transaction oTransaction = oHsession.beginTransaction();
			User oUser = null;
            try {
                oUser =(User)oHsession.load(User.class,id);
                if (oUser.getManager() != null)
                    sOldGroup = oUser.getManager().getId();
                // A user cannot be made its own manager. This throw is caught below and rolls back
                // the transaction.
                if(id.equals(group)) {
                    throw new GranException("Invalid parent");
                }
				oUser.setTimezone(timezone);
				oUser.setLocale(locale);
				oUser.setLogin(login);
				oUser.setName(name);
				oUser.setTel(tel);
				oUser.setEmail(email);
                oUser.setSmsmail(smsMail);
				oUser.setPrstatus((Prstatus)oHsession.load(Prstatus.class, prstatus));
                if(defaultProject!=null){
				    oUser.setDefaultProject(TaskCacheManager.getInstance().find(defaultProject).getTask());
                }								
                if(oUser.getManager()!=null){
				    oUser.setManager(UserCacheManager.getInstance().find(group).getUser());
                }                
				oUser.setCompany(company);
                oUser.setEmailType((EmailType)oHsession.load(EmailType.class,emailTypeID));
                
                // A blank value or "0" leaves the stored expire date as it is, so this path can
                // set or extend an expiry but never clear it.
                if ( sExpireDays == null || sExpireDays.trim().equals("") || sExpireDays.trim().equals("0"))
                  ;
                else {
                    // Days are turned into milliseconds from now. For example, "30" gives
                    // 30*24*60*60*1000 = 2,592,000,000 ms, about 30 days ahead. The arithmetic is
                    // done in long. A non-numeric value throws NumberFormatException and rolls
                    // back.
                    long nExpireLong = new Integer(sExpireDays).intValue(); 
                    long nExpire = nExpireLong*24*60*60*1000; //<milisec>
                    nExpire = System.currentTimeMillis()+nExpire;
                    java.sql.Timestamp oTime = new java.sql.Timestamp(nExpire);
                    oUser.setExpireDate(oTime);
                }
                
                if(sService!=null && !sService.equals(""))
                    oUser.setService(sService);
                
				oHsession.flush();
				oTransaction.commit();

       		}
        
	        catch (Exception e) {
	   			// rollback transaction
	    		oTransaction.rollback();
    		    throw new GranException(e);
      	    }
        	finally {
	   			// close session
    		    oHsession.close();
		    }
            
            // If the manager is the same, this user and its ancestors are refreshed. If it is
            // different, the whole user cache is dropped because two subtrees changed. If there
            // was no previous manager, only this user's entry is refreshed.
            if ( sOldGroup != null && sOldGroup.equals(group))
             UserCacheManager.getInstance().invalidateUserAndParents(id);
            else if ( sOldGroup != null ) //user has been moved from one group to another
                UserCacheManager.getInstance().invalidate();
            else
                UserCacheManager.getInstance().invalidateUser(id);
            TaskCacheManager.getInstance().invalidateUserInfo();
		}
        catch (Exception e) {
			throw new GranException(e);
		}
	}


	/**
	 * The result is managerId's subtree, managerId itself included, minus userId's subtree, userId
	 * included. Picking any result as userId's manager therefore cannot create a cycle. For
	 * example, with A over B over C and userId B, only A is returned. Membership uses User
	 * equality, and the order follows the subtree traversal.
	 */
	public Collection getPossibleManagerImpl(String userId, String managerId, Collection sortorder) throws GranException {
		log.debug("getPossibleManager called");
		Collection result = new ArrayList();
		Collection userCollection = AdapterManager.getInstance().getUserAdapterManager().getUserAndChildrenCollection(userId);
		Collection managerCollection = AdapterManager.getInstance().getUserAdapterManager().getUserAndChildrenCollection(managerId);
		for(Iterator it=managerCollection.iterator();it.hasNext();) {
			User user = (User)it.next();
			if(!userCollection.contains(user)) {
				result.add(user);
			}
		}
		return result;
	}
	
	
/**
 * Finds the user by login, checks the password through the auth adapter and rejects the login if
 * anyone on the manager chain is expired or inactive. On success it stamps lastVisited and
 * commits. It then refreshes the cache entry and returns the id that SessionManager gives the new
 * SessionContext.
 */
public String authenticateImpl(String login, String password, String company) throws GranException, AuthException{
	
	Session oHibSession = null;
	Transaction oTransaction = null;
	log.debug("authenticate called");
	try
   	{
		oHibSession = Config.getInstance().getSessionFactory().openSession();
		oTransaction = oHibSession.beginTransaction();
		try{
      		// If several users share the login, only the first row returned is used.
      		final List oList = oHibSession.find("from u in class gran.model.User where user_login=?", login, Hibernate.STRING);
            User oUser = null;
      		// An unknown login throws AuthException, which the catch below rolls back and wraps.
      		if( (oList==null)||(oList.size()==0) ) {
      			throw new AuthException(login);
      		}   
   			oUser = (User) oList.get(0);
            
   			if (oUser != null) {
			    if(AdapterManager.getInstance().getAuthAdapterManager().authorize(oUser, password)) {
   					log.debug("Password OK");
                    User oUserValid = oUser;
                    // the user and all of his managers must be neither expired nor locked
                    while(oUserValid != null){
                        // An expire date in the past anywhere on the chain blocks the login. For
                        // example, a manager who expired yesterday locks out every user below
                        // them.
                        if(oUserValid.getExpireDate()!=null && oUserValid.getExpireDate().getTime() < System.currentTimeMillis()){
                            throw new GranException("Your account has been expired");
                        }
                        if(oUserValid.getActive()!=null && oUserValid.getActive().equals(new Integer(0))){
                            throw new GranException("Your account has been locked");
                        }
                        oUserValid = oUserValid.getManager();
                    }
		   			log.debug("User "+ oUser.getLogin()+ " was logged");
                    oUser.setLastVisited(new java.sql.Timestamp(System.currentTimeMillis()));
		   			oHibSession.flush();
		   			oTransaction.commit();
                    // The cache is invalidated after the commit, so it reloads with the new
                    // lastVisited.
                    UserCacheManager.getInstance().invalidateUser(oUser.getId());
   					SessionContext oSession = new SessionContext( oUser);
   					return SessionManager.getInstance().add(oSession);
   				}
   				log.debug("authentication failed! login=" + login);
   				// Reached only when authorize returns false; the exception carries the stored
   				// login.
   				throw new AuthException(oUser.getLogin());
    	  	}
   			else
   				return null;
		}
        catch(GranException e){
            // AuthException is a GranException too, so a failed logon is rolled back and wrapped here.
            oTransaction.rollback();
            throw new GranException(e);
        }
		finally{
			// close session
			oHibSession.close();
		}
	}
	catch(Exception ex){
		throw new GranException(ex);
	}
}


	/**
	 * A user may always view themselves. Otherwise the view is allowed only when the user adapter
	 * manager returns a non-null id chain from otherId up to requestorId, that is, when
	 * requestorId is an ancestor of otherId.
	 */
	public boolean viewAllowedImpl(String requestorId, String otherId, boolean defaultsOnly) throws GranException {
		log.debug("viewAllowedImpl called");
		if(requestorId.equals(otherId)) {
			return true;
		}else{
			boolean result = false;
			if(AdapterManager.getInstance().getUserAdapterManager().getUserIdChain(requestorId,otherId)!=null){
				result = true;
			}
			return result;
		}
	}

	/**
	 * Collects the names of roles linked through Rolestatus to the user's Prstatus. Each name is
	 * stored as both key and value, so the map acts as a set and duplicates collapse. A user with
	 * no matching rows gets an empty map.
	 */
	public HashMap getActionsHashImpl(String userid, HashMap map) throws GranException {
		log.debug("loadActions called");
		final HashMap merged = new HashMap();
	  
		try {
	        Session oHibSession = Config.getInstance().getSessionFactory().openSession();
	        
	        try {
	
				final String stmt = "select r.name from " +
					"r in class gran.model.Role, " +
					"rs in class gran.model.Rolestatus, " +
					"p in class gran.model.Prstatus, " +
					"u in class gran.model.User " +
					"where rs.role=r.id and " +
					"rs.prstatus=p.id and " +
					"u.prstatus=p.id and " +
					"u.id = ?";
	            
				Iterator i = oHibSession.find(stmt, userid, Hibernate.STRING).iterator();
				while (i.hasNext()) {
					final Object s = i.next();
					merged.put(s, s);
				}
			} catch (Exception e) {
				throw new GranException(e);
			} finally {
	            // close session
				oHibSession.close();
			}
		
		} catch (Exception e) {
			throw new GranException(e);
		}
		return merged;
	
	
	}
	
	
	public Slider getUserListImpl(String sdGroupId, int nPage, Slider oSldr) throws GranException
	{
		log.debug("getUsersList called");
		log.assertVal(sdGroupId!=null, "managerid is null");
		try{
			Collection tmp = UserCacheManager.getInstance().find(sdGroupId).getChildren();
			// The TreeSet sorts the direct children by User's natural ordering, so User must be
			// Comparable. The Slider shows 50 per page and is rebuilt on every call.
			Slider sldr = new Slider(new TreeSet(tmp), 50, sdGroupId, null);
			sldr.setPage(nPage);
			return sldr;
		} catch (Exception e){
			throw new GranException(e);
		}
	}
	

    
/**
 * Walks manager links upward from userId, inserting each cache item at index 0, so the list runs
 * from the topmost user reached down to userId. With stopId null the walk ends at the root. With
 * stopId set it ends when the next manager is stopId, which is not added, and returns null if the
 * root comes first. For example, with C under B under A, stopId A gives [B, C], and an unknown
 * stopId gives null.
 */
public ArrayList getUserChainImpl(String stopId, String userId, ArrayList list) throws GranException { 
    try {
    
        ArrayList result = new ArrayList();
        
           
        // A null userId yields an empty list, not null, so callers that test for null treat it as
        // a found chain.
        if(userId==null){ return result;}
        String nextid = userId;
        while(true) {
            UserCacheItem uci = UserCacheManager.getInstance().find(nextid);
            result.add(0, uci);
            nextid = uci.getUser().getManager()==null?null:uci.getUser().getManager().getId();
               
            // An empty-string manager id counts the same as no manager in both break tests.
            if(((nextid==null || nextid.equals("") || nextid.length()==0) && stopId==null) || 
                ((stopId!=null && nextid!=null) && (!nextid.equals("") && nextid.length()!=0) && nextid.equals(stopId))) { break; }
            if(stopId!=null &&
                    (nextid==null || nextid.equals("") || nextid.length()==0)) 
            {
                result = null; break;
            }
        }  
        return result;
    } catch (Exception e) {
        throw new GranException(e);
    }
}

/**
 * Performs the same upward walk as getUserChainImpl but collects ids, and only null ends the
 * chain. When userId equals stopId the walk does not stop at it, which is why viewAllowedImpl and
 * isParentOfImpl compare the two ids before calling.
 */
public ArrayList getUserIdChainImpl(String stopId, String userId, ArrayList list) throws GranException { 
    try {
    
        ArrayList result = new ArrayList();
        
           
        if(userId==null){ return result;}
        String nextid = userId;
        while(true) {
            UserCacheItem uci = UserCacheManager.getInstance().find(nextid);
            result.add(0, uci.getUser().getId());
            nextid = uci.getUser().getManager()==null?null:uci.getUser().getManager().getId();
               
            if((nextid==null && stopId==null) || 
                (stopId!=null && nextid!=null && nextid.equals(stopId))) { break; }
            if(stopId!=null && nextid==null)
            {
                result = null; break;
            }
        }  
        return result;
    } catch (Exception e) {
        throw new GranException(e);
    }
}



/**
 * Returns the User objects for sdUserId and all of its descendants, each looked up in the cache.
 * The order is depth first, with each parent before its own children.
 */
public Collection getUserAndChildrenCollectionImpl(String sdUserId, Collection oChildrenToLoad) throws GranException{
	
	log.debug("getUserAndChildrenCollectionImpl called");
	try {	
         Collection result = new ArrayList();
         Collection uIds = new ArrayList();
         // Seeding the id list with sdUserId puts the user itself first in the result.
         uIds.add(sdUserId); 
         Collection children=getChildsIdWithRecursion(sdUserId, uIds);
         
         UserCacheManager oUCM = UserCacheManager.getInstance();
         for(Iterator iter = children.iterator(); iter.hasNext();){
            String id = (String)iter.next();                        
            result.add(oUCM.find(id).getUser());
         }
		 return result;
	} catch (Exception e) {
		  throw new GranException(e);
	}
}

/*
 * Adds the ids of all descendants of the given user to the collection
 */
private final
Collection getChildsIdWithRecursion(String sId, Collection result) throws Exception{
    // Depth first, each child's id is appended before recursing into that child. For example, A
    // with children B, which has child D, and C appends B, D, C after what result already holds. A
    // null or empty child set ends the recursion.
    Collection children = UserCacheManager.getInstance().find(sId).getChildren();
    if ( children != null && !children.isEmpty()){
         for (Iterator iter = children.iterator(); iter.hasNext();){
            User user = (User)iter.next();
            result.add(user.getId());
            // The same collection comes back from the recursive call, so this reassignment keeps
            // the reference unchanged.
            result = getChildsIdWithRecursion(user.getId(), result);
         } 
    }
    
   return result;  
}	
	
	
/**
 * A null userId has no parent, and a user counts as its own parent. Otherwise the result is true
 * when userId's manager chain reaches parentId. A null parentId with a non-null userId throws
 * NullPointerException.
 */
public boolean isParentOfImpl(String parentId, String userId, boolean defaultsOnly) throws GranException {
	log.debug("isParentOf called");
    
	if(userId==null) {
		return false;
	}else if(parentId.equals(userId)) {
		return true;
	}else{
		boolean result = false;
		if(AdapterManager.getInstance().getUserAdapterManager().getUserIdChain(parentId,userId)!=null){
			result = true;
		}
		return result;
	}
}


	public int countUDFImpl(String userId, int linkType) throws GranException {
		try{
			// The count is the size of the list listUDF returns for this user with link type 2.
			// Any failure, including a null list, is wrapped as GranException.
			return AdapterManager.getInstance().getUDFAdapterManager().listUDF(userId, 2).size();
		} catch (Exception e) {
			throw new GranException(e);
		}
		
	}
		
	
/**
 * Loads the user in a fresh session and returns its direct children from getChildSet. An unknown
 * id fails and is wrapped.
 */
public Collection getChildrenImpl(String sdGroupId, Collection oChildren) throws GranException{
        try {
            Collection oChildrenToLoad = new ArrayList();
            Session oHibSession = Config.getInstance().getSessionFactory().openSession();            
            try {
			    User oUser = (User)oHibSession.load(User.class,sdGroupId);
            
                Set oSet = oUser.getChildSet();
            
                for(Iterator oIter = oSet.iterator(); oIter.hasNext();){
                    User oChild = (User) oIter.next();
                    // Initializing each child while the session is still open lets callers read
                    // the returned Users after close.
                    Hibernate.initialize(oChild);
                    oChildrenToLoad.add(oChild);
                }
                return oChildrenToLoad;
		    } 
            catch (Exception e) {
                throw new GranException(e);
		    }
            finally {
                oHibSession.close();
            }
        }
        catch (Exception e) {
            throw new GranException(e);
        }
}

//   Checks if this user has got any children
	public boolean hasChildrenImpl(String userId, boolean bCheckAll)throws GranException{
		// Only direct children are counted. The set is read before the session closes, and a null
		// set counts as no children.
		log.debug("hasChildrenImpl called");
		try{
			Session oHibSession = Config.getInstance().getSessionFactory().openSession();
		  	try{
		  		try{
					User oUser = (User) oHibSession.load(User.class, userId);
					
			  		java.util.Set oSet = oUser.getChildSet();
			  		
			  		return oSet!=null && oSet.size()>0;
				}catch (Exception e){
					throw new GranException(e);
				}
			}
			finally{
				oHibSession.close();
			}
		}catch(Exception ex){
			throw new GranException(ex);
		}
	}	
    
public Collection getEmailTypesImpl(Collection oValues) throws GranException{
	
    Session oHibSession = null;
    Collection oTypes;
    
	try {
        oHibSession = Config.getInstance().getSessionFactory().openSession();
        try {
			// find reads the whole result into a list, so it stays usable after the session is
			// closed.
			oTypes = oHibSession.find("from m in class gran.model.EmailType");
		} catch (Exception e) {
			throw new GranException(e);
            
		} finally {
            // close session
			oHibSession.close();
		}
	} catch (Exception e) {
			throw new GranException(e);
	}
 
	return oTypes;
}

/**
 * Tries three queries in order: email and name together, then email alone, then name alone. It
 * returns the id of the first user the ACL adapter lets be viewed for taskId, or null if none is
 * found. For example, if every email match is denied, the name-only query still runs. All three
 * queries share one session that is closed at the end.
 */
public String findByEmailNameProjectImpl(String email, String name, String taskId, String defaultProjectId) throws GranException {
    log.debug("findUserByEmailImpl called: email="+email+", name="+name+", taskid="+taskId);
    try {
        Session oHibSession = Config.getInstance().getSessionFactory().openSession();
        try {
            try {
                String userid = findUserByEmailAndName(oHibSession, email, name, taskId);
                if(userid==null){
                    userid = findUserByEmail(oHibSession, email, taskId); //seek only by email
                }
                if(userid==null){
                    userid = findUserByName(oHibSession, name, taskId); //seek only by name
                }
                return userid;
            } catch (Exception e) {
                throw new GranException(e);
            }
        } finally {
            oHibSession.close(); // close session
        }
    } catch (Exception e) {
        throw new GranException(e);
    }
}

/**
 * Requires an exact match on both fields. Users denied by viewAllowedByACL for taskId are skipped,
 * and the first allowed id in query order wins.
 */
private final
String findUserByEmailAndName(Session session, String email, String name, String taskId) throws Exception{
    String result = null;
    
    Iterator oE;
    User oUser;
    
    oE = session.find( "from u in class gran.model.User where u.email=? and u.name=?",
                                                                new Object[] { email, name },
                                                                new Type[]   { Hibernate.STRING, Hibernate.STRING } ).iterator();
    while ( oE.hasNext() )
    {
        oUser = (User) oE.next();
        if ( !AdapterManager.getInstance().getACLAdapterManager().viewAllowedByACL(taskId, oUser.getId()) )
        {
            continue;
        }
        result = oUser.getId();
        break;
    }
    return result;
}

/**
 * Matches on email alone and skips users the ACL check denies for taskId.
 */
private final
String findUserByEmail(Session session, String email, String taskId) throws Exception
{
    String result = null;
    Iterator oE;
    User oUser;
    
    oE = session.find( "from u in class gran.model.User where u.email=?",
                                        email,
                                        Hibernate.STRING ).iterator();
    while ( oE.hasNext() )
    {
        oUser = (User) oE.next();
        if ( !AdapterManager.getInstance().getACLAdapterManager().viewAllowedByACL(taskId, oUser.getId()) )
        {
            continue;
        }
        result = oUser.getId();
        break;
    }
    return result;
}

/**
 * Last fallback, matching on name alone; users denied by the ACL check are skipped.
 */
private final
String findUserByName(Session session, String name, String taskId) throws Exception
{
    String result = null;
    Iterator oE;
    User oUser;
    
    oE = session.find( "from u in class gran.model.User where u.name=?",
                                        name,
                                        Hibernate.STRING ).iterator();   
    while ( oE.hasNext() )
    {
        oUser = (User) oE.next();
        if ( !AdapterManager.getInstance().getACLAdapterManager().viewAllowedByACL(taskId, oUser.getId()) )
        {
            continue;
        }
        result = oUser.getId();
        break; 
    }
    return result;
}

}
