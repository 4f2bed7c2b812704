package gran.cache;

import gran.app.Find;
import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.udf.UDFAdapterManager;
import gran.exception.GranException;
import gran.model.User;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * Per-user lazy cache; a null field means not yet loaded, and each getter fills it once under the
 * object lock.
 */
public class UserCacheItem implements Comparable, Serializable {

    private User user;

    /**
     * hash on all user udf
     */
    private Collection UDFs;

    /**
     * hash on all user udf with view label
     */
    private HashMap visibleUDFs;

    private HashMap UDFValues;

    private Collection childs;

    private HashMap actions;
    Integer countUDF;


    private Collection projects;

    public User getUser() {
        return user;
    }

    /**
     * Invalidate all user information generated after first call methods
     */
    public synchronized void invalidateHashes() {
        // Every lazily loaded field is reset so the next getter call queries again.
        UDFs = null;
        visibleUDFs = null;
        projects = null;
        UDFValues = null;
        countUDF = null;
        childs = null;
        actions = null;
    }


    /**
     * Invalidate all user info about udf fields
     */
    public synchronized void invalidateUDF() {
        // Only UDF-related fields are reset; children, actions and projects stay cached.
        UDFs = null;
        visibleUDFs = null;
        UDFValues = null;
        countUDF = null;
    }

    /**
     * invalidateActions
     */
    public synchronized void invalidateActions() {
        actions = null;
    }

    /**
     * invalidateProjects
     */
    public synchronized void invalidateProjects() {
        projects = null;
    }

    /**
     * get user children
     * @return Collection String users id
     * @throws GranException
     */
    public synchronized Collection getChildren() throws GranException {
        try {
            if (childs == null) childs = AdapterManager.getInstance().getUserAdapterManager().getChildren(user.getId());
            return childs;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * get user udf hash
     * @return Collection UDF collection
     * @throws GranException
     */
    public synchronized Collection getUDFHash() throws GranException {
        try {
            if (UDFs == null) UDFs = AdapterManager.getInstance().getUDFAdapterManager().listUDF(user.getId(),2);
            return UDFs;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    public synchronized HashMap getVisibleUDFValues() throws GranException {
        try {
           if (visibleUDFs == null) {
             UDFAdapterManager am  = AdapterManager.getInstance().getUDFAdapterManager();
             visibleUDFs = am.getUDFValues(user.getId(),4,am.listUDF(user.getId(),4));
           }
           return visibleUDFs;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * get udf Values  udfName->UDFValue
     * @return HashMap  udfName->UDFValue
     * @throws GranException
     */
    public synchronized HashMap getUDFValues() throws GranException {
        try {
            // Built from getUDFHash, so loading values also loads the UDF list if it is missing.
            if (UDFValues == null) UDFValues = AdapterManager.getInstance().getUDFAdapterManager().getUDFValues(user.getId(),2,getUDFHash());
            return UDFValues;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    public synchronized Integer getCountUDF() throws GranException {
        try {
            if (countUDF == null) countUDF = new Integer(AdapterManager.getInstance().getUserAdapterManager().countUDF(user.getId()));
            return countUDF;
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    /**
     * can perform with user action
     * @param actionName String name of action
     * @return boolean true if user has permission with action
     * @throws GranException
     */
    public synchronized boolean canAction(String actionName) throws GranException {
        try {
            if (actions == null) actions = AdapterManager.getInstance().getUserAdapterManager().getActionsHash(user.getId());
            // Matches against the map's values, not its keys.
            return actions.values().contains(actionName);
        } catch (Exception e) {
            throw new GranException(e);
        }
    }

    public int compareTo(Object o) {
        UserCacheItem that = (UserCacheItem) o;
        return this.user.compareTo(that.getUser());
    }

    public Collection getProjects() throws GranException {
        // Queried on every call; the projects field is not used here.
        return AdapterManager.getInstance().getTaskAdapterManager().getProjectList(getUser().getId());
    }

    /**
     * Constructor UserCacheItem for user id
     * @param userId String identity of user
     * @throws GranException
     */
    public UserCacheItem(String userId) throws GranException {
        user = Find.findUserByPrimaryKey(userId);
    }

}
