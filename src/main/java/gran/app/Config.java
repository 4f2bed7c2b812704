package gran.app;

import gran.exception.GranException;
import gran.model.User;
import gran.tools.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.servlet.ServletContext;

import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

/**
 * Settings of the web application. They come from the files that the Server Manager writes into
 * the folder named by the system property trackstudio.Home, one "key value" pair per line.
 */
public class Config {
	private static Logger log = new Logger("gran.app.Config");
	/**
	 * Created on the first getInstance call and never replaced.
	 */
	private static Config instance;

	/**
	 * The files the Server Manager writes, in the order they are read.
	 */
	private static final String[] FILES = {
		"trackstudio.properties",
		"trackstudio.mail.properties",
		"trackstudio.hibernate.properties",
		"trackstudio.ldap.properties",
		"trackstudio.register.properties"
	};

	/**
	 * Used when trackstudio.encoding is missing or empty.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Context-relative folder of the skin; its images are under SKIN_PATH + "/images".
	 */
	private static final String SKIN_PATH = "/skin";

	/**
	 * Every class that has a mapping (gran/model/X.hbm.xml).
	 */
	private static final Class[] MAPPED_CLASSES = {
		gran.model.Catrelation.class,
		gran.model.Category.class,
		gran.model.Cprstatus.class,
		gran.model.EmailType.class,
		gran.model.Filter.class,
		gran.model.Fvalue.class,
		gran.model.Longtext.class,
		gran.model.MailImport.class,
		gran.model.Message.class,
		gran.model.Mprstatus.class,
		gran.model.Mstatus.class,
		gran.model.Notification.class,
		gran.model.Priority.class,
		gran.model.Prstatus.class,
		gran.model.Pruser.class,
		gran.model.Report.class,
		gran.model.Resolution.class,
		gran.model.Role.class,
		gran.model.Rolestatus.class,
		gran.model.Rtype.class,
		gran.model.Status.class,
		gran.model.Subscriber.class,
		gran.model.Task.class,
		gran.model.Transition.class,
		gran.model.Udf.class,
		gran.model.Udflist.class,
		gran.model.Udfsource.class,
		gran.model.Udfval.class,
		gran.model.User.class,
		gran.model.Workflow.class
	};

	/**
	 * The hibernate.* keys, for the SessionFactory.
	 */
	private Properties hibernateProperties = new Properties();
	/**
	 * The mail.* keys, for the JavaMail session.
	 */
	private Properties mailProperties = new Properties();
	/**
	 * Built once, on first use.
	 */
	private SessionFactory sessionFactory;

	/**
	 * Synchronized, so two threads starting at once cannot build two Configs, and with them two
	 * SessionFactories.
	 */
	public static synchronized Config getInstance() {
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	/**
	 * Reads the five settings files and puts every key into the system properties. A missing
	 * file is skipped, as the Server Manager skips it; without trackstudio.Home nothing is read,
	 * and checkCommandLineParametres reports it. Runs again for every new HTTP session, so it
	 * only replaces values and never builds a second SessionFactory.
	 * @param sc servlet context of the application
	 * @throws GranException if a file cannot be read
	 */
	public synchronized void loadConfig(ServletContext sc) throws GranException {
		log.call("loadConfig");
		String home = System.getProperty("trackstudio.Home");
		// Without trackstudio.Home, the system properties and both key maps keep whatever an
		// earlier call left.
		if (home == null) {
			return;
		}
		// The keys are collected into fresh maps and swapped in only after every file has been
		// read. A read failure then leaves the old hibernate and mail maps in use.
		Properties hibernate = new Properties();
		Properties mail = new Properties();
		for (int i = 0; i < FILES.length; i++) {
			File file = new File(home, FILES[i]);
			if (!file.isFile()) {
				log.debug("Config file not found: " + file.getPath());
				continue;
			}
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.length() == 0 || line.startsWith("#")) {
							continue;
						}
						// Split at the first space, as the Server Manager writes the lines; the
						// value is taken as written, backslashes included.
						int space = line.indexOf(' ');
						// The line is already trimmed and is split at its first space.
						// "hibernate.show_sql true" gives key "hibernate.show_sql" and value
						// "true". A line holding only a key gives "". "k  v" keeps the second
						// space, giving value " v".
						String key = space == -1 ? line : line.substring(0, space);
						String value = space == -1 ? "" : line.substring(space + 1);
						// Every key goes into the system properties, the hibernate.* and mail.*
						// keys too. A key repeated in a later file overrides the earlier one.
						System.setProperty(key, value);
						if (key.startsWith("hibernate.")) {
							hibernate.setProperty(key, value);
						} else if (key.startsWith("mail.")) {
							mail.setProperty(key, value);
						}
					}
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				// Keys read before the failure are already in the system properties.
				throw new GranException(e, "Can't read " + file.getPath());
			}
		}
		// The recipient's name is encoded with the raw property, so an empty value gets the same
		// default that getEncoding gives.
		if ("".equals(System.getProperty("trackstudio.encoding"))) {
			System.setProperty("trackstudio.encoding", DEFAULT_ENCODING);
		}
		// A key removed from the files drops out of these maps but stays in the system properties.
		hibernateProperties = hibernate;
		mailProperties = mail;
	}

	/**
	 * Checks the system properties that the command line must give.
	 * @throws GranException if trackstudio.Home is not set or is no folder
	 */
	public void checkCommandLineParametres() throws GranException {
		String home = System.getProperty("trackstudio.Home");
		if (home == null) {
			throw new GranException("System property trackstudio.Home is not set");
		}
		if (!new File(home).isDirectory()) {
			throw new GranException("trackstudio.Home is not a folder: " + home);
		}
	}

	/**
	 * The Hibernate SessionFactory, built on first use from the hibernate.* keys and the model's
	 * mappings.
	 * @throws GranException if the mappings or the settings are wrong
	 */
	public synchronized SessionFactory getSessionFactory() throws GranException {
		// Built only once. hibernate.* keys changed by a later loadConfig do not reach an existing
		// factory.
		if (sessionFactory == null) {
			try {
				Configuration cfg = new Configuration();
				cfg.addProperties(hibernateProperties);
				for (int i = 0; i < MAPPED_CLASSES.length; i++) {
					cfg.addClass(MAPPED_CLASSES[i]);
				}
				sessionFactory = cfg.buildSessionFactory();
			} catch (Exception e) {
				// sessionFactory stays null, so the next call tries again.
				throw new GranException(e, "Can't build the Hibernate SessionFactory");
			}
		}
		return sessionFactory;
	}

	/**
	 * A JavaMail session from the mail.* keys; mail.from stays in it. With an SMTP user set, the
	 * session authenticates with mail.smtp.user and mail.smtp.password.
	 */
	public Session getSession() {
		// This is a copy, so setting mail.smtp.auth below leaves mailProperties as read.
		Properties props = new Properties();
		for (Enumeration e = mailProperties.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			props.setProperty(key, mailProperties.getProperty(key));
		}
		final String user = props.getProperty("mail.smtp.user");
		final String password = props.getProperty("mail.smtp.password", "");
		Authenticator auth = null;
		// Without an SMTP user, no Authenticator is given and mail.smtp.auth stays as the file set
		// it.
		if (user != null && user.length() > 0) {
			props.setProperty("mail.smtp.auth", "true");
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		// getInstance builds a new session on every call, so changed mail.* keys take effect at
		// once.
		return Session.getInstance(props, auth);
	}

	/**
	 * The value of trackstudio.uploadDir: attachments, the index and exports live there.
	 */
	public String getUploadDir() {
		return System.getProperty("trackstudio.uploadDir");
	}

	/**
	 * The value of trackstudio.encoding, or UTF-8 when it is missing or empty.
	 */
	public String getEncoding() {
		String encoding = System.getProperty("trackstudio.encoding");
		if (encoding == null || encoding.length() == 0) {
			return DEFAULT_ENCODING;
		}
		return encoding;
	}

	/**
	 * The value of trackstudio.siteURL, the address of the application without a trailing slash.
	 */
	public String getSiteURL() {
		return System.getProperty("trackstudio.siteURL");
	}

	public boolean isSendMail() {
		// Only the exact text "yes" turns sending on; "Yes" or "true" do not.
		return "yes".equals(System.getProperty("trackstudio.sendMail"));
	}

	public boolean isFormMailNotification() {
		return "yes".equals(System.getProperty("trackstudio.FormMailNotification"));
	}

	/**
	 * The skin folder, relative to the context; no setting chooses another skin, so every user
	 * gets the same.
	 */
	public String getSkinPath(User u) {
		// u is not read, so null is accepted.
		return SKIN_PATH;
	}

	private Config() {
	}
}
