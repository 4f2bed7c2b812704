package gran.app;

import gran.app.adapter.AdapterManager;
import gran.cache.TaskCacheManager;
import gran.exception.GranException;
import gran.model.Longtext;
import gran.model.MailImport;
import gran.model.Subscriber;
import gran.model.Task;
import gran.tools.Logger;

import java.io.File;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

/**
 * The background work nothing else starts, done by one daemon thread that the singleton starts:
 * at start the full-text index is built when it is missing; then, every CHECK_INTERVAL, the due
 * filter subscriptions are mailed and, with trackstudio.FormMailNotification "yes", the mailbox is
 * read: replies from the notification mail's form become messages, other mails tasks by the
 * MailImport rules.
 */
public class Daemon implements Runnable {
	private static Logger log = new Logger("gran.app.Daemon");
	/**
	 * The first getInstance call starts the thread, and later calls return the same one. Calling
	 * getInstance is what starts the background work.
	 */
	private static Daemon instance;

	/** milliseconds between two checks */
	private static final long CHECK_INTERVAL = 60 * 1000L;
	/** Subscriber.interval is in minutes */
	private static final long INTERVAL_UNIT = 60 * 1000L;
	/** MailImport.searchIn: keywords looked for in the subject, in the body, or (any other value) in both */
	static final int SEARCH_SUBJECT = 0;
	static final int SEARCH_BODY = 1;
	/** encloses the fields that HtmlMsgFormat's reply form writes into the subject */
	static final String FORM_MARK = "***DO_NOT_EDIT***";

	public static synchronized Daemon getInstance() {
		if (instance == null) {
			instance = new Daemon();
		}
		return instance;
	}

	public void run() {
		try {
			// A failed index build is logged and the loop still starts.
			buildIndex();
		} catch (Exception e) {
			log.error("index build failed", e);
		}
		while (true) {
			// Each step has its own try, so one failing neither skips the other nor ends the
			// thread.
			try {
				runSubscriptions();
			} catch (Exception e) {
				log.error("filter subscriptions failed", e);
			}
			try {
				importMail();
			} catch (Exception e) {
				log.error("mail import failed", e);
			}
			try {
				Thread.sleep(CHECK_INTERVAL);
			} catch (InterruptedException e) {
				// Interruption is the only way out of the loop.
				return;
			}
		}
	}

	/**
	 * Builds the full-text index when <uploadDir>/index is missing.
	 */
	static void buildIndex() throws GranException {
		// With trackstudio.uploadDir unset, the parent is null and "index" is looked for relative
		// to the working directory.
		if (!new File(Config.getInstance().getUploadDir(), "index").exists()) {
			log.debug("building the full-text index");
			AdapterManager.getInstance().getIndexAdapterManager().index();
		}
	}

	/**
	 * Mails each subscription whose nextrun has come, between its start and stop dates, the task
	 * list of its filter, and moves its nextrun on by its interval past now; a subscription without
	 * a positive interval runs once. Nothing is sent while trackstudio.sendMail is not "yes".
	 */
	static void runSubscriptions() throws GranException {
		if (!Config.getInstance().isSendMail()) {
			return;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try {
			Session session = Config.getInstance().getSessionFactory().openSession();
			try {
				// A null nextrun never compares as <= now, so such a subscription is not found.
				List due = session.find("from s in class gran.model.Subscriber where s.nextrun <= ?", now, Hibernate.TIMESTAMP);
				for (Iterator it = due.iterator(); it.hasNext(); ) {
					Subscriber s = (Subscriber) it.next();
					// A subscription outside its dates keeps its nextrun and is checked again at
					// every pass.
					if ((s.getStartdate() != null && s.getStartdate().after(now)) || (s.getStopdate() != null && s.getStopdate().before(now))) {
						continue;
					}
					try {
						String message = new StringBuffer().append(I18n.getString(s.getUser(), "HTMLFilterNotifyAdapter.java.FMESSAGE1")).append(" '").append(s.getFilter().getName()).append("' ").append(I18n.getString(s.getUser(), "HTMLFilterNotifyAdapter.java.FMESSAGE2")).append(" '").append(s.getTask().getName()).append('\'').toString();
						AdapterManager.getInstance().getFilterNotifyAdapterManager().sendMsg(message, s.getFilter().getId(), s.getUser().getId(), s.getTask().getId());
					} catch (Exception e) {
						// not moved on, so it is sent at the next check
						log.error("subscription " + s.getId() + " not sent", e);
						continue;
					}
					// Each subscription's nextrun is committed in its own transaction. If a later
					// update fails, the earlier ones stay moved on, but the exception ends this
					// pass.
					Transaction tx = session.beginTransaction();
					try {
						// A null result takes the subscription out of the query for good, so it
						// has run once.
						s.setNextrun(nextRun(s.getNextrun(), s.getInterval(), now));
						tx.commit();
					} catch (Exception e) {
						tx.rollback();
						throw new GranException(e);
					}
				}
			} finally {
				session.close();
			}
		} catch (GranException e) {
			throw e;
		} catch (Exception e) {
			throw new GranException(e);
		}
	}

	/**
	 * The first time after now that is nextrun plus a whole number of intervals (minutes), or null
	 * when the interval is not positive.
	 */
	static Timestamp nextRun(Timestamp nextrun, Integer interval, Timestamp now) {
		if (interval == null || interval.intValue() <= 0) {
			return null;
		}
		// INTERVAL_UNIT is a long, so the product is computed in long and does not overflow int.
		long step = interval.intValue() * INTERVAL_UNIT;
		long next = nextrun.getTime() + step;
		if (next <= now.getTime()) {
			// Runs missed while stopped are skipped, not caught up. With nextrun 10:00, 15 minutes
			// and now 10:50: next is 10:15, plus (35/15+1)*15 = 45 minutes, giving 11:00. A next
			// equal to now also moves one step on.
			next += ((now.getTime() - next) / step + 1) * step;
		}
		return new Timestamp(next);
	}

	/**
	 * Reads the mailbox of mail.store.protocol at mail.pop3.host as mail.pop3.user. A reply from
	 * the notification form becomes a message of its task; a mail that matches a MailImport rule,
	 * and whose sender is a user of the rule's task, becomes a task; the others are forwarded to mail.pop3.fwdaddress when mail.pop3.forward is "yes". Both are
	 * then deleted from the mailbox; a mail whose import fails stays for the next check.
	 */
	static void importMail() throws Exception {
		if (!Config.getInstance().isFormMailNotification()) {
			return;
		}
		javax.mail.Session session = Config.getInstance().getSession();
		// getStore takes the protocol from mail.store.protocol.
		Store store = session.getStore();
		store.connect(session.getProperty("mail.pop3.host"), session.getProperty("mail.pop3.user"), session.getProperty("mail.pop3.password"));
		try {
			Folder folder = store.getFolder("INBOX");
			// READ_WRITE is needed to set the DELETED flag below.
			folder.open(Folder.READ_WRITE);
			try {
				Collection rules = AdapterManager.getInstance().getMailImportAdapterManager().getRecords();
				javax.mail.Message[] messages = folder.getMessages();
				for (int i = 0; i < messages.length; i++) {
					try {
						importMessage(session, (MimeMessage) messages[i], rules);
						// The mail is flagged only after a successful import. A failing mail is
						// tried again at every check.
						messages[i].setFlag(Flags.Flag.DELETED, true);
					} catch (Exception e) {
						log.error("mail " + (i + 1) + " not imported", e);
					}
				}
			} finally {
				// true expunges the flagged mails.
				folder.close(true);
			}
		} finally {
			store.close();
		}
	}

	private static void importMessage(javax.mail.Session session, MimeMessage msg, Collection rules) throws Exception {
		String subject = (msg.getSubject() != null) ? msg.getSubject() : "";
		StringBuffer body = new StringBuffer();
		Map attachments = new HashMap();
		readPart(msg, body, attachments);
		InternetAddress from = (msg.getFrom() != null && msg.getFrom().length > 0) ? (InternetAddress) msg.getFrom()[0] : null;
		// A refused form reply is not imported as a task either; it only takes the forwarding
		// path.
		boolean reply = subject.indexOf(FORM_MARK) != -1;
		if (reply && addReply(subject, body.toString())) {
			return;
		}
		// A mail without a sender cannot be matched to a user, so it can only be forwarded.
		if (from != null && !reply) {
			for (Iterator it = rules.iterator(); it.hasNext(); ) {
				MailImport rule = (MailImport) it.next();
				if (!matches(rule, subject, body.toString())) {
					continue;
				}
				// Rules are tried in order. A matching rule whose task does not know the sender
				// passes the mail on to the next rule.
				String userId = AdapterManager.getInstance().getUserAdapterManager().findByEmailNameProject(from.getAddress(), from.getPersonal(), rule.getTask().getId());
				if (userId != null) {
					createTask(rule, userId, subject, body.toString(), attachments);
					return;
				}
			}
		}
		// Without forwarding, an unmatched mail is still deleted, because this method returns
		// normally.
		if ("yes".equals(session.getProperty("mail.pop3.forward"))) {
			forward(session, msg, session.getProperty("mail.pop3.fwdaddress"));
		}
	}

	/**
	 * Adds the message that the form's subject holds, between two FORM_MARKs:
	 * taskId|userId|mstatus|hours|min|priority|deadline|budgetHrs|budgetMns|handler|resolution, a
	 * blank for a field not given; the body is its text. False when it is refused.
	 */
	static boolean addReply(String subject, String body) {
		int start = subject.indexOf(FORM_MARK) + FORM_MARK.length();
		int end = subject.indexOf(FORM_MARK, start);
		// Fields run to the end of the subject when there is no closing mark. The -1 keeps
		// trailing blank fields, so ten '|' always give eleven fields even when the last ones are
		// blank.
		String[] f = subject.substring(start, (end != -1) ? end : subject.length()).split("\\|", -1);
		if (f.length != 11) {
			return false;
		}
		for (int i = 0; i < f.length; i++) {
			f[i] = (f[i].trim().length() > 0) ? f[i].trim() : null;
		}
		try {
			// The arguments follow addMessage's order: handler (f[9]) and resolution (f[10]) come
			// before priority, deadline and budget (f[5] to f[8]).
			AdapterManager.getInstance().getMessageAdapterManager().addMessage(f[0], f[1], f[2], body, f[3], f[4], f[9], f[10], f[5], f[6], f[7], f[8]);
			return true;
		} catch (Exception e) {
			log.error("reply to task " + f[0] + " refused", e);
			return false;
		}
	}

	/**
	 * Collects the first text part as the body and every part with a file name as an attachment.
	 */
	private static void readPart(Part part, StringBuffer body, Map attachments) throws Exception {
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				readPart(mp.getBodyPart(i), body, attachments);
			}
		} else if (part.getFileName() != null) {
			attachments.put(MimeUtility.decodeText(part.getFileName()), part.getInputStream());
		} else if (part.isMimeType("text/*") && body.length() == 0) {
			body.append((String) part.getContent());
		}
	}

	/**
	 * True when one of the rule's keywords (separated by ',' or ';') is found, ignoring case, where
	 * its searchIn says.
	 */
	static boolean matches(MailImport rule, String subject, String body) {
		// A null searchIn is treated as "both".
		int searchIn = (rule.getSearchIn() != null) ? rule.getSearchIn().intValue() : -1;
		String text;
		if (searchIn == SEARCH_SUBJECT) {
			text = subject;
		} else if (searchIn == SEARCH_BODY) {
			text = body;
		} else {
			// The newline keeps a keyword from matching across the end of the subject and the
			// start of the body.
			text = subject + '\n' + body;
		}
		text = text.toLowerCase();
		// "bug, crash;error" gives "bug", "crash" and "error". Null or blank keywords never match.
		String[] keywords = (rule.getKeywords() != null) ? rule.getKeywords().split("[,;]") : new String[0];
		for (int i = 0; i < keywords.length; i++) {
			String keyword = keywords[i].trim().toLowerCase();
			if (keyword.length() > 0 && text.indexOf(keyword) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A task named by the subject under the rule's task, in the rule's category, submitted by the
	 * user, with the body as its description and the attachments stored with it. Once the task
	 * exists, a failing description or attachment is only logged.
	 */
	private static void createTask(MailImport rule, String userId, String subject, String body, Map attachments) throws GranException {
		// A failure here propagates, so the mail stays in the mailbox and is tried again.
		Task task = AdapterManager.getInstance().getTaskAdapterManager().newTask(rule.getTask().getId(), userId, rule.getCategory().getId(), subject);
		try {
			if (body.length() > 0) {
				setDescription(task.getId(), body);
			}
			if (!attachments.isEmpty()) {
				AdapterManager.getInstance().getAttachmentAdapterManager().saveAttachmentsFromMessage(attachments, userId, task.getId());
			}
		} catch (Exception e) {
			// Only logged, because the mail is then deleted and the task must not be created a
			// second time.
			log.error("task " + task.getId() + " from mail incomplete", e);
		}
	}

	/**
	 * Stores the description as saveTask does: text over 2000 characters goes into a Longtext.
	 */
	private static void setDescription(String taskId, String desc) throws GranException {
		String ltID = null;
		if (desc.length() > 2000) {
			// The Longtext is created apart from the transaction below; a rollback there does not
			// remove it.
			ltID = AdapterManager.getInstance().getLongtextAdapterManager().createLongtext(desc);
			desc = null;
		}
		try {
			Session session = Config.getInstance().getSessionFactory().openSession();
			Transaction tx = session.beginTransaction();
			try {
				Task task = (Task) session.load(Task.class, taskId);
				task.setDescription(desc);
				if (ltID != null) {
					task.setLongtext((Longtext) session.load(Longtext.class, ltID));
				}
				tx.commit();
			} catch (Exception e) {
				tx.rollback();
				throw new GranException(e);
			} finally {
				session.close();
			}
		} catch (GranException e) {
			throw e;
		} catch (Exception e) {
			throw new GranException(e);
		}
		// This runs after the commit, so the cache and the index pick up the stored description.
		TaskCacheManager.getInstance().invalidateWhenUpdate(taskId);
		AdapterManager.getInstance().getIndexAdapterManager().reIndexTask(taskId);
	}

	/**
	 * Sends the mail unchanged to the given address.
	 */
	private static void forward(javax.mail.Session session, MimeMessage msg, String address) throws Exception {
		// The mail is sent as a copy, so the message in the folder is left as received.
		MimeMessage copy = new MimeMessage(msg);
		Transport transport = session.getTransport();
		String user = session.getProperty("mail.smtp.user");
		if (user != null && user.length() > 0) {
			transport.connect(session.getProperty("mail.smtp.host"), user, session.getProperty("mail.smtp.password"));
		} else {
			transport.connect();
		}
		try {
			// The mail goes only to the forwarding address, not to its original recipients.
			transport.sendMessage(copy, InternetAddress.parse(address));
		} finally {
			transport.close();
		}
	}

	private Daemon() {
		Thread thread = new Thread(this, "gran.app.Daemon");
		// As a daemon thread it does not keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}
}
