/*
 * Runs each user operation over the adapters in one collection, in iteration order. Queries start
 * from null, or from false and 0 for the yes/no and counting methods, and pass the running value
 * to the next adapter. With no adapters held, a check such as viewAllowed therefore answers false.
 * authenticate does not chain, so only the last adapter's session id is returned. Mutations and
 * queries alike stop at the first adapter that throws, leaving earlier adapters' effects in place.
 */
package gran.app.adapter.kernel.user;

import gran.app.slider.Slider;
import gran.exception.BadPasswordException;
import gran.exception.CantCreateUserException;
import gran.exception.GranException;
import gran.exception.UsersLimitExceedException;
import gran.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Chains user adapters: query methods feed each adapter's result into the next and return the
 * last one; mutations go to every adapter. authenticate passes no company.
 */
public class UserAdapterManager {
	/**
	 * The constructor's collection, used as it is; each element must be a UserAdapter, or the cast
	 * throws ClassCastException.
	 */
	private Collection adapters;

	/**
	 * Each adapter gets the User built by the previous one, null for the first, and may return it
	 * or another. A UsersLimitExceedException or CantCreateUserException from any adapter aborts
	 * the rest.
	 */
	public User createUser(String parent, String login, String name, String status)
			throws CantCreateUserException, UsersLimitExceedException, GranException {
		User o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.createUserImpl(parent, login, name, status, o);
		}
		return o;
	}

	public void deleteUsers(String[] ids) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			ad.deleteUsersImpl(ids);
		}
	}

	/**
	 * This method does not compare the two entries itself. A BadPasswordException from one adapter
	 * means later adapters never run, but it does not undo changes made by earlier ones.
	 */
	public void changePassword(String userId, String newPassword, String newPassword2)
			throws BadPasswordException, GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			ad.changePasswordImpl(userId, newPassword, newPassword2);
		}
	}

	public void updateUser(String id, String login, String name, String tel, String email, String smsMail,
			String prstatus_id, String manager, String timezone, String locale, String company, String emailType,
			String defaultProject, String sService, String sAccountExpireTime) throws GranException {
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			ad.updateUserImpl(id, login, name, tel, email, smsMail, prstatus_id, manager, timezone, locale,
					company, emailType, defaultProject, sService, sAccountExpireTime);
		}
	}

	public Collection getPossibleManager(String userId, String managerId) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.getPossibleManagerImpl(userId, managerId, o);
		}
		return o;
	}

	/**
	 * Returns the new session id; a refused login throws.
	 */
	public String authenticate(String login, String passwd) throws GranException {
		// Null is passed in place of the running value, so each adapter authenticates on its own
		// and the returned session id is the last adapter's. A refusal from any adapter throws
		// before later ones run.
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.authenticateImpl(login, passwd, null);
		}
		return o;
	}

	/**
	 * Starts from false, so with no adapters viewing is denied. Otherwise each adapter sees the
	 * previous decision, and the last adapter's decision is returned.
	 */
	public boolean viewAllowed(String requestorId, String otherId) throws GranException {
		boolean o = false;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.viewAllowedImpl(requestorId, otherId, o);
		}
		return o;
	}

	public boolean isParentOf(String parentId, String userId) throws GranException {
		boolean o = false;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.isParentOfImpl(parentId, userId, o);
		}
		return o;
	}

	public HashMap getActionsHash(String userId) throws GranException {
		HashMap o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.getActionsHashImpl(userId, o);
		}
		return o;
	}

	public Slider getUserList(String managerId, int page) throws GranException {
		Slider o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.getUserListImpl(managerId, page, o);
		}
		return o;
	}

	public ArrayList getUserChain(String stopId, String userId) throws GranException {
		ArrayList o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.getUserChainImpl(stopId, userId, o);
		}
		return o;
	}

	public ArrayList getUserIdChain(String stopId, String userId) throws GranException {
		ArrayList o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.getUserIdChainImpl(stopId, userId, o);
		}
		return o;
	}

	public Collection getUserAndChildrenCollection(String userId) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.getUserAndChildrenCollectionImpl(userId, o);
		}
		return o;
	}

	/**
	 * Starts at 0 and returns the last adapter's count, which received the previous adapter's
	 * count as its second argument.
	 */
	public int countUDF(String userId) throws GranException {
		int o = 0;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.countUDFImpl(userId, o);
		}
		return o;
	}

	public Collection getChildren(String userId) throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.getChildrenImpl(userId, o);
		}
		return o;
	}

	/**
	 * Like viewAllowed, starts from false, so a user is reported as having no children when no
	 * adapters are held.
	 */
	public boolean hasChildren(String userId) throws GranException {
		boolean o = false;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.hasChildrenImpl(userId, o);
		}
		return o;
	}

	/**
	 * Takes no arguments of its own; the only input each adapter gets is the previous adapter's
	 * collection, null for the first.
	 */
	public Collection getEmailTypes() throws GranException {
		Collection o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.getEmailTypesImpl(o);
		}
		return o;
	}

	public String findByEmailNameProject(String email, String name, String taskId) throws GranException {
		String o = null;
		for (Iterator i = adapters.iterator(); i.hasNext();) {
			UserAdapter ad = (UserAdapter) i.next();
			o = ad.findByEmailNameProjectImpl(email, name, taskId, o);
		}
		return o;
	}

	public UserAdapterManager(Collection adapters) {
		this.adapters = adapters;
	}
}
