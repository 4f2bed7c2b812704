package gran.app;

import gran.app.adapter.AdapterManager;
import gran.sman.SchemaGenerator;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Iterator;

import javax.servlet.ServletContext;

/**
 * The one fixture all tests of a JVM share: a trackstudio.Home folder with the five settings
 * files, an in-memory HSQLDB built from etc/sql (create template and seed data) through
 * SchemaGenerator, and AppClass.init with a bare ServletContext. The licence terms are set as a
 * licensed installation's settings would hold them, without a signature, so AppClass.logon stays
 * refused and tests start behind it through logon().
 */
public class Fixture {
	/**
	 * Tests read the schema template and seed data through this relative path, so they must run
	 * with the project folder as working directory.
	 */
	public static final String SQL_DIR = "etc/sql";
	public static final String DATA = SQL_DIR + "/data.xml";
	public static final String ADMIN_LOGIN = "admin";
	public static final String ADMIN_PASSWORD = "admin";
	public static final String DB_URL = "jdbc:hsqldb:mem:fixture";
	/** Licence terms, set as system properties before the adapters are made. */
	public static final String[][] LICENCE = {
		{"trackstudio.license.product", "gran"},
		{"trackstudio.license.expiration", "0"},
		{"trackstudio.license.licensee", "Test"},
		{"trackstudio.license.units", "100"},
		{"trackstudio.license.type", "COMMERCE"}
	};

	/**
	 * Set only after AppClass.init returns, so a failed init leaves it false and the next call
	 * starts again in a new temporary folder.
	 */
	private static boolean done;
	/**
	 * Shared by every test class in the JVM. The database is never reset, so names must differ
	 * across classes, not only within one.
	 */
	private static int counter;

	public static synchronized void init() throws Exception {
		if (done) {
			return;
		}
		File home = Files.createTempDirectory("trackstudio-home").toFile();
		File upload = new File(home, "upload");
		upload.mkdirs();
		write(new File(home, "trackstudio.properties"), "trackstudio.siteURL http://localhost:8888/TrackStudio\n"
				+ "trackstudio.uploadDir " + upload.getPath() + "\ntrackstudio.debug no\ntrackstudio.encoding UTF-8\n");
		write(new File(home, "trackstudio.mail.properties"), "trackstudio.sendMail no\ntrackstudio.FormMailNotification no\n"
				+ "mail.transport.protocol smtp\nmail.smtp.host localhost\nmail.from trackstudio@localhost\n");
		// The user and empty password match those buildDatabase connects with.
		write(new File(home, "trackstudio.hibernate.properties"), "hibernate.dialect net.sf.hibernate.dialect.HSQLDialect\n"
				+ "hibernate.connection.driver_class org.hsqldb.jdbcDriver\nhibernate.connection.url " + DB_URL + "\n"
				+ "hibernate.connection.username sa\nhibernate.connection.password \n");
		write(new File(home, "trackstudio.ldap.properties"), "trackstudio.useLDAP no\n");
		write(new File(home, "trackstudio.register.properties"), "trackstudio.registration no\n");
		// The schema and seed data must exist before AppClass.init, which reaches the same named
		// in-memory database through DB_URL.
		buildDatabase(DB_URL);
		for (int i = 0; i < LICENCE.length; i++) {
			System.setProperty(LICENCE[i][0], LICENCE[i][1]);
		}
		// Set only after the five files are written, just before init reads them.
		System.setProperty("trackstudio.Home", home.getPath());
		new AppClass().init(servletContext());
		done = true;
	}

	/**
	 * Authenticates the seeded administrator as AppClass.logon does after its licence test.
	 * @return the session id
	 */
	public static String logon() throws Exception {
		init();
		return AdapterManager.getInstance().getUserAdapterManager().authenticate(ADMIN_LOGIN, ADMIN_PASSWORD);
	}

	/** A name no other test of this JVM uses. */
	public static synchronized String unique(String prefix) {
		// Pre-increment, so the first name from a prefix ends in 1.
		return prefix + (++counter);
	}

	/** A ServletContext that answers null to everything. */
	public static ServletContext servletContext() {
		return (ServletContext) Proxy.newProxyInstance(Fixture.class.getClassLoader(), new Class[] {ServletContext.class},
				new InvocationHandler() {
					// Every call, including hashCode, returns null. A method with a primitive
					// return type then throws NullPointerException, so only object-returning
					// methods can be asked of this context.
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
	}

	/** Runs etc/sql/create.sql with the seed data, as SchemaGenerator makes it for HSQL, on url. */
	public static void buildDatabase(String url) throws Exception {
		Class.forName("org.hsqldb.jdbcDriver");
		Connection conn = DriverManager.getConnection(url, "sa", "");
		try {
			Statement st = conn.createStatement();
			// Statements run in the generated order, and the first failure stops the run.
			for (Iterator it = new SchemaGenerator().getQueryCollection(SQL_DIR + "/create.sql", DATA, "HSQL").iterator(); it.hasNext();) {
				String sql = (String) it.next();
				try {
					st.execute(sql);
				} catch (Exception e) {
					// The failing statement's text goes into the message.
					throw new Exception("Schema statement failed: " + sql, e);
				}
			}
			st.close();
		} finally {
			conn.close();
		}
	}

	private static void write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}
}
