package gran.app.adapter.kernel.user;

import gran.app.adapter.kernel.KernelAdapter;
import gran.app.slider.Slider;
import gran.exception.BadPasswordException;
import gran.exception.CantCreateUserException;
import gran.exception.GranException;
import gran.exception.UsersLimitExceedException;
import gran.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Kernel operations on users and their manager hierarchy.
 */
public interface UserAdapter extends KernelAdapter{


	/*
	 * Creates a new user and returns it
	 */
	public User createUserImpl(String parent,  //parent user id
							 String login,    //login of the new user
							 String name,     //name of the user
							 String status,   //status of the user
							 User parentUser //this user
 	) throws CantCreateUserException, UsersLimitExceedException, GranException;







	/**
	 * Deletes the users with the given ids, as one unit.
	 */
	public void deleteUsersImpl(String[] ids) throws GranException;


	/**
	 * Sets a new password; both values must be equal.
	 */
	public void changePasswordImpl(String userId, 
							String newPassword, String newPassword2) 
							throws BadPasswordException, GranException;


	/**
	 * Method updateUser.
	 */
	public void updateUserImpl(String id,
								String login,
								String name,
								String tel,
								String email,
                                String smsMail,
								String prstatus_id,
								String manager,
								String timezone,
								String locale,
								String company,
								String emailType,
								String defaultProject,
                                String sService,
                                String sAccountExpireTime
		) throws GranException;











	/**
	 * Method getPossibleManager.
	 * Show user only possible manager not (a child of this user).
	 * @param userId
	 * @param managerId
	 * @param sortOrder
	 * @return Collection
	 */
	public Collection getPossibleManagerImpl(
		String userId,
		String managerId,
		Collection sortOrder)
		throws GranException;











/**
 * @param login of the user to be verified
 * @param passwd password to be verified
 * @return id of the new session if the password is correct
 */
	public String authenticateImpl(String login, String passwd, String sCompanyID) throws GranException;

    
	/**
	 * Checks whether one user can see other user or not
	 */	
	public boolean viewAllowedImpl(String requestorId, String otherId, boolean defaultsOnly) throws GranException;
    /**
     * True when userId equals parentId or lies below parentId in the manager hierarchy. False for
     * a null userId.
     */
    public boolean isParentOfImpl(String parentId, String userId, boolean defaultsOnly) throws GranException;
	/**
	 * Role names available to the user, mapped to themselves.
	 */
	public HashMap getActionsHashImpl(String userId, HashMap map) throws GranException;
	
	/**
	 * One page of the direct children of sdGroupId.
	 */
	public Slider getUserListImpl(String sdGroupId, int nPage, Slider oSldr) throws GranException;
    
	/**
	 * The first parameter is the id to stop at; the second is the user the walk starts from. The
	 * result lists items top-down, or is null when the stop id is not an ancestor.
	 */
	public ArrayList getUserChainImpl(String stopId, String userId, ArrayList list) throws GranException;
    /**
     * Same as getUserChainImpl, but returns the user ids.
     */
    public ArrayList getUserIdChainImpl(String stopId, String userId, ArrayList list) throws GranException;
	/**
	 * The user followed by all of its descendants.
	 */
	public Collection getUserAndChildrenCollectionImpl(String sUserId, Collection oChildrenToLoad)	throws GranException;	
	
	public int countUDFImpl(String userId, int linkType) throws GranException;
	
    public Collection getChildrenImpl(String sdGroupId, Collection oChildrenToLoad) throws GranException;    

	/**
	 * True when the user has at least one direct child.
	 */
	public boolean hasChildrenImpl(String sdUserId, boolean bCheckAll)throws GranException;
    
	public Collection getEmailTypesImpl(Collection oValues) throws GranException;
    
    /**
     * Id of a user matched by email and/or name that the task's ACL allows to be seen, or null.
     */
    public String findByEmailNameProjectImpl(String email, String name, String taskId, String defaultProjectId)throws GranException;

}
