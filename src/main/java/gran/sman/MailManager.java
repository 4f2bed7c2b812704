/*
 * Tests mail server settings by opening a JavaMail connection and closing it at once. Each of the
 * two static methods builds a Properties set, writes those settings to the shared
 * ServerManager.log under its own prefix, connects and returns a status string: OK_RESULT on
 * success, or one of two SMNaming messages for an authentication failure or any other failure. The
 * same string is also written to the log. The prefix set here stays on the shared log after the
 * method returns, so later lines carry it until something resets it.
 */
package gran.sman;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

/**
 *  Class for mailing
 * 
 */
public class MailManager {
  /**
   *  Result of good check
   *
   */
  public static String OK_RESULT = SMNaming.mailConnOkResult;

  /**
   *  Check connection to SMTP host
   *
   *@param  smtpHost    Host of SMTP server
   *@param  protocol    Protocol
   *@param  login       Login
   *@param  passwd      Password
   *@return             Result of the check
   */
  public static String checkSmtpHost(String smtpHost, String protocol, String login, String passwd) {
    // With no argument, getTransport picks the transport named by the mail.transport.protocol
    // property, so the protocol string selects the provider.
    Properties props = new Properties();
    props.put("mail.smtp.host", smtpHost);
    props.put("mail.transport.protocol", protocol);

    ServerManager.log.setPrefix(SMNaming.smtpConnLogPrefix);
    ServerManager.log.println(SMNaming.smtpConnPropentiesTitle);
    ServerManager.log.println("mail.smtp.host=" + smtpHost);
    ServerManager.log.println("mail.transport.protocol=" + protocol);

    // An empty login turns authentication off. A null login throws NullPointerException here,
    // outside the try, so it reaches the caller instead of becoming a status string.
    boolean authentificationEnabled = !login.equals("");

    if (authentificationEnabled) {
      // Without mail.smtp.auth set to true, the JavaMail SMTP transport does not authenticate,
      // even though connect still receives the login and password.
      props.put("mail.smtp.auth", "true");
      ServerManager.log.println(SMNaming.smtpAuthEnabled);
    }
    else {
      ServerManager.log.println(SMNaming.smtpAuthDisabled);
    }

    Transport transport = null;

    try {
      Session session = Session.getInstance(props, null);
      transport = session.getTransport();
      // The host is passed explicitly, so it is used even if the property is ignored. Success
      // means both connect and close finished without an exception.
      transport.connect(smtpHost, login, passwd);
      transport.close();
    } catch (AuthenticationFailedException ex) {
      // Shown only when the debug system property is "yes".
      ServerManager.log.debug(ex + "");

      ServerManager.log.println(SMNaming.smtpAuthFailed);
      ServerManager.log.println(SMNaming.details);
      ServerManager.log.println(ex + "");

      return SMNaming.smtpAuthFailed;
    } catch (Exception ex) {
      ServerManager.log.println(SMNaming.canNtGetSmtpConn);
      ServerManager.log.println(SMNaming.details);
      ServerManager.log.println(ex + "");

      return SMNaming.canNtGetSmtpConn;
    }

    ServerManager.log.println(OK_RESULT);
    return OK_RESULT;
  }

  /**
   *  Check connection to store host
   *
   *@param  storeHost   Host of store host
   *@param  protocol    Protocol
   *@param  login       Login
   *@param  passwd      Password
   *@return             Result of the check
   */
  public static String checkStoreHost(String storeHost, String protocol, String login, String passwd) {
    // Unlike the SMTP check, this try also wraps the setup. A null host or protocol makes
    // Properties.put throw, and that is reported as a connection failure.
    try {
      Properties props = new Properties();
      props.put("mail.store.protocol", protocol);
      // The host always goes under the pop3 key, whatever protocol is chosen. getStore picks the
      // provider from mail.store.protocol.
      props.put("mail.pop3.host", storeHost);

      ServerManager.log.setPrefix(SMNaming.storeConnLogPrefix);
      ServerManager.log.println(SMNaming.storeConnPropentiesTitle);
      ServerManager.log.println("mail.pop3.host=" + storeHost);
      ServerManager.log.println("mail.store.protocol=" + protocol);

      Session session = Session.getInstance(props, null);
      Store store = session.getStore();
      store.connect(storeHost, login, passwd);
      store.close();

    } catch (AuthenticationFailedException ex) {
      ServerManager.log.println(SMNaming.storeAuthFailed);
      ServerManager.log.println(SMNaming.details);
      ServerManager.log.println(ex + "");
      return SMNaming.storeAuthFailed;
    } catch (Exception ex) {
      ServerManager.log.println(SMNaming.canNtGetStoreConn);
      ServerManager.log.println(SMNaming.details);
      ServerManager.log.println(ex + "");
      return SMNaming.canNtGetStoreConn;
    }

    ServerManager.log.println(OK_RESULT);
    return OK_RESULT;
  }
}
