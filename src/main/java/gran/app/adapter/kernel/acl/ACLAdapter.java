package gran.app.adapter.kernel.acl;

import gran.app.adapter.kernel.KernelAdapter;
import gran.exception.GranException;

import java.util.Collection;
import java.util.HashMap;

/**
 * Each method except delete and add takes the result so far from earlier adapters and returns the
 * value to pass on. The first adapter in the chain receives null or false.
 */
public interface ACLAdapter extends KernelAdapter {
    /**
     * Method listUserACLImpl
     *
     * @param taskId String
     * @param userId String
     * @param table Collection
     * @return Collection
     */
    public Collection listUserACLImpl(String taskId, String userId,
                                      Collection table) throws GranException;

    /**
     * Method listInheritedUserACLImpl
     *
     * @param taskId String
     * @param userId String
     * @param table Collection
     * @return Collection
     */
    public Collection listInheritedUserACLImpl(String taskId, String userId,
                                               Collection table) throws GranException;

    /**
     * Method listUnassignedUserACLImpl
     *
     * @param taskId String
     * @param userId String
     * @param table Collection
     * @return Collection
     */
    public Collection listUnassignedUserACLImpl(String taskId, String userId,
                                                Collection table) throws GranException;

    /**
     * Method mapAssignableHandlerACLImpl
     *
     * @param taskId String
     * @param handlers HashMap
     * @return HashMap
     */
    public HashMap mapAssignableHandlerACLImpl(String taskId,
                                               HashMap handlers) throws GranException;

    /**
     * Method viewAllowedByACLImpl
     *
     * @param taskId String
     * @param userId String
     * @param allowed boolean
     * @return boolean
     */
    public boolean viewAllowedByACLImpl(String taskId, String userId,
                                        boolean allowed) throws GranException;

    /**
     * Method deleteUserACLsImpl
     *
     * @param taskId String
     * @param userIds String[]
     */
    public void deleteUserACLsImpl(String taskId, String[] userIds) throws GranException;

    /**
     * Method addUserACLImpl
     *
     * @param taskId String
     * @param userId String
     */
    public void addUserACLImpl(String taskId, String userId) throws GranException;

    /**
     * Method listAllowedUserImpl
     *
     * @param taskId String
     * @param table Collection
     * @return Collection
     */
    public Collection listAllowedUserImpl(String taskId,
                                          Collection table) throws GranException;
}
