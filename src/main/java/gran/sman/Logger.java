package gran.sman;

import java.awt.Rectangle;

import javax.swing.JTextArea;

/**
 *  Class that creates log
 * 
 */
public class Logger {
  /**
   * if true print debuf info
   *
   */
  private boolean debug;

  private Server srv;

  /**
   *  String that is preffix of the log string
   *
   */
  private String prefix;

  /**
   *  JTextArea where to output log
   *
   */
  JTextArea out;

  /**
   *  Sets preffix of the log string
   *
   *@param  prefix  Preffic od the log string
   */
  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  /**
   *  Outputs string into log
   *
   *@param  s  Output string
   */
  public void println(String s) {
    // An empty prefix drops the " | " separator, and a null prefix would throw here, so pass "" to
    // setPrefix rather than null. With prefix "SMTP connection" and s "ok" the line is "SMTP
    // connection | ok".
    if (!prefix.equals("")) {
      out.append(prefix + " | " + s + '\n');
    }
    else {
      out.append(s + '\n');
    }
    // The rectangle lies far below any normal text height, so the enclosing scroll pane moves to
    // the newest output.
    out.scrollRectToVisible(new Rectangle(0, 999990, 40, 999991));
  }

  /**
   *  Convert password to stars
   *
   *@param  s  String passowrd
   *@return    hiden password
   */
  static public String toPasswd(String s) {
    // One star per character, so "secret" becomes "******" and an empty string gives "". Only the
    // length shows.
    int len = s.length();
    String result = "";
    while (len != 0) {
      result = result + '*';
      len--;
    }
    return result;
  }

  /**
   *  Outputs string into log
   *
   *@param  s  Output string
   */
  public void print(String s) {
    out.append(s);
    out.scrollRectToVisible(new Rectangle(0, 999990, 40, 999991));
  }

  /**
   *  Outputs debug info
   *
   *@param  s  Output string
   */
  public void debug(String s) {
    // The flag is set once in the constructor from the "debug" system property, so changing the
    // property later has no effect here.
    if (debug) {
      out.append(s + '\n');
      out.scrollRectToVisible(new Rectangle(0, 999990, 40, 999991));
    }
  }

  /**
   *  Creates log of config
   */
  public void saveLog() {

    // The prefix stays set after this method returns and applies to later println calls until it
    // is changed.
    setPrefix(SMNaming.saveLogPrefix);

    println(SMNaming.saveLogSiteUrl + srv.getSiteUrl());
    println(SMNaming.saveLogUploadDir + srv.getUploadDirectory());
    println(SMNaming.saveLogDebug + (srv.isUseDebug() ? "yes" : "no"));
    println(SMNaming.saveEnc + srv.getEncoding());

    println(SMNaming.saveLogSendMail + (srv.isUseNotification() ? "yes" : "no"));
    println(SMNaming.saveLogFormMailNotification + (srv.isUseSubmitByEmail() ? "yes" : "no"));
    println(SMNaming.saveLogJettyPort + srv.getServerPort());

    println(SMNaming.saveLogDbUrl + srv.getDatabaseUrl());
    println(SMNaming.saveLogDbDriver + srv.getDatabaseDriver());
    println(SMNaming.saveLogDbUser + srv.getDatabaseLogin());
    println(SMNaming.saveLogDbPasswd + toPasswd(srv.getDatabasePassword()));

    // SMTP and store settings are logged only when their features are enabled.
    if (srv.isUseNotification()) {
      println(SMNaming.saveLogSmtpHost + srv.getSmtpHost());
      println(SMNaming.saveLogMailFrom + srv.getMailFrom());
      println(SMNaming.saveLogSmtpProt + srv.getTransportProtocol());
      println(SMNaming.saveLogSmtpLogin + srv.getSmtpLogin());
      println(SMNaming.saveLogSmtpPasswd + toPasswd(srv.getSmtpPassword()));
    }

    if (srv.isUseSubmitByEmail()) {
      println(SMNaming.saveLogStoreHost + srv.getStoreHost());
      println(SMNaming.saveLogStoreProt + srv.getStoreProtocol());
      println(SMNaming.saveLogStoreUser + srv.getStoreLogin());
      println(SMNaming.saveLogStorePasswd + toPasswd(srv.getStorePassword()));
    }

  }

  public static void consoleDebug(String str) {
    // The property is read on every call, unlike the instance flag, which is fixed at
    // construction.
    String debug = System.getProperty("debug");
    if (debug != null && debug.equals("yes")) {
      System.out.println(str);
    }
  }

  private final void init() {
    debug = false;
    prefix = "";
    out = null;
  }

  /**
   *  Creates logger
   *
   *@param  out  JTextArea that will be the host of log
   *@param  srv  Server configuration to log
   */
  public Logger(JTextArea out, Server srv) {
    // This must run before the assignments below, or it would reset them to defaults.
    init();

    this.out = out;
    this.srv = srv;

    String debug = System.getProperty("debug");
    if (debug != null && debug.equals("yes")) {
      this.debug = true;
    }

    // A null area is only reported, and any later output call would throw NullPointerException.
    if (out == null) {
      System.out.println(SMNaming.logCreationFailed);
    }
  }
}
