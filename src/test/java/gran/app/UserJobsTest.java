/*
 * Tests logon, user management, and user statuses with their roles, calling the kernel's adapter
 * managers after Fixture.init has run once for the class. The logon test first clears the licence
 * system properties so logon fails. It then restores them and expects an "Invalid license"
 * refusal, and only then authenticates through Fixture.logon and the session manager. The user
 * test lowers the licence unit count to the current number of users to trip the user limit, and
 * caps one manager at a single subordinate. It then exercises update, password change, visibility
 * and deletion. The status test creates a status, grants it roles and checks the actions a user
 * holding it receives.
 */
package gran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gran.app.adapter.AdapterManager;
import gran.app.adapter.kernel.prstatus.PrstatusAdapterManager;
import gran.app.adapter.kernel.user.UserAdapterManager;
import gran.app.session.SessionManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.exception.PasswordMismatchException;
import gran.exception.UsersLimitExceedException;
import gran.model.Prstatus;
import gran.model.Role;
import gran.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1, 2 and 6 of the kernel: logon through AppClass, users, user statuses and roles.
 */
public class UserJobsTest {
	/**
	 * Fetched once in setUp and shared by every test, so each test runs against the state
	 * Fixture.init prepared and earlier tests left.
	 */
	private static UserAdapterManager users;

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.init();
		users = AdapterManager.getInstance().getUserAdapterManager();
	}

	@Test
	public void logonIsRefusedByTheLicenceThenAuthenticatesBehindIt() throws Exception {
		AppClass app = new AppClass();
		// Each property named in the first column of Fixture.LICENCE is cleared, leaving logon no
		// terms to read, so it must throw GranException.
		for (int i = 0; i < Fixture.LICENCE.length; i++) {
			System.clearProperty(Fixture.LICENCE[i][0]);
		}
		try {
			app.logon(Fixture.ADMIN_LOGIN, Fixture.ADMIN_PASSWORD);
			fail("logon without licence terms");
		} catch (GranException e) {
			// the terms cannot be read
		} finally {
			// The finally block puts every property back from the second column even if logon
			// unexpectedly succeeded, so the next step and later tests see the terms again.
			for (int i = 0; i < Fixture.LICENCE.length; i++) {
				System.setProperty(Fixture.LICENCE[i][0], Fixture.LICENCE[i][1]);
			}
		}
		// With the terms present again but unsigned, logon still fails, now with a message
		// starting "Invalid license"; after both refusals no user is logged in.
		try {
			app.logon(Fixture.ADMIN_LOGIN, Fixture.ADMIN_PASSWORD);
			fail("logon with unsigned terms");
		} catch (GranException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid license"));
		}
		assertNull(app.getLoggedUser());

		// Fixture.logon returns a session id whose context holds the logged user, expected to be
		// user "1".
		String sid = Fixture.logon();
		assertEquals("1", SessionManager.getInstance().getSessionContext(sid).getLoggedUser().getId());
		try {
			users.authenticate(Fixture.ADMIN_LOGIN, "wrong");
			fail("wrong password accepted");
		} catch (GranException e) {
			// refused
		}
		// After removal the context for that id is still returned, but it has no logged user.
		SessionManager.getInstance().remove(sid);
		assertNull(SessionManager.getInstance().getSessionContext(sid).getLoggedUser());
		app.logout();
	}

	@Test
	public void usersUnderAManager() throws Exception {
		Fixture.logon();
		// The unit count is set to exactly the number of users under "1" plus that user; with 7
		// users it becomes "7", leaving no room for an eighth.
		int count = users.getUserAndChildrenCollection("1").size();
		System.setProperty("trackstudio.license.units", "" + count);
		try {
			// readLicence makes expireTest reread the properties, so the lowered unit count is in
			// force before createUser is called.
			readLicence();
			users.createUser("1", Fixture.unique("over"), "Over", "5");
			fail(count + " units let user " + (count + 1) + " in");
		} catch (UsersLimitExceedException e) {
			// the licence's units apply
		} finally {
			// The finally block restores a roomy count of 100 and rereads it, so the rest of this
			// test and other tests can still create users.
			System.setProperty("trackstudio.license.units", "100");
			readLicence();
		}
		User boss = users.createUser("1", Fixture.unique("boss"), "Boss", "5");
		// With at most one child allowed for boss, the first subordinate is accepted and the
		// second is refused with UsersLimitExceedException.
		AdapterManager.getInstance().getLicenseAdapterManager().setMaximumChildAllowed(boss.getId(), new Integer(1));
		String login = Fixture.unique("worker");
		User worker = users.createUser(boss.getId(), login, "Worker", "5");
		try {
			users.createUser(boss.getId(), Fixture.unique("extra"), "Extra", "5");
			fail("childAllowed 1 let a second subordinate in");
		} catch (UsersLimitExceedException e) {
			// the licence's canCreateUser applies
		}

		// updateUser takes positional arguments: login, name, password "123", address, status "5",
		// manager boss, time zone, locale, company, then "2" in the place KernelJobsTest's user
		// helper uses for the mail type.
		users.updateUser(worker.getId(), login, "Worker Renamed", "123", "w@localhost", null, "5", boss.getId(),
				"GMT", "en", "ACME", "2", null, null, null);
		// The update is read back through UserCacheManager, so name, company and manager are
		// checked as the cache holds them.
		User read = UserCacheManager.getInstance().find(worker.getId()).getUser();
		assertEquals("Worker Renamed", read.getName());
		assertEquals("ACME", read.getCompany());
		assertEquals(boss.getId(), read.getManager().getId());

		// The new password is given twice; equal entries set it and authenticate then returns a
		// user, while "secret" and "Secret" differ only in case and still throw
		// PasswordMismatchException.
		users.changePassword(worker.getId(), "secret", "secret");
		assertNotNull(users.authenticate(login, "secret"));
		try {
			users.changePassword(worker.getId(), "secret", "Secret");
			fail("different passwords accepted");
		} catch (PasswordMismatchException e) {
			// the code checks both entries
		}

		// Boss has the worker as his only child, and viewing runs downward: boss and "1" may view
		// the worker, the worker may not view boss.
		assertEquals(ids(users.getChildren(boss.getId())), list(worker.getId()));
		assertTrue(users.viewAllowed(boss.getId(), worker.getId()));
		assertTrue(users.viewAllowed("1", worker.getId()));
		assertFalse(users.viewAllowed(worker.getId(), boss.getId()));
		assertTrue(users.isParentOf(boss.getId(), worker.getId()));

		// The worker is deleted before his manager, and afterwards boss is gone from the users
		// under "1".
		users.deleteUsers(new String[] {worker.getId()});
		users.deleteUsers(new String[] {boss.getId()});
		assertFalse(ids(users.getUserAndChildrenCollection("1")).contains(boss.getId()));
	}

	@Test
	public void userStatusesAndRoles() throws Exception {
		Fixture.logon();
		PrstatusAdapterManager statuses = AdapterManager.getInstance().getPrstatusAdapterManager();
		String id = statuses.createPrstatus(Fixture.unique("Viewer"), "1");
		statuses.setRoles(id, new String[] {"1", "5"});
		statuses.updatePrstatus(id, "Viewer renamed");
		assertTrue(ids(statuses.getPrstatusCollection("1")).contains(id));

		// The role map of the status is keyed by group name; here "Task" holds only TASK_VIEW and
		// "Message" only MESSAGE_VIEW.
		HashMap roles = statuses.getRoleMap("5", id);
		assertEquals(list("TASK_VIEW"), names((Collection) roles.get("Task")));
		assertEquals(list("MESSAGE_VIEW"), names((Collection) roles.get("Message")));

		// A user created with the new status gets his status's actions: TASK_VIEW is in the hash,
		// TASK_DELETE is not.
		User viewer = users.createUser("1", Fixture.unique("viewer"), "Viewer", id);
		HashMap actions = users.getActionsHash(viewer.getId());
		assertTrue(actions.containsKey("TASK_VIEW"));
		assertFalse(actions.containsKey("TASK_DELETE"));

		// The copy carries the roles too, so its role map again has two groups; the copy, then the
		// user holding the original status, then the original are deleted in that order.
		String copy = statuses.copyPrstatus(id, viewer);
		assertEquals(2, statuses.getRoleMap("5", copy).size());
		statuses.deletePrstatus(new String[] {copy}, "1");
		users.deleteUsers(new String[] {viewer.getId()});
		statuses.deletePrstatus(new String[] {id}, "1");
		assertFalse(ids(statuses.getPrstatusCollection("1")).contains(id));
	}

	/** expireTest reads the licence terms again before it refuses the missing signature. */
	private static void readLicence() {
		// Any normal return from expireTest fails the test; only a GranException whose message
		// starts with "Invalid license" is the expected outcome.
		try {
			AdapterManager.getInstance().getLicenseAdapterManager().expireTest();
			fail("unsigned licence accepted");
		} catch (GranException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid license"));
		}
	}

	static List list(String s) {
		List l = new ArrayList();
		l.add(s);
		return l;
	}

	/**
	 * Elements that are not User are cast to Prstatus, so a collection of any other type throws
	 * ClassCastException.
	 */
	static List ids(Collection c) {
		List l = new ArrayList();
		for (Iterator it = c.iterator(); it.hasNext();) {
			Object o = it.next();
			l.add(o instanceof User ? ((User) o).getId() : ((Prstatus) o).getId());
		}
		return l;
	}

	/**
	 * Names keep the collection's iteration order, so comparisons against list depend on that
	 * order.
	 */
	static List names(Collection roles) {
		List l = new ArrayList();
		for (Iterator it = roles.iterator(); it.hasNext();) {
			l.add(((Role) it.next()).getName());
		}
		return l;
	}
}
