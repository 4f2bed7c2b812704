package gran.tools;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one e-mail through the JavaMail session's transport.
 */
public class MailWriter {

	private Session session;

	public MailWriter(Session session) {
		this.session = session;
	}

	/** The session's mail.from address. */
	public InternetAddress getDefaultFrom() throws MessagingException {
		return new InternetAddress(session.getProperty("mail.from"));
	}

	/**
	 * Sends body as contentType (text/plain when empty) in charset with the given
	 * Content-Transfer-Encoding and X-Priority. cc, bcc and replyTo may be null. When
	 * mail.smtp.user is set, the transport logs in with it and mail.smtp.password.
	 */
	public void send(InternetAddress from, InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc,
			String subject, String body, InternetAddress[] replyTo, String charset, String transferEncoding,
			String contentType, int priority) throws MessagingException {
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(from);
		msg.setRecipients(Message.RecipientType.TO, to);
		if (cc != null) msg.setRecipients(Message.RecipientType.CC, cc);
		if (bcc != null) msg.setRecipients(Message.RecipientType.BCC, bcc);
		if (replyTo != null) msg.setReplyTo(replyTo);
		msg.setSubject(subject, charset);
		// A null or empty type becomes text/plain. The charset parameter is appended either way.
		String type = contentType == null || contentType.length() == 0 ? "text/plain" : contentType;
		msg.setContent(body, type + "; charset=" + charset);
		msg.setHeader("X-Priority", String.valueOf(priority));
		msg.setSentDate(new Date());
		// saveChanges fixes the content headers from the content set above.
		msg.saveChanges();
		// Set after saveChanges so this encoding is the one the message carries.
		msg.setHeader("Content-Transfer-Encoding", transferEncoding);

		String user = session.getProperty("mail.smtp.user");
		Transport transport = session.getTransport();
		// With no mail.smtp.user the transport connects without a login, using the session
		// properties alone.
		if (user != null && user.length() > 0)
			transport.connect(session.getProperty("mail.smtp.host"), user, session.getProperty("mail.smtp.password"));
		else
			transport.connect();
		// Closed even when sending fails. If connect throws, there is nothing to close.
		try {
			// TO, CC and BCC addresses all receive the message.
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
