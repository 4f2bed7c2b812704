/*
 * Holds the package's user-facing texts as public static String fields. In the shown code, Logger
 * reads log prefixes, configuration keys and the creation-failure text from here, and MailManager
 * reads its check results and log lines. The fields are not final, so any code may reassign one at
 * run time, and readers then see the new value. A copy taken into another static field, as
 * MailManager.OK_RESULT does from mailConnOkResult, keeps the value it had when that class was
 * initialized. Many entries are fragments joined to a value, so their trailing spaces, colons and
 * "=" signs are part of the output.
 */
package gran.sman;

/**
 *  All strings
 * 
 */
public class SMNaming {
  /**
   * Application and menu texts.
   */
  public static String mainTitle = "TrackStudio Enterprise Server Manager";
  public static String toolsName = "TrackStudio Enterprise";
  public static String fileMenuName = "File";
  public static String editMenuName = "Edit";
  public static String serverMenuName = "Server";
  /**
   * Starts with a space, unlike aboutMenuItemName, and the space is part of the shown text.
   */
  public static String aboutMenuName = " About";
  public static String saveMenuItemName = "Save";
  public static String loadMenuItemName = "Reload";
  public static String saveLogMenuItemName = "Save Log As...";
  public static String exitMenuItemName = "Exit";
  public static String startMenuItemName = "Start";
  public static String stopMenuItemName = "Stop";
  public static String openWindowMenuItemName = "Open Window";
  public static String aboutMenuItemName = "About";

  //tabs
  public static String genenalTabName = "General";
  /**
   * Each tab has a name and a description string. Some pairs have identical text, but they are
   * separate fields and can be changed independently.
   */
  public static String generalTabDescription = "General Configuration";
  public static String protocolLabel = "Protocol";
  public static String hostLabel = "Host";
  public static String portLabel = "Port";
  public static String uploadDirectoryLabel = "Upload directory";
  /**
   * The trailing spaces are part of the label and pad it against whatever follows.
   */
  public static String characterEncodingLabel = "Character encoding:  ";
  public static String debugLabel = "Use debug mode";

  public static String databaseConnectivityTabName = "Database Connectivity";
  public static String databaseConnectivityTabDescription = "Database Connectivity";
  public static String dbSelectLabel = "Select DBMS";
  public static String dbUrlLabel = "URL";
  public static String dbDriverLabel = "JDBC driver";
  public static String dbLoginLabel = "Login";
  public static String dbPasswdLabel = "Password";
  public static String testConnectionButton = "Test Connection";

  public static String databaseManagementTabName = "Database Management";
  public static String databaseManagementTabDescription = "Database Management";
  public static String chooseSchemeLabel = "Choose XML scheme";
  public static String createButtonLabel = "Create Database";
  public static String chooseFileLabel = "Choose File";
  public static String upgradeButtonLabel = "Upgrade Database";
  public static String chooseFileForExportLabel = "Choose output file";
  public static String exportButtonLabel = "Export Database";

  public static String emailNotificationTabName = "E-Mail Notification";
  public static String emailNotificationTabDescription = "E-Mail Notification Configuration";
  public static String useNotificationLabel = "Enable e-mail notification";
  public static String smtpHostLabel = "SMTP server";
  public static String mailFromLabel = "From address";
  public static String smtpProtocolLabel = "Protocol";
  public static String smtpLoginLabel = "SMTP server login";
  public static String smtpPasswordLabel = "SMTP server password";
  public static String testSmtpConnButton = "Test Connection";

  public static String emailSubmissionTabName = "E-Mail Submission";
  public static String emailSubmissionTabDescription = "E-Mail Submission";
  public static String useSubmitCheckbox = "Enable e-mail submission";
  public static String storeHostLabel = "Mail server";
  public static String storeProtocolLabel = "Protocol";
  public static String storeLoginLabel = "Login";
  public static String storePasswordLabel = "Password";
  public static String deleteEmailsLabel = "Delete unprocessed e-mails";
  public static String forwardEmailsLabel = "Forward unprocessed e-mails";
  /**
   * The trailing space separates the label from the address that follows it.
   */
  public static String forwardAddressLabel = "To: ";
  public static String testStoreConnButton = "Test Connection";

  public static String externalUserRegistrationTabName = "User Registration";
  public static String externalUserRegistrationTabDescription = "External User Self-Registration";
  public static String registrationPermitLabel = "Permit registration";
  public static String registrationCreateTaskLabel = "Create new task";
  public static String registrationUseExistingTaskLabel = "Use existing task";
  public static String registrationPrstatusLabel = "User status ID";
  public static String registrationUserLabel = "Parent user ID";
  public static String registrationChildsLabel = "Children allowed";
  public static String registrationDaysLabel = "Expire in days";
  public static String registrationParentTaskLabel = "Parent task ID";
  public static String registrationCategoryLabel = "Task category ID";
  public static String registrationAclTaskLabel = "Task ID";

  public static String ldapTabName = "LDAP Authorization";
  public static String ldapTabDescription = "LDAP Authorization";
  public static String useLDAPLabel = "Use LDAP authorization";
  public static String ldapHostLabel = "Server host";
  public static String ldapPortLabel = "Server port";
  public static String ldapAuthByLabel = "Authorize by";

  //buttons & menuItems
  public static String reloadButton = "Reload";
  public static String saveButton = "Save";
  public static String startButton = "Start";
  public static String stopButton = "Stop";
  public static String openWindowButton = "Open window";
  public static String chooseBrowserOkButton = "OK";
  public static String chooseBrowserCancelButton = "CANCEL";
  public static String browserLabel = "Browser: ";
  /**
   * Button caption text for the browser chooser.
   */
  public static String chooseBrowserButton = ">>";

  /**
   * Read together with portAlreadyUsedSecond around a port number: port 8080 gives "Port 8080
   * already used. Continue ?".
   */
  public static String portAlreadyUsedFirst = "Port ";
  public static String portAlreadyUsedSecond = " already used. Continue ?";
  public static String shutdownCompleteMess = "Shutdown complete";
  public static String dbCreationCloseButton = "Close";
  public static String dbCreationDetailButton = "Details";
  public static String dbCreationStopButton = "Stop";
  public static String dbCreatianFirstColumnName = "Query";
  public static String dbCreatianSecondColumnName = "Result";

  /**
   * Starts with an html tag, so Swing components that render HTML text show it centred on several
   * lines instead of as literal markup.
   */
  public static String aboutMess =
    "<html><div align=center>" +
      "TrackStudio Enterprise 2.8<br>" +
      "Copyright 2002,2003 by Example Software, Ltd.<br>All Rights Reserved." +
      "</div>" +
      "</html>";
  public static String aboutDialogTitle = "About";
  public static String saveLogFileChooserType = "Save";

  /**
   * Each ends in ": " so that a detail can follow on the same line.
   */
  public static String dbConnFaildMess = "Database connection failed: ";
  public static String smtpConnFaildMess = "SMTP server connection failed: ";
  public static String storeConnFaildMess = "POP3 server connection failed: ";
  public static String ldapConnFaildMess = "LDAP server connection failed: ";

  public static String uploadDirCreationFailedMess = "Can't create the upload directory";
  public static String incorrectStoreConfMess = "Incorrect e-mail submission configuration, one or more required fields are empty.";
  public static String incorrectFwdEmailMess = "Incorect e-mail submission configuration, forward e-mail is empty.";
  public static String incorrectSmtpConfMess = "Incorrect e-mail notification configuration, one or more required fields are empty.";
  public static String incorrectDbConfMess = "Incorrect database configuration, one or more required fields are empty.";
  public static String incorrectSiteConfMess = "Incorrect general configuration, one or more required fields are empty.";
  public static String incorrectUploadConfMess = "Incorrect upload configuration, one or more required fields are empty.";
  public static String incorrectEncodingfMess = "Selected encoding is not supported.";

  public static String confNotSavedExitMess = "Configuration not saved yet. Save it now ?";
  public static String serverNotStoped = "Stop server and exit?";
  public static String confNotSavedStartMess = "Configuration not saved yet. Save it now?";
  public static String confNotSavedReloadMess = "Configuration not saved. Reload it now?";

  public static String queriesExecFailedMess = "Can't execute queries:";
  public static String dbConnFailedMess = "Can't get database connection ";
  public static String totalExecQueriesMess = "Total executed queries: ";
  /**
   * Read in sequence after totalExecQueriesMess: 10 executed, 8 ok and 2 failed give "Total
   * executed queries: 10. Successfull 8, failed 2".
   */
  public static String okExecQueriesMess = ". Successfull ";
  public static String failedExecQueriesMess = ", failed ";

  public static String dbNotInit = "Please open the 'Database Management' tab and create new database.";

  /**
   * Copied into MailManager.OK_RESULT and returned by both mail checks on success. Its text is the
   * same as dbConnOkResult.
   */
  public static String mailConnOkResult = "Test passed";
  public static String dbConnOkResult = "Test passed";
  public static String dbInitOk = "OK";
  public static String dbInitFailed = "Can't initialize database, please save this log (File->Save Log As...) and report support@vendor.example";
  public static String canNtGetLDAPConn = "Can't connect to LDAP server";

  /**
   * MailManager logs this between the failure message and the exception text.
   */
  public static String details = "Details:";

  /**
   * Used as a log prefix: Logger.println puts it before " | ", for example "SMTP connection | SMTP
   * properties:".
   */
  public static String dbConnLogPrefix = "Database connection";
  public static String dbConnPropentiesTitle = "Connection properties:";
  public static String dbUrlProp = "URL=";
  public static String dbDriverProp = "driver=";
  public static String dbLoginProp = "login=";
  public static String dbPasswdProp = "password=";
  public static String driverClassNotFoundMess = "Can't find JDBC driver. Please check your CLASSPATH.";

  /**
   * HTML markup that renders a coloured, centred OK or FAILED in a Swing cell. The next two
   * strings frame a failed query in plain-text logs.
   */
  public static String queryExecOk = "<HTML><FONT COLOR='BLUE'><CENTER>OK</CENTER></FONT></HTML>";
  public static String queryExecFailed = "<HTML><FONT COLOR='RED'><CENTER>FAILED</CENTER></FONT></HTML>";
  public static String queryExecFailedLogStart = "------------------FAILED------------------";
  public static String queryExecFailedLogFin = "------------------------------------------";

  /**
   * Used by MailManager.checkSmtpHost. smtpAuthFailed and canNtGetSmtpConn are both written to the
   * log and returned as the result.
   */
  public static String smtpConnLogPrefix = "SMTP connection";
  public static String smtpConnPropentiesTitle = "SMTP properties:";
  public static String smtpAuthEnabled = "Authentication enabled";
  public static String smtpAuthDisabled = "Authentication disabled";
  public static String smtpAuthFailed = "Authentication failed";
  public static String canNtGetSmtpConn = "Can't connect to SMTP server";

  /**
   * Used by MailManager.checkStoreHost. storeAuthFailed has different text from smtpAuthFailed, so
   * the two checks return different strings on an authentication failure.
   */
  public static String storeConnLogPrefix = "store connection";
  public static String storeConnPropentiesTitle = "store properties:";
  public static String storeAuthFailed = "Authentification failed";
  public static String canNtGetStoreConn = "Can't connect to POP3 server";

  /**
   * Printed to standard output by the Logger constructor when it is given no text area.
   */
  public static String logCreationFailed = "Logger creation failed, JTextComponent is null";

  /**
   * Logger.saveLog sets this as the prefix and then writes one key per line, for example "Save
   * configuration | jetty.port=8888".
   */
  public static String saveLogPrefix = "Save configuration";
  public static String saveLogSiteUrl = "trackstudio.siteUrl=";
  public static String saveLogUploadDir = "trackstudio.uploadDir=";
  public static String saveLogDebug = "trackstudio.debug=";
  public static String saveLogSendMail = "trackstudio.sendMail=";
  public static String saveLogFormMailNotification = "trackstudio.FormMailNotification=";
  public static String saveEnc = "trackstudio.encoding=";
  public static String saveLogJettyPort = "jetty.port=";
  /**
   * Unlike the other three database entries, the driver entry has no trailing space, so the value
   * follows the colon directly.
   */
  public static String saveLogDbUrl = "database URL: ";
  public static String saveLogDbDriver = "database driver:";
  public static String saveLogDbUser = "database user: ";
  public static String saveLogDbPasswd = "database password: ";
  public static String saveLogSmtpHost = "mail.smtp.host=";
  public static String saveLogMailFrom = "mail.from=";
  public static String saveLogSmtpProt = "mail.transport.protocol=";
  public static String saveLogSmtpLogin = "mail.smtp.login=";
  /**
   * Password entries are written after Logger.toPasswd, so the log shows one star per character:
   * "secret" becomes "******".
   */
  public static String saveLogSmtpPasswd = "mail.smtp.password=";
  public static String saveLogStoreHost = "mail.pop3.host=";
  public static String saveLogStoreProt = "mail.store.protocol=";
  public static String saveLogStoreUser = "mail.pop3.user=";
  public static String saveLogStorePasswd = "mail.pop3.password=";

  public static String closeDetailsButton = "Close";
  public static String queryResultWinTitle = "SQL Script Execution Results";
  public static String queryDetailLabel = "Query details:";

  /**
   * Joined at compile time into one sentence ending in "Continue?".
   */
  public static String backupYourData = "To prevent data loss please " +
    "BACKUP YOUR DATA (please refer your database documentation for details). " +
    "Continue?";

  public static String fieldsReloadedMess = "Fields reloaded";
  public static String unknownDBMS = "Unknown DBMS";
  /**
   * The leading slash is part of the text.
   */
  public static String applicationLabel = "/TrackStudio";
  public static String exportProgress = "Export progress";

  public static String dbIsNotInitialized = "Database is not initialized.";
  public static String dbIsInitialized = "Database is already initialized.";
  public static String serverStartupFailed = "Server startup failed. Please check that JDK/JRE is available and JAVA_HOME is correct.";
  public static String incorrectServerPortMess = "Incorrect server port";

  /**
   * Joined at compile time into a single message.
   */
  public static String submitByEmailWitoutNotif = "Can't enable 'E-Mail Submission' feature " +
    "without 'E-Mail Notification' feature.";

  /**
   * Port defaults are kept as strings, the same form the other text entries use.
   */
  public static String defaultPort = "8888";
  public static String defaultSSLPort = "443";
}
