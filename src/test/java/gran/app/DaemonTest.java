/*
 * Drives the Daemon's static jobs, buildIndex, runSubscriptions and importMail, against GreenMail
 * SMTP and POP3 servers on free local ports, and checks their results through the adapter
 * managers, the task cache, a Hibernate session and the GreenMail inboxes. setUp must run first:
 * it logs on through Fixture, waits for the index flag, overwrites the mail settings file, reloads
 * Config and creates a user whose address is both the sender of imported mail and the recipient of
 * subscriptions. The static fields carry that state to the tests and helpers, and tearDown uses
 * them to put the settings file and system properties back.
 */
package gran.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gran.app.adapter.AdapterManager;
import gran.model.Subscriber;
import gran.model.Task;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.sf.hibernate.Hibernate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.store.SimpleStoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The three jobs of the Daemon against an in-process SMTP and POP3 server: the index built when
 * missing, a due subscription mailed, the mailbox turned into a task (or forwarded). The mail
 * settings are switched on for this class only and restored afterwards.
 */
public class DaemonTest {
	/**
	 * Holds both servers; receivedBy reads its per-user inboxes and tearDown stops it.
	 */
	private static GreenMail mail;
	/**
	 * The POP3 account the daemon reads; tests deliver into it directly rather than sending
	 * through SMTP.
	 */
	private static GreenMailUser inbox;
	/**
	 * The mail settings file under trackstudio.Home, and its text as read before setUp overwrote
	 * it, so tearDown can write it back unchanged.
	 */
	private static File mailFile;
	private static String mailSettings;
	/**
	 * Snapshot of the system properties taken before Config is reloaded, so tearDown can drop keys
	 * added since and restore changed values.
	 */
	private static Properties system;
	/**
	 * The test user's id and address; email is the From of imported mail and the To of
	 * subscription mail.
	 */
	private static String userId;
	private static String email;

	@BeforeClass
	public static void setUp() throws Exception {
		// Builds the shared fixture on first use, so the upload dir and Config below exist.
		Fixture.logon();
		// the daemon thread builds the index at start; let it finish before the settings change
		for (int i = 0; i < 100 && !new File(Config.getInstance().getUploadDir(), "skipindex.flag").exists(); i++) {
			// At most 100 waits of 100 ms, about ten seconds; if the flag never appears, setup
			// carries on regardless.
			Thread.sleep(100);
		}
		// One port per protocol, both written into the settings text below.
		int smtp = freePort();
		int pop3 = freePort();
		mail = new GreenMail(new ServerSetup[] {new ServerSetup(smtp, "localhost", "smtp"), new ServerSetup(pop3, "localhost", "pop3")});
		mail.start();
		// Login tracker with password secret matches mail.pop3.user and mail.pop3.password below,
		// and tracker@localhost is the To of every mail newMessage builds.
		inbox = mail.setUser("tracker@localhost", "tracker", "secret");
		// Cloned before loadConfig, so the snapshot holds the properties as they stood before this
		// class changed anything.
		system = (Properties) System.getProperties().clone();
		mailFile = new File(System.getProperty("trackstudio.Home"), "trackstudio.mail.properties");
		mailSettings = new String(Files.readAllBytes(mailFile.toPath()), "UTF-8");
		// Sending and form mail are switched on, SMTP and POP3 point at the local ports, and mail
		// no rule takes is forwarded to fwd@localhost, the address assertForwarded checks.
		Files.write(mailFile.toPath(), ("trackstudio.sendMail yes\ntrackstudio.FormMailNotification yes\nmail.transport.protocol smtp\n"
				+ "mail.smtp.host localhost\nmail.smtp.port " + smtp + "\nmail.from trackstudio@localhost\nmail.store.protocol pop3\n"
				+ "mail.pop3.host localhost\nmail.pop3.port " + pop3 + "\nmail.pop3.user tracker\nmail.pop3.password secret\n"
				+ "mail.pop3.forward yes\nmail.pop3.fwdaddress fwd@localhost\n").getBytes("UTF-8"));
		// Reloaded after writing the file; tearDown does the same after restoring it.
		Config.getInstance().loadConfig(null);
		// a user with an address and access to the task tree
		String login = Fixture.unique("daemon");
		email = login + "@localhost";
		userId = AdapterManager.getInstance().getUserAdapterManager().createUser("1", login, login, "5").getId();
		// Gives the user the address email; mailsDueSubscriptions expects mail there and the
		// import tests send from it.
		AdapterManager.getInstance().getUserAdapterManager().updateUser(userId, login, login, null, email, null, "5", "1", "GMT", "en", null, "1", null, null, null);
		// Grant on task "1", the parent of the top-level tasks the tests create.
		AdapterManager.getInstance().getACLAdapterManager().addUserACL("1", userId);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Written before the reload so Config picks up the original settings again.
		Files.write(mailFile.toPath(), mailSettings.getBytes("UTF-8"));
		Config.getInstance().loadConfig(null);
		// Walks a copy of the key set because clearProperty changes the properties being iterated.
		for (Iterator it = new ArrayList(System.getProperties().keySet()).iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (!system.containsKey(key)) {
				System.clearProperty(key);
			}
		}
		// After keys missing from the snapshot are cleared, putAll puts back every snapshot value,
		// overwriting any changed since setUp.
		System.getProperties().putAll(system);
		mail.stop();
	}

	@Test
	public void buildsTheMissingIndex() throws Exception {
		File upload = new File(Config.getInstance().getUploadDir());
		String name = Fixture.unique("Indexed");
		// Created before the index is removed, so the rebuilt index has to contain it.
		Task task = AdapterManager.getInstance().getTaskAdapterManager().newTask("1", "1", "2", name);
		// Removing both the index directory and the flag leaves the index missing from
		// buildIndex's point of view.
		delete(new File(upload, "index"));
		new File(upload, "skipindex.flag").delete();
		Daemon.buildIndex();
		assertTrue(new File(upload, "index").isDirectory());
		// Exactly one hit because Fixture.unique gives the name a number no other task of this JVM
		// has.
		assertEquals(1, AdapterManager.getInstance().getIndexAdapterManager().search(name, null).size());
		assertEquals(task.getId(), AdapterManager.getInstance().getIndexAdapterManager().search(name, null).get(0));
	}

	@Test
	public void mailsDueSubscriptions() throws Exception {
		// One base time for creating both subscriptions and checking their next runs.
		long now = System.currentTimeMillis();
		String due = AdapterManager.getInstance().getTaskAdapterManager().newTask("1", "1", "2", Fixture.unique("Due")).getId();
		String child = Fixture.unique("Child");
		AdapterManager.getInstance().getTaskAdapterManager().newTask(due, "1", "2", child);
		String over = AdapterManager.getInstance().getTaskAdapterManager().newTask("1", "1", "2", Fixture.unique("Over")).getId();
		// Started an hour ago, no end, next run a minute ago, interval 60: due now, and after
		// sending its next run should be now − 60000 + 3600000 ms, i.e. 59 minutes ahead.
		AdapterManager.getInstance().getFilterAdapterManager().createSubscriber(null, userId, "1", due,
				new Timestamp(now - 3600000L), null, new Timestamp(now - 60000L), new Integer(60));
		// stopped yesterday: not sent, not moved on
		AdapterManager.getInstance().getFilterAdapterManager().createSubscriber(null, userId, "1", over,
				new Timestamp(now - 172800000L), new Timestamp(now - 86400000L), new Timestamp(now - 60000L), new Integer(60));
		Daemon.runSubscriptions();
		List to = receivedBy(email);
		// Exactly one mail: the stopped subscription adds nothing.
		assertEquals(1, to.size());
		// indexOf > 0, so the task name must appear after some leading text in the subject.
		assertTrue(((MimeMessage) to.get(0)).getSubject().indexOf(taskName(due)) > 0);
		// The body must list the subtask, not just the subscribed task.
		assertTrue(String.valueOf(((MimeMessage) to.get(0)).getContent()).indexOf(child) > 0);
		Subscriber s = AdapterManager.getInstance().getFilterAdapterManager().getSubscribe(userId, "1", due);
		// A 1000 ms tolerance absorbs the time between now and the daemon's run.
		assertEquals(now - 60000L + 3600000L, s.getNextrun().getTime(), 1000L);
		assertEquals(now - 60000L, AdapterManager.getInstance().getFilterAdapterManager().getSubscribe(userId, "1", over).getNextrun().getTime(), 1000L);
	}

	@Test
	public void importsMailAsTask() throws Exception {
		String project = AdapterManager.getInstance().getTaskAdapterManager().newTask("1", "1", "1", Fixture.unique("Inbox")).getId();
		String keyword = Fixture.unique("kw");
		// A rule on project matching the keyword in the subject, creating tasks of category "2".
		AdapterManager.getInstance().getMailImportAdapterManager().createRecord(project, keyword, "" + Daemon.SEARCH_SUBJECT, "2");
		// The keyword appears uppercased, so the import has to match it regardless of case.
		String subject = "Broken page " + keyword.toUpperCase();
		MimeMessage m = newMessage(email, subject);
		// The plain part should become the description, the named part an attachment stored under
		// the task's upload folder.
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("The page is blank.");
		mp.addBodyPart(text);
		MimeBodyPart file = new MimeBodyPart();
		file.setText("log line");
		file.setFileName("page.log");
		mp.addBodyPart(file);
		m.setContent(mp);
		m.saveChanges();
		inbox.deliver(m);
		// one mail a round: greenmail 1.3.1b's POP3 expunges only every other deleted mail
		Daemon.importMail();

		net.sf.hibernate.Session session = Config.getInstance().getSessionFactory().openSession();
		try {
			// The imported task is looked up by the full subject, which the test expects as its
			// name.
			List tasks = session.find("from t in class gran.model.Task where t.name=?", subject, Hibernate.STRING);
			assertEquals(1, tasks.size());
			Task task = (Task) tasks.get(0);
			assertEquals(project, task.getParent().getId());
			assertEquals("2", task.getCategory().getId());
			assertEquals(userId, task.getSubmitter().getId());
			assertEquals("The page is blank.", task.getDescription());
			File stored = new File(Config.getInstance().getUploadDir(), task.getId() + "/page.log");
			assertEquals("log line", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
		} finally {
			session.close();
		}
		// The imported mail must have left the POP3 mailbox.
		assertEquals(0, receivedBy("tracker@localhost").size());

		// From an unknown sender and without the keyword, so no rule takes it and it should be
		// forwarded.
		MimeMessage other = newMessage("stranger@localhost", "Lunch " + Fixture.unique("x"));
		other.setText("no keyword");
		assertForwarded(other);
	}

	/** The mail, delivered and imported, is forwarded and leaves the mailbox. */
	private static void assertForwarded(MimeMessage m) throws Exception {
		// Counted first because earlier calls may already have forwarded mail there; the new mail
		// is then at index before.
		int before = receivedBy("fwd@localhost").size();
		inbox.deliver(m);
		Daemon.importMail();
		List forwarded = receivedBy("fwd@localhost");
		assertEquals(before + 1, forwarded.size());
		assertEquals(m.getSubject(), ((MimeMessage) forwarded.get(before)).getSubject());
		assertEquals(0, receivedBy("tracker@localhost").size());
	}

	@Test
	public void importsFormReplyAsMessage() throws Exception {
		String taskId = AdapterManager.getInstance().getTaskAdapterManager().newTask("1", "1", "2", Fixture.unique("Reply")).getId();
		// as HtmlMsgFormat's makeSubject writes it: Accept by the administrator, 1 h 30 min, handler 1
		MimeMessage m = newMessage(email, Daemon.FORM_MARK + taskId + "|1|2|1|30| | | | |1| " + Daemon.FORM_MARK);
		m.setText("Accepted by mail");
		inbox.deliver(m);
		Daemon.importMail();
		// The mailbox is emptied even though no new task is created.
		assertEquals(0, receivedBy("tracker@localhost").size());
		// The form reply moves the task to status "2".
		assertEquals("2", gran.cache.TaskCacheManager.getInstance().find(taskId).getTask().getStatus().getId());
		net.sf.hibernate.Session session = Config.getInstance().getSessionFactory().openSession();
		try {
			List messages = session.find("from m in class gran.model.Message where m.pruser.task.id=?", taskId, Hibernate.STRING);
			assertEquals(1, messages.size());
			gran.model.Message message = (gran.model.Message) messages.get(0);
			assertEquals(1.5, message.getHrs().doubleValue(), 1e-9);
			assertEquals("Accepted by mail", message.getDescription().trim());
			assertEquals("2", message.getMstatus().getId());
			// Total message count, so the unknown-task reply can be shown to add none.
			int count = session.find("from m in class gran.model.Message").size();
			// an unknown task: no message, the mail goes on as one that no rule takes
			MimeMessage unknown = newMessage(email, Daemon.FORM_MARK + "nosuchtask|1|2|1|30| | | | |1| " + Daemon.FORM_MARK);
			unknown.setText("lost");
			assertForwarded(unknown);
			assertEquals(count, session.find("from m in class gran.model.Message").size());
		} finally {
			session.close();
		}
	}

	private static String taskName(String taskId) throws Exception {
		return gran.cache.TaskCacheManager.getInstance().find(taskId).getTask().getName();
	}

	private static MimeMessage newMessage(String from, String subject) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(from));
		m.setRecipient(Message.RecipientType.TO, new InternetAddress("tracker@localhost"));
		m.setSubject(subject);
		return m;
	}

	/** The mails in the mailbox of the address. */
	private static List receivedBy(String address) throws Exception {
		GreenMailUser user = mail.getManagers().getUserManager().getUserByEmail(address);
		List result = new ArrayList();
		// An address without a GreenMail user gives an empty list rather than an error.
		if (user != null) {
			for (Iterator it = mail.getManagers().getImapHostManager().getInbox(user).getMessages().iterator(); it.hasNext();) {
				result.add(((SimpleStoredMessage) it.next()).getMimeMessage());
			}
		}
		return result;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed so GreenMail can bind
		// it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		// Children go first because File.delete removes only empty directories; listFiles returns
		// null for a plain file or missing path, which ends the recursion.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		f.delete();
	}
}
