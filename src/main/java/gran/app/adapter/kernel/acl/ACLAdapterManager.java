/*
 * Runs each ACL query through every registered adapter in turn. Each query starts from an empty
 * result, null or false, and passes the previous adapter's return value into the next adapter, so
 * the last adapter in iteration order decides the final answer. With no adapters, queries return
 * null or false. The add and delete calls are simply broadcast to each adapter in order.
 */
package gran.app.adapter.kernel.acl;

import gran.exception.GranException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ACLAdapterManager {
    private Collection adapters;

    public Collection listUserACL(String taskId, String userId) throws GranException {
        Collection o = null;
        // The first adapter always receives null as the table; later adapters receive the previous
        // adapter's result and may filter, extend or replace it.
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            ACLAdapter ad = (ACLAdapter)i.next();
            o = ad.listUserACLImpl(taskId, userId, o);
        }
        return o;
    }

    public Collection listInheritedUserACL(String taskId, String userId) throws GranException {
        Collection o = null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            ACLAdapter ad = (ACLAdapter)i.next();
            o = ad.listInheritedUserACLImpl(taskId, userId, o);
        }
        return o;
    }

    public Collection listUnassignedUserACL(String taskId, String userId) throws GranException {
        Collection o = null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            ACLAdapter ad = (ACLAdapter)i.next();
            o = ad.listUnassignedUserACLImpl(taskId, userId, o);
        }
        return o;
    }

    public HashMap mapAssignableHandlerACL(String taskId) throws GranException {
        HashMap o = null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            ACLAdapter ad = (ACLAdapter)i.next();
            o = ad.mapAssignableHandlerACLImpl(taskId, o);
        }
        return o;
    }

    public boolean viewAllowedByACL(String taskId, String userId) throws GranException {
        // Starts as denied, so an empty adapter list refuses viewing, and each adapter can
        // overturn the verdict it receives.
        boolean o = false;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            ACLAdapter ad = (ACLAdapter)i.next();
            o = ad.viewAllowedByACLImpl(taskId, userId, o);
        }
        return o;
    }

    public void deleteUserACLs(String taskId, String[] userIds) throws GranException {
        // An exception from any adapter stops the broadcast, and adapters that already ran keep
        // their changes.
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            ACLAdapter ad = (ACLAdapter)i.next();
            ad.deleteUserACLsImpl(taskId, userIds);
        }
    }

    public void addUserACL(String taskId, String userId) throws GranException {
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            ACLAdapter ad = (ACLAdapter)i.next();
            ad.addUserACLImpl(taskId, userId);
        }
    }

    public Collection listAllowedUser(String taskId) throws GranException {
        Collection o = null;
        for (Iterator i = adapters.iterator(); i.hasNext();) {
            ACLAdapter ad = (ACLAdapter)i.next();
            o = ad.listAllowedUserImpl(taskId, o);
        }
        return o;
    }

    private final void clearAdapters() {
        adapters = null;
    }

    /**
     * The caller's collection is kept by reference, not copied, so its iteration order sets the
     * chaining order.
     */
    public ACLAdapterManager(Collection adapters) {
        clearAdapters();
        this.adapters = adapters;
    }
}
