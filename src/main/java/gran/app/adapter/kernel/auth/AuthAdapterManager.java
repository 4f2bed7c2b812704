package gran.app.adapter.kernel.auth;

import gran.app.Config;
import gran.exception.GranException;
import gran.model.User;
import gran.tools.Logger;
import gran.tools.MD5;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

/**
 * Checks and stores passwords. No adapter stands behind it. Passwords are stored as their MD5
 * hash. When trackstudio.useLDAP is yes, the password is checked by binding to the LDAP server at
 * ldap.host:ldap.port as the entry whose ldap.authby attribute holds the login.
 */
public class AuthAdapterManager {
	private static Logger log = new Logger(AuthAdapterManager.class);

	public boolean authorize(User user, String password) throws GranException {
		log.call("authorize");
		// A null password is refused before either check, so MD5.encode and the LDAP code never
		// see null.
		if (password == null)
			return false;
		// Only the exact string "yes" turns LDAP on, and then the stored hash is not consulted at
		// all.
		if ("yes".equals(System.getProperty("trackstudio.useLDAP")))
			return ldapAuthorize(user.getLogin(), password);
		try {
			// A user with no stored hash never matches any password.
			return user.getPassword() != null && user.getPassword().equals(MD5.encode(password));
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * Stores the MD5 hash of the new password on the user's row.
	 */
	public void changePassword(User user, String newPassword) throws GranException {
		log.call("changePassword");
		try {
			// Each call opens and closes its own session and transaction, so it never joins a
			// caller's transaction.
			Session session = Config.getInstance().getSessionFactory().openSession();
			Transaction tx = session.beginTransaction();
			try {
				// Only the id of the given user is read; the row is reloaded in this session and
				// changed there.
				User u = (User) session.load(User.class, user.getId());
				u.setPassword(MD5.encode(newPassword));
				session.flush();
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
	 * Finds the entry whose authby attribute equals the login under the server's naming contexts
	 * (anonymous search), then binds as that entry with the password. An empty password is refused,
	 * since LDAP takes it as an anonymous bind.
	 */
	private boolean ldapAuthorize(String login, String password) throws GranException {
		// A null login has no entry to search for, so it is refused before any connection is made.
		if (password.length() == 0 || login == null)
			return false;
		String url = "ldap://" + System.getProperty("ldap.host") + ':' + System.getProperty("ldap.port");
		String authby = System.getProperty("ldap.authby");
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		String dn = null;
		try {
			DirContext ctx = new InitialDirContext(env);
			try {
				// The root entry is read with no credentials; if it lists no namingContexts,
				// nothing is searched, dn stays null and the result is false.
				Attribute contexts = ctx.getAttributes("", new String[] { "namingContexts" }).get("namingContexts");
				SearchControls sc = new SearchControls();
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
				sc.setReturningAttributes(new String[0]);
				// The loop stops at the first naming context with a match, so later contexts are
				// not searched.
				for (int i = 0; contexts != null && i < contexts.size() && dn == null; i++) {
					String base = (String) contexts.get(i);
					// The login goes in as filter argument {0}, which JNDI escapes; authby is put
					// into the filter text as it is.
					NamingEnumeration en = ctx.search(base, "(" + authby + "={0})", new Object[] { login }, sc);
					// Only the first hit is used; other entries with the same value are ignored.
					if (en.hasMore())
						dn = ((SearchResult) en.next()).getNameInNamespace();
					en.close();
				}
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			throw new GranException(e, "LDAP " + url);
		}
		if (dn == null) {
			log.debug("LDAP: no entry with " + authby + '=' + login);
			return false;
		}
		// The search settings are reused, with the found entry and the password added for a simple
		// bind.
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			// A successful bind is the whole check, and the context is closed at once.
			new InitialDirContext(env).close();
			return true;
		} catch (javax.naming.AuthenticationException e) {
			log.debug("LDAP: bind refused for " + dn);
			return false;
		} catch (NamingException e) {
			throw new GranException(e, "LDAP " + url);
		}
	}
}
