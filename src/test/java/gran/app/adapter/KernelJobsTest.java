/*
 * Drives notifications, subscriptions, attachments, full-text search, mail import rules and XML
 * export through AdapterManager's managers after one logon. setUp starts an in-process SMTP server
 * on a free port and saves the mail settings file found under trackstudio.Home. It then rewrites
 * the file to point at that server and reloads Config. tearDown writes the saved text back,
 * reloads Config and stops the server. Tests create their own tasks and uniquely named users
 * through the task and user helpers. Uploads are raw multipart bytes parsed by cos's
 * MultipartRequest over a proxy HttpServletRequest that the Servlet handler answers.
 */
package gran.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gran.app.Config;
import gran.app.Fixture;
import gran.app.adapter.kernel.attachment.MyFileRenamePolicy;
import gran.app.filter.FValue;
import gran.app.task.Attachment;
import gran.cache.TaskCacheManager;
import gran.cache.UserCacheManager;
import gran.exception.GranException;
import gran.model.MailImport;
import gran.model.Subscriber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.oreilly.servlet.MultipartRequest;

/**
 * The kernel's jobs end to end through AdapterManager's managers, behind the licence check: mail
 * notifications (to an in-process SMTP/POP3 server), subscriptions, attachments, full-text search,
 * mail import rules and the XML export.
 */
public class KernelJobsTest {
	/**
	 * Shared by every test and helper; set once in setUp after logon.
	 */
	private static AdapterManager am;
	private static GreenMail mail;
	private static File mailSettings;
	/**
	 * The settings file's text before setUp rewrote it, so tearDown can restore it.
	 */
	private static String oldMailSettings;

	@BeforeClass
	public static void setUp() throws Exception {
		Fixture.logon();
		am = AdapterManager.getInstance();
		// Port 0 lets the system pick an unused port; freePort releases it so GreenMail can bind
		// it.
		int smtpPort = freePort();
		mail = new GreenMail(new ServerSetup(smtpPort, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// The mail settings point at the local server; Config reads them as the application does.
		mailSettings = new File(System.getProperty("trackstudio.Home"), "trackstudio.mail.properties");
		// The old text is read before the file is overwritten, otherwise tearDown would have
		// nothing to put back.
		oldMailSettings = new String(Files.readAllBytes(mailSettings.toPath()), "UTF-8");
		// One property per line, key and value separated by a space; mail.from is the address the
		// HTML form is later expected to post to via mailto.
		write(mailSettings, "trackstudio.sendMail yes\ntrackstudio.FormMailNotification yes\nmail.transport.protocol smtp\n"
				+ "mail.smtp.host localhost\nmail.smtp.port " + smtpPort + "\nmail.from tracker@localhost\n");
		// Config rereads its settings, so the rewritten file is what notifications use.
		Config.getInstance().loadConfig(null);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The settings are restored and reloaded before the server stops.
		write(mailSettings, oldMailSettings);
		Config.getInstance().loadConfig(null);
		mail.stop();
	}

	@Test
	public void notificationMailsAreHtmlOrPlainText() throws Exception {
		String project = task("1", "1", "Mail project");
		// A subtask with no handler and a description holding HTML tags let the mails show both
		// the subtree and how user text is escaped.
		task(project, "2", "Subtask without handler");
		am.getTaskAdapterManager().saveTask(project, null, "Mail project", "Pack <b>boxes</b>", null, null, null, "1", null, "1", "1", null, false);
		// The filter's FValue.USE lists columns joined by semicolons: task number, name, status,
		// handler and handler status.
		String filter = am.getFilterAdapterManager().createFilter(Fixture.unique("Mail filter"), "", new Integer(1), new Integer(0), project, "1");
		FValue fv = new FValue();
		fv.put(FValue.USE, "tasknumber;name;status;handler;handlerstatus");
		am.getFilterAdapterManager().setFValue(filter, fv);
		// The html user gets mail type "1" and the text user "2"; each then gets access to the
		// project and a notification on the filter, so one message yields one mail to each.
		String html = user("html", "1");
		String text = user("text", "2");
		am.getACLAdapterManager().addUserACL(project, html);
		am.getACLAdapterManager().addUserACL(project, text);
		am.getFilterAdapterManager().addNotification(filter, html, project);
		am.getFilterAdapterManager().addNotification(filter, text, project);

		// Posting a message to the project is what triggers the notification mails checked below.
		am.getMessageAdapterManager().addMessage(project, "1", null, "Ship it on Friday <i>early</i>", "1", "30", null, null, null, null, null, null);

		// The HTML mail carries a form posting to mailto:tracker@localhost with MSTATUS and
		// task_id fields, and escapes user text: "<b>" appears as "&lt;b&gt;".
		MimeMessage h = receive(html);
		assertTrue(h.getContentType(), h.isMimeType("text/html"));
		String body = (String) h.getContent();
		assertTrue(body, body.contains("Mail project") && body.contains("Ship it on Friday") && body.contains("Subtask without handler"));
		assertTrue(body, body.contains("<form onSubmit='makeSubject(); return true;' name='formX' action='mailto:tracker@localhost'>"));
		assertTrue(body, body.contains("name=\"MSTATUS\"") && body.contains("name='task_id' value='" + project + "'"));
		assertTrue(body, body.contains("Pack &lt;b&gt;boxes&lt;/b&gt;") && body.contains("Friday &lt;i&gt;early&lt;/i&gt;"));
		// The plain mail keeps user text raw, marks the subtask with "=> " and has no form.
		MimeMessage t = receive(text);
		assertTrue(t.getContentType(), t.isMimeType("text/plain"));
		body = (String) t.getContent();
		assertTrue(body, body.contains("Mail project") && body.contains("Ship it on Friday") && body.contains("=> Subtask without handler"));
		assertTrue(body, body.contains("Pack <b>boxes</b>"));
		assertFalse(body, body.contains("<form"));
	}

	@Test
	public void subscribeReadBackUnsubscribe() throws Exception {
		String project = task("1", "1", "Subscription project");
		String user = user("subscriber", "1");
		// The start is a fixed 1000000000000 ms, so equality after reading back is exact; the
		// interval is 60.
		Timestamp start = new Timestamp(1000000000000L);
		am.getFilterAdapterManager().subscribe("1", new Subscriber(null, UserCacheManager.getInstance().find(user).getUser(), null,
				TaskCacheManager.getInstance().find(project).getTask(), start, null, start, new Integer(60)));
		Subscriber s = am.getFilterAdapterManager().getSubscribe(user, "1", project);
		assertNotNull(s);
		assertEquals(start, s.getStartdate());
		assertEquals(new Integer(60), s.getInterval());
		// Only the new user subscribed, so the same lookup for user "1" returns null.
		assertNull(am.getFilterAdapterManager().getSubscribe("1", "1", project));
		am.getFilterAdapterManager().unSubscribe(user, "1", project);
		assertNull(am.getFilterAdapterManager().getSubscribe(user, "1", project));
	}

	@Test
	public void uploadListAndDeleteAttachments() throws Exception {
		String project = task("1", "1", "Attachment project");
		// Each upload is stored as uploadDir/project/name; getAttachments lists them by name, as
		// d.txt, saved after e.txt below, still lists before it.
		am.getAttachmentAdapterManager().saveAttachment(project, multipart("att", "a.txt", "first"));
		am.getAttachmentAdapterManager().saveAttachment(project, multipart("att", "b.txt", "second"));
		am.getAttachmentAdapterManager().saveAttachment(project, multipart("att", "c.txt", "third"));
		assertEquals("[a.txt, b.txt, c.txt]", names(am.getAttachmentAdapterManager().getAttachments(project)).toString());
		assertEquals("second", new String(Files.readAllBytes(new File(Config.getInstance().getUploadDir(), project + "/b.txt").toPath()), "UTF-8"));
		// A plain field FILE whose value is a.txt, with no file part, counts as the button being
		// clicked and names the attachment to delete.
		MultipartRequest form = multipart("FILE", null, "a.txt");
		assertTrue(am.getAttachmentAdapterManager().buttonClicked("FILE", form));
		am.getAttachmentAdapterManager().deleteAttachments(project, form);
		assertEquals("[b.txt, c.txt]", names(am.getAttachmentAdapterManager().getAttachments(project)).toString());
		// Two uploads received before either is saved keep their own data; an upload without its file is refused.
		MultipartRequest early = multipart("att", "d.txt", "fourth");
		// The later upload is saved first; the earlier request, saved next, still writes its own
		// "fourth".
		am.getAttachmentAdapterManager().saveAttachment(project, multipart("att", "e.txt", "fifth"));
		am.getAttachmentAdapterManager().saveAttachment(project, early);
		assertEquals("fourth", new String(Files.readAllBytes(new File(Config.getInstance().getUploadDir(), project + "/d.txt").toPath()), "UTF-8"));
		try {
			// A field with no file name carries no file, so saveAttachment throws GranException
			// and the list stays b, c, d, e.
			am.getAttachmentAdapterManager().saveAttachment(project, multipart("att", null, "no file"));
			fail("nothing was uploaded");
		} catch (GranException e) {
			assertEquals("[b.txt, c.txt, d.txt, e.txt]", names(am.getAttachmentAdapterManager().getAttachments(project)).toString());
		}
		am.getAttachmentAdapterManager().deleteAllAttachments(project);
		assertTrue(am.getAttachmentAdapterManager().getAttachments(project).isEmpty());
	}

	@Test
	public void fullTextSearch() throws Exception {
		// Builds the index of the tasks there are (once per upload folder); new tasks join it.
		am.getIndexAdapterManager().index();
		// Both tasks contain "wombat"; adding "numbat" as the second argument narrows to the
		// subtask, and a null first argument with "quokka" finds only the project.
		String project = task("1", "1", "Wombat quokka");
		String other = task(project, "2", "Wombat numbat");
		assertEquals(2, am.getIndexAdapterManager().search("wombat", null).size());
		assertEquals(list(other), am.getIndexAdapterManager().search("wombat", "numbat"));
		assertEquals(list(project), am.getIndexAdapterManager().search(null, "quokka"));
		// Renaming the subtask replaces its indexed text: "bilby" now finds it and "numbat" finds
		// nothing.
		am.getTaskAdapterManager().saveTask(other, null, "Wombat bilby", null, null, null, null, "2", null, project, "1", null, false);
		assertEquals(list(other), am.getIndexAdapterManager().search("bilby", null));
		assertTrue(am.getIndexAdapterManager().search("numbat", null).isEmpty());
		// A deleted task leaves the index, and a malformed query such as "wombat AND (" yields an
		// empty list rather than an exception.
		am.getTaskAdapterManager().deleteTasks(new String[] {other});
		assertEquals(list(project), am.getIndexAdapterManager().search("wombat", null));
		assertTrue(am.getIndexAdapterManager().search("wombat AND (", null).isEmpty());
		// Indexing the deleted task fails, and leaves the index open to the next search.
		am.getIndexAdapterManager().reIndexTask(other);
		assertEquals(list(project), am.getIndexAdapterManager().search("wombat", null));
	}

	@Test
	public void mailImportRules() throws Exception {
		String project = task("1", "1", "Import project");
		// The rule is found by its project; updateRecord then sets keywords, searchIn 2 and
		// category "1".
		String id = am.getMailImportAdapterManager().createRecord(project, "bug crash", "1", "2");
		MailImport rule = am.getMailImportAdapterManager().getRecord(project);
		assertEquals(id, rule.getId());
		assertEquals("bug crash", rule.getKeywords());
		am.getMailImportAdapterManager().updateRecord(id, "urgent", "2", "1");
		rule = am.getMailImportAdapterManager().getRecord(project);
		assertEquals("urgent", rule.getKeywords());
		assertEquals(new Integer(2), rule.getSearchIn());
		assertEquals("1", rule.getCategory().getId());
		assertTrue(ids(am.getMailImportAdapterManager().getRecords()).contains(id));
		try {
			// A searchIn that is not a number throws GranException and the stored keywords stay
			// "urgent", so a failed update changes nothing.
			am.getMailImportAdapterManager().updateRecord(id, "lost", "subject", "1");
			fail("searchIn must be a number");
		} catch (GranException e) {
			assertEquals("urgent", am.getMailImportAdapterManager().getRecord(project).getKeywords());
		}
		// delete takes the project id, not the rule id; afterwards the rule is gone both by
		// project and from getRecords.
		am.getMailImportAdapterManager().delete(project);
		assertNull(am.getMailImportAdapterManager().getRecord(project));
		assertFalse(ids(am.getMailImportAdapterManager().getRecords()).contains(id));
	}

	@Test
	public void xmlExportOfSubtreeIntoZip() throws Exception {
		String project = task("1", "1", "Export project");
		String child = task(project, "2", "Export child");
		am.getMessageAdapterManager().addMessage(child, "1", null, "Exported note", "2", null, null, null, null, null, null, null);
		// The export becomes export.zip, the project's only attachment; its first entry is parsed
		// as XML with root trackstudio-export.
		am.getExportAdapterManager().export(project, "1");
		assertEquals("[export.zip]", names(am.getAttachmentAdapterManager().getAttachments(project)).toString());
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(Config.getInstance().getUploadDir(), project + "/export.zip")));
		assertNotNull(zip.getNextEntry());
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip);
		zip.close();
		assertEquals("trackstudio-export", doc.getDocumentElement().getTagName());
		NodeList defects = doc.getElementsByTagName("defect");
		assertEquals(2, defects.getLength());
		// The child's defect comes first, with parent_id the project, its message description and
		// an abudget of "2 h 0 min"; the project's defect follows.
		assertEquals(child, text(defects.item(0), "id"));
		assertEquals(project, text(defects.item(0), "parent_id"));
		assertEquals("Exported note", text((Element) ((Element) defects.item(0)).getElementsByTagName("message").item(0), "description"));
		assertEquals("2 h 0 min", text(defects.item(0), "abudget"));
		assertEquals(project, text(defects.item(1), "id"));
		assertEquals("Export project", text(defects.item(1), "name"));
	}

	private static String task(String parent, String category, String name) throws Exception {
		// The new task is created by user "1" under parent in the given category; only its id is
		// kept.
		return am.getTaskAdapterManager().newTask(parent, "1", category, name).getId();
	}

	/** A user under the administrator with his rights, an address on the local server and the given mail type. */
	private static String user(String prefix, String emailType) throws Exception {
		// A unique login serves as login and name; updateUser adds login@localhost, which receive
		// matches, and puts emailType in twelfth place.
		String login = Fixture.unique(prefix);
		String id = am.getUserAdapterManager().createUser("1", login, login, "5").getId();
		am.getUserAdapterManager().updateUser(id, login, login, null, login + "@localhost", null, "5", "1", "GMT", "en", null, emailType, null, null, null);
		return id;
	}

	/** The one mail the local server got for the user. */
	private static MimeMessage receive(String userId) throws Exception {
		// Only each mail's first recipient is compared; a second match fails assertNull, and no
		// match fails with the address as message.
		String address = UserCacheManager.getInstance().find(userId).getUser().getEmail();
		MimeMessage found = null;
		MimeMessage[] all = mail.getReceivedMessages();
		for (int i = 0; i < all.length; i++) {
			if (((InternetAddress) all[i].getAllRecipients()[0]).getAddress().equals(address)) {
				assertNull(found);
				found = all[i];
			}
		}
		assertNotNull(address, found);
		return found;
	}

	/** A multipart/form-data request with one field, a file field when fileName is given, parsed by cos. */
	private static MultipartRequest multipart(String field, String fileName, String value) throws Exception {
		// For field "att", file "a.txt" and value "first" this builds one file part of type
		// text/plain followed by the closing boundary; with no file name the part is a plain form
		// field.
		String boundary = "----b11";
		String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: text/plain")
				+ "\r\n\r\n" + value + "\r\n--" + boundary + "--\r\n";
		final ByteArrayInputStream in = new ByteArrayInputStream(part.getBytes("UTF-8"));
		Servlet req = new Servlet();
		req.values.put("getContentType", "multipart/form-data; boundary=" + boundary);
		// Content length counts characters, which equals bytes because every value passed here is
		// ASCII.
		req.values.put("getContentLength", new Integer(part.length()));
		req.values.put("getInputStream", new ServletInputStream() {
			public int read() {
				return in.read();
			}
		});
		MyFileRenamePolicy policy = new MyFileRenamePolicy();
		// cos parses the stream on construction and saves the file part into the upload directory,
		// allowing at most 1000000 bytes.
		return new MultipartRequest((HttpServletRequest) req.as(HttpServletRequest.class), Config.getInstance().getUploadDir(), 1000000, policy);
	}

	/**
	 * Attachment names, in the order getAttachments returns them.
	 */
	private static Collection names(Collection attachments) {
		Collection names = new ArrayList();
		for (Iterator i = attachments.iterator(); i.hasNext();) {
			names.add(((Attachment) i.next()).getName());
		}
		return names;
	}

	private static Collection ids(Collection rules) {
		Collection ids = new ArrayList();
		for (Iterator i = rules.iterator(); i.hasNext();) {
			ids.add(((MailImport) i.next()).getId());
		}
		return ids;
	}

	private static ArrayList list(String id) {
		ArrayList l = new ArrayList();
		l.add(id);
		return l;
	}

	private static String text(Node element, String tag) {
		NodeList l = ((Element) element).getElementsByTagName(tag);
		// getElementsByTagName searches all descendants in document order, so this returns the
		// first match at any depth, or null when there is none.
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	private static int freePort() throws Exception {
		// Port 0 asks the system for any free port; the socket is closed at once so the port can
		// be reused.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static void write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/**
	 * Answers servlet API calls: getParameter from params, attributes from attrs, other methods
	 * from values by name (setContentType sets what getContentType answers), else null, false or 0.
	 */
	public static class Servlet implements InvocationHandler {
		/**
		 * params answers getParameter, attrs holds getAttribute and setAttribute, and values
		 * answers any other method by its name.
		 */
		public Map params = new HashMap();
		public Map attrs = new HashMap();
		public Map values = new HashMap();

		public Object invoke(Object proxy, Method m, Object[] a) throws Exception {
			// Named methods are checked before values, so a values entry for getParameter or
			// getAttribute would be ignored.
			String n = m.getName();
			if (n.equals("getParameter")) {
				return params.get(a[0]);
			} else if (n.equals("getAttribute")) {
				return attrs.get(a[0]);
			} else if (n.equals("setAttribute")) {
				attrs.put(a[0], a[1]);
			} else if (n.equals("setContentType")) {
				values.put("getContentType", a[0]);
			} else if (n.equals("getResourceAsStream")) {
				// The resource path is resolved under the folder stored as "webapp" in values; a
				// missing file yields null.
				File f = new File((String) values.get("webapp"), (String) a[0]);
				return f.isFile() ? new FileInputStream(f) : null;
			} else if (values.containsKey(n)) {
				return values.get(n);
			} else if (m.getReturnType() == boolean.class) {
				return Boolean.FALSE;
			} else if (m.getReturnType() == int.class) {
				return new Integer(0);
			}
			return null;
		}

		public Object as(Class c) {
			// Every call on the returned proxy, which implements only c, is routed to invoke.
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {c}, this);
		}
	}
}
