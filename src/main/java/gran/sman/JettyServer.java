/*
 * Holds the settings of a Jetty-based web application: it reads five key/value property files
 * under ./etc into string and boolean fields, lets callers change them, writes them back, and
 * starts the server as a separate JVM. The constructor calls initFields and then
 * loadParametersFromConfig. That first step matters because every load and update method calls
 * equals or toLowerCase on the fields, and a null field would throw. Each load method reads "key
 * value" lines, fills the fields and appends any missing keys to the file. updateConfig compares
 * each file with the fields and, when a value differs, comments out the known key lines and
 * appends a timestamped block with the current values. startServer derives the HTTP and HTTPS
 * ports from the site URL and launches org.mortbay.jetty.Server with a fixed relative classpath.
 */
package gran.sman;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;

/**
 * Handles the control of jetty servlet container. Starts jetty and provides
 * access to the trackstudio config.
 */
public class JettyServer implements Server {

    private String SQL_FILES_DIR; // script dir to create DB structure and insert data
    /**
     * Site URL without the trailing SMNaming.applicationLabel. loadFromProp strips the label,
     * while updatePropConfig adds it back both when it compares and when it writes. getHTTPPort
     * and getHTTPSPort choose their result from its scheme prefix, and loadFromProp derives
     * serverPortVal from it.
     */
    private String siteUrlVal;
    /**
     * Set only through setHTTPSiteUrl; no load or update method reads or writes it, and it plays
     * no part in deriving the ports.
     */
    private String siteHTTPUrlVal;
    /**
     * Set only through setHTTPSSiteUrl; like the HTTP variant, it is never loaded from or saved to
     * a config file.
     */
    private String siteHTTPSUrlVal;
    /**
     * Loaded from the uploadDir key of the main property file and written back by
     * updatePropConfig; kept as an uninterpreted string.
     */
    private String uploadDirectoryVal;
    /**
     * Not read from a key of its own: loadFromProp derives it from the text after the colon in
     * siteUrlVal, and it stays "80" when the URL has no colon. No update method writes it.
     */
    private String serverPortVal;
    /**
     * Filled from the hibernate.connection.url key; updateDbConfig compares and writes the file
     * using this exact text.
     */
    private String databaseUrlVal;
    private String databaseDriverVal;
    private String databaseLoginVal;
    /**
     * Filled from hibernate.connection.password; loadFromDbConfig prints it as ***** in debug
     * output, but updateDbConfig writes the value itself into the file.
     */
    private String databasePasswordVal;
    /**
     * Filled from the mail.smtp.host key of the mail property file.
     */
    private String smtpHostVal;
    /**
     * Filled from the mail.from key; an appended placeholder leaves it as an empty string.
     */
    private String mailFromVal;
    /**
     * Filled from mail.transport.protocol; stored as given, with no check against known protocol
     * names.
     */
    private String transportProtocolVal;
    private String smtpLoginVal;
    /**
     * Filled from mail.smtp.password; masked as ***** in the load log only.
     */
    private String smtpPasswordVal;
    /**
     * The store host, login and password come from the pop3 host, user and password keys, while
     * storeProtocolVal comes from the separate mail.store.protocol key.
     */
    private String storeHostVal;
    private String storeProtocolVal;
    private String storeLoginVal;
    private String storePasswordVal;
    /**
     * Filled from the mail.pop3.fwdaddress key; written back next to the mailForward flag.
     */
    private String fwdAddressVal;
    /**
     * Filled from the encoding key of the main property file; an appended placeholder leaves it as
     * an empty string.
     */
    private String encodingVal;
    /**
     * Set only through setDialect, because no load method reads the dialect key. updateDbConfig
     * writes it, or a generic dialect name when it is empty.
     */
    private String dialectVal;
    /**
     * The LDAP host, port and auth-by values come from the ldap.host, ldap.port and ldap.authby
     * keys. The port stays a string and is never parsed.
     */
    private String ldapHostVal;
    private String ldapPortVal;
    private String ldapAuthByVal;
    //config reg fields
    private String regUserVal;
    /**
     * Filled from the registration.userstatus key.
     */
    private String regPrstatusVal;
    /**
     * Filled from the registration.children key.
     */
    private String regChildsVal;
    /**
     * Filled from the registration.parenttask key.
     */
    private String regParentTaskVal;
    /**
     * Filled from the registration.taskcategory key.
     */
    private String regCategoryVal;
    /**
     * Filled from the registration.accesstask key.
     */
    private String regAclTaskVal;
    /**
     * Filled from registration.expireindays; kept as text, so a non-numeric value is stored and
     * written back unchanged.
     */
    private String regDaysVal;
    //config resources uri's
    private String PROPERTY_URI;
    /**
     * Each resource URI is "file:" plus a relative path. Every reader and writer strips that
     * prefix, so the files resolve against the process's working directory.
     */
    private String MAIL_SERVICE_URI;
    private String HIBERNATE_URI;
    private String LDAP_URI;
    private String REG_URI;
   //config flags
    boolean useMailNotification;
    /**
     * Set from the FormMailNotification key; any value other than exactly "yes", including "Yes",
     * gives false.
     */
    boolean useSubmitByEmail;
    /**
     * Set from the mail.pop3.forward key with the same exact "yes" rule.
     */
    boolean mailForward;
    /**
     * Set from the debug key of the main property file; written back as "yes" or "no".
     */
    boolean useDebug;
    /**
     * Set from the useLDAP key of the LDAP property file.
     */
    boolean useLDAP;
    //registration boolean flags
    boolean useReg;
    /**
     * Set from the registration.createtask key; true only for the exact value "yes".
     */
    boolean regCreateTask;

    /**
     * Gets the site url
     *
     * @return the site url
     */
    public String getSiteUrl() {
        return this.siteUrlVal;
    }

    /**
     * Sets the site url
     *
     * @param siteUrl new value of site url
     */
    public void setSiteUrl(String siteUrl) {
        // updatePropConfig appends SMNaming.applicationLabel to this value, so pass the URL
        // without the label to avoid writing it twice.
        this.siteUrlVal = siteUrl;
    }

    /**
     * Gets the site url for http
     *
     * @return the site url for http
     */
    public String getHTTPSiteUrl() {
        return this.siteHTTPUrlVal;
    }

    /**
     * Sets the site url for http
     *
     * @param siteUrl new value of site url for http
     */
    public void setHTTPSiteUrl(String siteUrl) {
        this.siteHTTPUrlVal = siteUrl;
    }

    /**
     * Gets the site url for https
     *
     * @return the site url for https
     */
    public String getHTTPSSiteUrl() {
        return this.siteHTTPSUrlVal;
    }

    /**
     * Sets the site url for https
     *
     * @param siteUrl new value of site url for https
     */
    public void setHTTPSSiteUrl(String siteUrl) {
        this.siteHTTPSUrlVal = siteUrl;
    }

    /**
     * Gets the directory where uploaded files go
     *
     * @return the uploaded files directory
     */
    public String getUploadDirectory() {
        return this.uploadDirectoryVal;
    }

    /**
     * Sets tte directory where uploaded files go
     *
     * @param uploadDirectory directory where uploaded files go
     */
    public void setUploadDirectory(String uploadDirectory) {
        this.uploadDirectoryVal = uploadDirectory;
    }

    /**
     * Returns if the use of debug flag is ture
     *
     * @return true if the debug is true
     */
    public boolean isUseDebug() {
        return this.useDebug;
    }

    /**
     * Sets new value of use debug flag
     *
     * @param useDebug new value of debug flag.
     */
    public void setUseDebug(boolean useDebug) {
        this.useDebug = useDebug;
    }

    /**
     * Gets the port on which the server listen
     *
     * @return server port
     */
    public String getServerPort() {
        return this.serverPortVal;
    }

    /**
     * Sets the port on which the server listen
     *
     * @param serverPort server port
     */
    public void setServerPort(String serverPort) {
        // loadFromProp overwrites this from the site URL on every line it reads, and no update
        // method saves it, so a value set here lasts only until the next load.
        this.serverPortVal = serverPort;
    }

    /**
     * @return HTTP Port
     */
    public String getHTTPPort() {
        return this.siteUrlVal.startsWith("https://") ? SMNaming.defaultPort : this.serverPortVal;
    }

    /**
     * @return HTTPS Port
     */
    public String getHTTPSPort() {
        return this.siteUrlVal.startsWith("http://") ? SMNaming.defaultSSLPort : this.serverPortVal;
    }

    /**
     * Gets a databese url
     *
     * @return the database url
     */
    public String getDatabaseUrl() {
        return this.databaseUrlVal;
    }

    /**
     * Sets the database url
     *
     * @param databaseUrl database url
     */
    public void setDatabaseUrl(String databaseUrl) {
        this.databaseUrlVal = databaseUrl;
    }

    /**
     * Gets the database dfiver
     *
     * @return the database driver
     */
    public String getDatabaseDriver() {
        return this.databaseDriverVal;
    }

    /**
     * Sets the database driver
     *
     * @param databaseDriver database driver
     */
    public void setDatabaseDriver(String databaseDriver) {
        this.databaseDriverVal = databaseDriver;
    }

    /**
     * Gets the database login
     *
     * @return the database login
     */
    public String getDatabaseLogin() {
        return this.databaseLoginVal;
    }

    /**
     * Sets the database login
     *
     * @param databaseLogin database login
     */
    public void setDatabaseLogin(String databaseLogin) {
        this.databaseLoginVal = databaseLogin;
    }

    /**
     * Gets the database password
     *
     * @return the database password
     */
    public String getDatabasePassword() {
        return this.databasePasswordVal;
    }

    /**
     * Sets the database password
     *
     * @param databasePassword database password
     */
    public void setDatabasePassword(String databasePassword) {
        this.databasePasswordVal = databasePassword;
    }

    /**
     * Returns if the use of Notification is ture
     *
     * @return true if the useMailNotification is true
     */
    public boolean isUseNotification() {
        return this.useMailNotification;
    }

    /**
     * Sets the useMailNotification property
     * @param useMailNotification true if the notification will be sent
     */
    public void setUseNotification(boolean useMailNotification) {
        this.useMailNotification = useMailNotification;
    }

    /**
     * Gets the SMTP host
     *
     * @return the SMTP host
     */
    public String getSmtpHost() {
        return this.smtpHostVal;
    }

    /**
     * Sets the SMTP host
     *
     * @param smtpHost SMTP host
     */
    public void setSmtpHost(String smtpHost) {
        this.smtpHostVal = smtpHost;
    }

    public String getMailFrom() {
        return this.mailFromVal;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFromVal = mailFrom;
    }

    public String getTransportProtocol() {
        return this.transportProtocolVal;
    }

    public void setTransportProtocol(String transportProtocol) {
        this.transportProtocolVal = transportProtocol;
    }

    /**
     * Gets the SMTP login
     *
     * @return the SMTP login
     */
    public String getSmtpLogin() {
        return this.smtpLoginVal;
    }

    /**
     * Sets the SMTP login
     *
     * @param smtpLogin SMTP login
     */
    public void setSmtpLogin(String smtpLogin) {
        this.smtpLoginVal = smtpLogin;
    }

    /**
     * Gets the SMTP password
     *
     * @return the SMTP password
     */
    public String getSmtpPassword() {
        return this.smtpPasswordVal;
    }

    /**
     * Sets the sMTP password
     *
     * @param smtpPassword SMTP password
     */
    public void setSmtpPassword(String smtpPassword) {
        this.smtpPasswordVal = smtpPassword;
    }

    /**
     * Returns if the use of submit letters by Email is ture
     *
     * @return true if the useSubmitByEmail is true
     */
    public boolean isUseSubmitByEmail() {
        return this.useSubmitByEmail;
    }

    /**
     * Sets the useSubmitByEmail property
     * @param useSubmitByEmail true if submitting by email is enabled
     */
    public void setUseSubmitByEmail(boolean useSubmitByEmail) {
        this.useSubmitByEmail = useSubmitByEmail;
    }

    public String getStoreHost() {

        return this.storeHostVal;
    }

    public void setStoreHost(String storeHost) {

        this.storeHostVal = storeHost;
    }

    public String getStoreProtocol() {

        return this.storeProtocolVal;
    }

    public void setStoreProtocol(String storeProtocol) {

        this.storeProtocolVal = storeProtocol;
    }

    public String getStoreLogin() {

        return this.storeLoginVal;
    }

    public void setStoreLogin(String storeLogin) {

        this.storeLoginVal = storeLogin;
    }

    public String getStorePassword() {

        return this.storePasswordVal;
    }

    public void setStorePassword(String storePassword) {

        this.storePasswordVal = storePassword;
    }

    public String getFwdAddress() {

        return this.fwdAddressVal;
    }

    public void setFwdAddress(String fwdAddress) {

        this.fwdAddressVal = fwdAddress;
    }

    public boolean isMailForward() {

        return this.mailForward;
    }

    public void setMailForward(boolean mailForward) {

        this.mailForward = mailForward;
    }

    public String getEncoding() {

        return this.encodingVal;
    }

    public void setEncoding(String encoding) {

        this.encodingVal = encoding;
    }

    /**
     * @param dialect the dialect to set
     */
    public void setDialect(String dialect) {
        this.dialectVal = dialect;
    }

    
    public String getLDAPHost() {
        
        return this.ldapHostVal;
    }

    public void setLDAPHost(String ldapHost) {
        
        this.ldapHostVal = ldapHost;
    }

    public String getLDAPPort() {
        
        return this.ldapPortVal;
    }

    public void setLDAPPort(String ldapPort) {
        
        this.ldapPortVal = ldapPort;
    }

    public String getLDAPAuthBy() {
        
        return this.ldapAuthByVal;
    }

    public void setLDAPAuthBy(String ldapAuthBy) {
        
        this.ldapAuthByVal = ldapAuthBy;
    }
    
    public boolean isUseLDAP() {
        
        return this.useLDAP;
    }

    public void setUseLDAP(boolean useLDAP) {
        
        this.useLDAP = useLDAP;
    }
    
    public String getRegUser() {
        
        return this.regUserVal;
    }

    public void setRegUser(String regUser) {
        
        this.regUserVal = regUser;
    }

    public String getRegPrstatus() {
        
        return this.regPrstatusVal;
    }

    public void setRegPrstatus(String regPrstatus) {
        
        this.regPrstatusVal = regPrstatus;
    }

    public String getRegChilds() {
        
        return this.regChildsVal;
    }

    public void setRegChilds(String regChilds) {
        
        this.regChildsVal = regChilds;
    }

    public String getRegParentTask() {
        
        return this.regParentTaskVal;
    }

    public void setRegParentTask(String regParentTask) {
        
        this.regParentTaskVal = regParentTask;
    }

    public String getRegCategory() {
        
        return this.regCategoryVal;
    }

    public void setRegCategory(String regCategory) {
        
        this.regCategoryVal = regCategory;
    }

    public String getRegAclTask() {
        
        return this.regAclTaskVal;
    }

    public void setRegAclTask(String regAclTask) {
        
        this.regAclTaskVal = regAclTask;
    }

    public String getRegDays() {
        
        return this.regDaysVal;
    }

    public void setRegDays(String regDays) {
        
        this.regDaysVal = regDays;
    }
    
    public boolean isUseReg() {
        
        return this.useReg;
    }

    public void setUseReg(boolean useReg) {
        
        this.useReg = useReg;
    }
    
    public boolean isRegCreateTask() {
        
        return this.regCreateTask;
    }

    public void setRegCreateTask(boolean regCreateTask) {
        
        this.regCreateTask = regCreateTask;
    }
    
    /**
     * Copies parameters from the trackstudio properties config file into the
     * member variables of the jetty Class. Missing keys are appended to the file.
     */
    private final void loadFromProp(){
      // Any exception, including a missing file, is printed and logged at debug level when
      // ServerManager.log exists. Fields keep what was read before the failure, and nothing is
      // appended to the file.
      try {
            Logger.consoleDebug("loadFromProp called");
            BufferedReader reader = null;
            reader = new BufferedReader(new FileReader(PROPERTY_URI.substring("file:".length())));
            String line = null;
            // Each flag becomes 1 once its key is seen. A key listed twice counts as found, and
            // its last value wins.
            int encodingFound = 0;
            int debugFound = 0;
            int uploadDirFound = 0;
            int siteUrlFound = 0;

            while ( (line = reader.readLine()) != null) {
                // Trimming lets indented comments be recognized and ensures the first space found
                // by getPropertyKey separates key from value, not leading whitespace.
                line = line.trim();
                if (!line.startsWith("#")) {     // skip comments
                    // Only the key is lowercased, so mixed-case keys such as siteURL match the
                    // lowercase literals below while values keep their case.
                    String key = getPropertyKey(line).toLowerCase();
                    String value = getPropertyValue(line);
                    Logger.consoleDebug(key);
                    Logger.consoleDebug(value);

                    if (key.equals("trackstudio.encoding")) {
                        encodingVal = value;
                        encodingFound = 1;
                        Logger.consoleDebug(key + "= " + value);
                    }
                    if (key.equals("trackstudio.uploaddir")) {
                        uploadDirFound = 1;
                        uploadDirectoryVal = value;
                        Logger.consoleDebug(key + "= " + value);
                    }
                    if (key.equals("trackstudio.siteurl")) {
                        siteUrlFound = 1;
                        // The application label is stripped only when the URL ends with it.
                        if (value.endsWith(SMNaming.applicationLabel)) {
                            // Removes exactly applicationLabel.length() characters from the end; a
                            // URL without the label is stored unchanged.
                            siteUrlVal = value.substring(0, value.length() - SMNaming.applicationLabel.length());
                        } else {
                            siteUrlVal = value;
                        }
                        Logger.consoleDebug(key + "= " + value);
                    }
                    if (key.equals("trackstudio.debug")) {
                        debugFound = 1;
                        // Only the exact string "yes" turns debugging on; "Yes" or "true" reads as
                        // false.
                        useDebug = value.equals("yes");
                        Logger.consoleDebug(key + "= " + value);
                    }
                }
                // derive the server port from the site url
                int k = 0;
                // This block sits outside the comment check, so it runs after every line, comment
                // lines included. Until the siteURL line has been read, siteUrlVal is still empty
                // and the port comes out as "80".
                if (siteUrlVal.toLowerCase().startsWith("http")) {
                    k = siteUrlVal.indexOf("//");
                }
                String p;
                if (k != 0 && (k != -1)) {
                 p = siteUrlVal.substring(k + 2);
                } else {
                   p = siteUrlVal;
                }

                
                // The text between the first colon and the next "/" becomes the port. For
                // "host:8888/" the port is "8888"; for "host/" with no colon the port defaults to
                // "80".
                int l = p.indexOf(":");
                if (l != -1) {
                   int e = p.indexOf("/", l);
                   // With no "/" after the colon, everything after it becomes the port, so
                   // "h:8888" gives "8888". The text is not checked to be numeric.
                   serverPortVal = (e != -1) ? p.substring(l + 1, e) : p.substring(l + 1);
                } else {
                    serverPortVal = "80";
                }
            }
            reader.close();
            // Missing keys are appended to the unchanged text as "key " with an empty value. On
            // the next load the trimmed line has no space left, so the key counts as found with an
            // empty value, and no second append happens.
            if (encodingFound == 0 || debugFound == 0 || siteUrlFound == 0 || uploadDirFound == 0) {
                String s = readPropFile(this.PROPERTY_URI.substring("file:".length()));
                if (encodingFound == 0) {
                    s = s + "trackstudio.encoding" + " " + "\n";

                }
                if (debugFound == 0) {
                    // Written from the current useDebug, which is false right after initFields
                    // because the key was not found in the file.
                    s = s + "trackstudio.debug" + " " + ((useDebug) ? "yes" : "no") + "\n";

                }
                if (siteUrlFound == 0) {
                    s = s + "trackstudio.siteURL" + " " + "\n";

                }
                if (uploadDirFound == 0) {
                    s = s + "trackstudio.uploadDir" + " " + "\n";

                }

                // Rewrites the whole file: the original lines followed by the appended
                // placeholders.
                savePropFile(PROPERTY_URI.substring("file:".length()), s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }

    /**
     * Copies parameters from the mail service properties file into
     * the member variables of the jetty Class.
     */
   public void loadFromMailConfig(){
       try {
            Logger.consoleDebug("loadFromMailConfig called");
            BufferedReader reader = null;
            // The path is MAIL_SERVICE_URI without its "file:" prefix, opened relative to the
            // working directory.
            reader = new BufferedReader(new FileReader(MAIL_SERVICE_URI.substring("file:".length())));
            String line = null;
            int sendMailFound = 0;
            int formMailFound = 0;
            int transportProtocolFound = 0;
            int storeProtocolFound = 0;
            int smtpHostFound = 0;
            int smtpUserFound = 0;
            int smtpPasswordFound = 0;
            int mailFromFound = 0;
            int pop3HostFound = 0;
            int pop3UserFound = 0;
            int pop3PasswordFound = 0;
            int forwardFound = 0;
            int fwdAddressFound = 0;

            // Same line format as the main file: comment lines are skipped, the key is the text
            // before the first space, and the value is everything after it.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;                // skip comments
                }
                String key = getPropertyKey(line).toLowerCase();
                String value = getPropertyValue(line);
                // Each flag key sets its boolean to true only for the exact value "yes"; string
                // keys copy their value unchanged.
                if (key.equals("trackstudio.sendmail")) {
                    sendMailFound = 1;
                    useMailNotification = value.equals("yes");
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("trackstudio.formmailnotification")) {
                    formMailFound = 1;
                    useSubmitByEmail = value.equals("yes");
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("mail.transport.protocol")) {
                    transportProtocolFound = 1;
                    transportProtocolVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("mail.store.protocol")) {
                    storeProtocolFound = 1;
                    storeProtocolVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("mail.smtp.host")) {
                    smtpHostFound = 1;
                    smtpHostVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("mail.smtp.user")) {
                    smtpUserFound = 1;
                    smtpLoginVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("mail.smtp.password")) {
                    smtpPasswordFound = 1;
                    smtpPasswordVal = value;
                    // Both password keys are shown as ***** in debug output; the stored field
                    // holds the real value.
                    Logger.consoleDebug(key + "= *****");
                }
                if (key.equals("mail.from")) {
                    mailFromFound = 1;
                    mailFromVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                // The POP3 keys fill the store fields, so storeHostVal, storeLoginVal and
                // storePasswordVal always come from pop3-prefixed lines.
                if (key.equals("mail.pop3.host")) {
                    pop3HostFound = 1;
                    storeHostVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("mail.pop3.user")) {
                    pop3UserFound = 1;
                    storeLoginVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("mail.pop3.password")) {
                    pop3PasswordFound = 1;
                    storePasswordVal = value;
                    Logger.consoleDebug(key + "= *****");
                }
                if (key.equals("mail.pop3.forward")) {
                    forwardFound = 1;
                    mailForward = value.equals("yes");
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("mail.pop3.fwdaddress")) {
                    fwdAddressFound = 1;
                    fwdAddressVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }

            }
            reader.close();
            // Thirteen keys are tracked; if any one is absent, the file is reread unchanged and
            // only the absent keys are appended.
            if (sendMailFound == 0 || formMailFound == 0 || transportProtocolFound == 0 || storeProtocolFound == 0 || smtpHostFound == 0 || smtpUserFound == 0 || smtpPasswordFound == 0 || mailFromFound == 0 || pop3HostFound == 0 || pop3UserFound == 0 || pop3PasswordFound == 0 || forwardFound == 0 || fwdAddressFound == 0) {
                String s = readPropFile(this.MAIL_SERVICE_URI.substring("file:".length()));
                if (sendMailFound == 0) {
                    // Boolean keys are appended with the current flag value, string keys with an
                    // empty value. The append order differs from the check order, which does not
                    // affect how the keys are read back.
                    s = s + "trackstudio.sendMail" + " " + ((useMailNotification) ? "yes" : "no") + "\n";

                }
                if (transportProtocolFound == 0) {
                    s = s + "mail.transport.protocol" + " " + "\n";

                }
                if (storeProtocolFound == 0) {
                    s = s + "mail.store.protocol" + " " + "\n";

                }
                if (smtpHostFound == 0) {
                    s = s + "mail.smtp.host" + " " + "\n";

                }
                if (mailFromFound == 0) {
                    s = s + "mail.from" + " " + "\n";

                }
                if (smtpUserFound == 0) {
                    s = s + "mail.smtp.user" + " " + "\n";

                }
                if (smtpPasswordFound == 0) {
                    s = s + "mail.smtp.password" + " " + "\n";

                }
                if (formMailFound == 0) {
                    s = s + "trackstudio.FormMailNotification" + " " + ((useSubmitByEmail) ? "yes" : "no") + "\n";

                }
                if (pop3HostFound == 0) {
                    s = s + "mail.pop3.host" + " " + "\n";

                }
                if (pop3PasswordFound == 0) {
                    s = s + "mail.pop3.password" + " " + "\n";

                }
                if (pop3UserFound == 0) {
                    s = s + "mail.pop3.user" + " " + "\n";

                }
                if (forwardFound == 0) {
                    s = s + "mail.pop3.forward" + " " + ((mailForward) ? "yes" : "no") + "\n";

                }
                if (fwdAddressFound == 0) {
                    s = s + "mail.pop3.fwdaddress" + " " + "\n";

                }
                // Overwrites the mail file with its original lines plus the appended placeholders.
                savePropFile(MAIL_SERVICE_URI.substring("file:".length()), s);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }

    /**
     * Copies parameters from the database config file into the member
     * variables of the jetty Class. Missing keys are appended to the file.
     */
    public void loadFromDbConfig() {
       try {
            Logger.consoleDebug("loadFromDbConfig called");
            BufferedReader reader = null;
            reader = new BufferedReader(new FileReader(HIBERNATE_URI.substring("file:".length())));
            String line = null;
            int driverFound = 0;
            int urlFound = 0;
            int usernameFound = 0;
            int passwordFound = 0;
            // Only the four connection keys are recognised; the dialect key and any other
            // Hibernate settings are read past without effect.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;                // skip comments
                }
                String key = getPropertyKey(line).toLowerCase();
                String value = getPropertyValue(line);
                if (key.equals("hibernate.connection.driver_class")) {
                    driverFound = 1;
                    databaseDriverVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("hibernate.connection.url")) {
                    urlFound = 1;
                    databaseUrlVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("hibernate.connection.username")) {
                    usernameFound = 1;
                    databaseLoginVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("hibernate.connection.password")) {
                    passwordFound = 1;
                    databasePasswordVal = value;
                    // The database password is masked in the log; databasePasswordVal keeps the
                    // real text.
                    Logger.consoleDebug(key + "= *****");
                }

            }
            reader.close();
            // When all four keys are present the method returns early and leaves the file
            // untouched.
            if (driverFound != 0 && urlFound != 0 && usernameFound != 0 && passwordFound != 0) {
                return;
            }
            // Otherwise the file is reread unchanged and one empty-valued line is appended for
            // each missing key; no dialect line is added here.
            String s = readPropFile(this.HIBERNATE_URI.substring("file:".length()));
            if (driverFound == 0) {
                s = s + "hibernate.connection.driver_class" + " " + "\n";

            }
            if (urlFound == 0) {
                s = s + "hibernate.connection.url" + " " + "\n";

            }
            if (usernameFound == 0) {
                s = s + "hibernate.connection.username" + " " + "\n";

            }
            if (passwordFound == 0) {
                s = s + "hibernate.connection.password" + " " + "\n";

            }
            // Rewrites the Hibernate file with the original text plus the appended keys.
            savePropFile(HIBERNATE_URI.substring("file:".length()), s);
        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }
    /**
     * Copies parameters from the LDAP config file into the member
     * variables of the jetty Class. Missing keys are appended to the file.
     */
    public void loadFromLDAPConfig() {
       try {
            Logger.consoleDebug("loadFromLDAPConfig called");
            BufferedReader reader = null;
            reader = new BufferedReader(new FileReader(LDAP_URI.substring("file:".length())));
            String line = null;
            int hostFound = 0;
            int portFound = 0;
            int authByFound = 0;
            int useLdapFound = 0;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;                // skip comments
                }
                String key = getPropertyKey(line).toLowerCase();
                String value = getPropertyValue(line);
                if (key.toLowerCase().equals("trackstudio.useldap")) {
                    useLdapFound = 1;
                    // Exact "yes" enables LDAP; any other value, including an empty placeholder,
                    // disables it.
                    useLDAP = value.equals("yes");
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("ldap.host")) {
                    hostFound = 1;
                    ldapHostVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("ldap.port")) {
                    portFound = 1;
                    // The port stays a string; an empty placeholder gives an empty ldapPortVal.
                    ldapPortVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                if (key.equals("ldap.authby")) {
                    authByFound = 1;
                    ldapAuthByVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
                }
            reader.close();

            // Any of the four missing keys triggers one rewrite with every absent key appended.
            if (useLdapFound == 0 || hostFound == 0 || portFound == 0 || authByFound == 0 ) {
                String s = readPropFile(this.LDAP_URI.substring("file:".length()));
                if (useLdapFound == 0) {
                    // useLDAP is written from its current value, so after a fresh initFields the
                    // appended line reads "no".
                    s = s + "trackstudio.useLDAP" + " " + ((useLDAP) ? "yes" : "no") + "\n";
                }
                if (hostFound == 0) {
                    s = s + "ldap.host" + " " + "\n";
                }
                if (portFound == 0) {
                    s = s + "ldap.port" + " " + "\n";
                }
                if (authByFound == 0) {
                    s = s + "ldap.authby" + " " + "\n";
                }
                savePropFile(LDAP_URI.substring("file:".length()), s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }
    
    /**
      * Copies parameters from the REG config file into the member
      * variables of the jetty Class. Missing keys are appended to the file.
      */
    public void loadFromRegConfig() {
       try {
            Logger.consoleDebug("loadFromRegConfig called");
            BufferedReader reader = null;
            reader = new BufferedReader(new FileReader(REG_URI.substring("file:".length())));
            String line = null;
            int registrationFound = 0;
            int userStatusFound = 0;
            int parentUserFound = 0;
            int childrenFound = 0;
            int createTaskFound = 0;
            int parentTaskFound = 0;
            int taskCategoryFound = 0;
            int accessTaskFound = 0;
            int expireInDaysFound = 0;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;                // skip comments
                }
                String key = getPropertyKey(line).toLowerCase();
                String value = getPropertyValue(line);
               // Turns registration on only for the exact value "yes".
               if (key.toLowerCase().equals("trackstudio.registration")) {
                    registrationFound = 1;
                    useReg = value.equals("yes");
                    Logger.consoleDebug(key + "= " + value);
                }
               if (key.equals("registration.userstatus")) {
                    userStatusFound = 1;
                    regPrstatusVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
               if (key.equals("registration.parentuser")) {
                    parentUserFound = 1;
                    // The parentuser key fills regUserVal.
                    regUserVal = value;
                    Logger.consoleDebug(key + "= " + value);
               }
               if (key.equals("registration.children")) {
                    childrenFound = 1;
                    regChildsVal = value;
                    Logger.consoleDebug(key + "= " + value);
               }
               if (key.equals("registration.createtask")) {
                    createTaskFound = 1;
                    // createtask follows the same exact "yes" rule as the other flags.
                    regCreateTask = value.equals("yes");
                    Logger.consoleDebug(key + "= " + value);
               }               
               if (key.equals("registration.parenttask")) {
                    parentTaskFound = 1;
                    regParentTaskVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
               if (key.equals("registration.taskcategory")) {
                    taskCategoryFound = 1;
                    regCategoryVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
               if (key.equals("registration.accesstask")) {
                    accessTaskFound = 1;
                    regAclTaskVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
               if (key.equals("registration.expireindays")) {
                    expireInDaysFound = 1;
                    // Stored as text; no day count is parsed or validated here.
                    regDaysVal = value;
                    Logger.consoleDebug(key + "= " + value);
                }
            }   
            reader.close();
            // Nine registration keys are tracked; any absent one causes the file to be rewritten
            // with the missing keys appended.
            if (registrationFound == 0 || userStatusFound == 0 || parentUserFound == 0 || childrenFound == 0 || createTaskFound == 0 || parentTaskFound == 0 || taskCategoryFound == 0 || accessTaskFound == 0 || expireInDaysFound == 0) {
                String s = readPropFile(this.REG_URI.substring("file:".length()));
                if (registrationFound == 0) {
                    // Flags are appended with their current value, while the seven string keys get
                    // empty placeholders.
                    s = s + "trackstudio.registration" + " " + ((useReg) ? "yes" : "no") + "\n";
                }
               if (createTaskFound == 0) {
                    s = s + "registration.createtask" + " " + ((regCreateTask) ? "yes" : "no") + "\n";
               }
               if (parentUserFound == 0) {
                    s = s + "registration.parentuser" + " " + "\n";
                }
               if (userStatusFound == 0) {
                    s = s + "registration.userstatus" + " " + "\n";
                }
              if (childrenFound == 0) {
                    s = s + "registration.children" + " " + "\n";
                }
              if (parentTaskFound == 0) {
                    s = s + "registration.parenttask" + " " + "\n";
                }
              if (taskCategoryFound == 0) {
                    s = s + "registration.taskcategory" + " " + "\n";
                }
              if (accessTaskFound == 0) {
                    s = s + "registration.accesstask" + " " + "\n";
                }
              if (expireInDaysFound == 0) {
                    s = s + "registration.expireindays" + " " + "\n";
                }
             savePropFile(REG_URI.substring("file:".length()), s);
        }
        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }

    /**
     * Load all propertyes from Propery and other config files
     * into the member varibles of the Jetty class instnsce
     */
    public void loadParametersFromConfig() {
        Logger.consoleDebug("loadParametersFromConfig called");
        // Each loader catches its own exceptions, so a missing or unreadable file leaves only its
        // own fields at their defaults and the later loaders still run.
        this.loadFromProp();
        this.loadFromMailConfig();
        this.loadFromDbConfig();
        this.loadFromLDAPConfig();
        this.loadFromRegConfig();
    }

    /**
     * Compare all fields in the appropriated config files with the
     * corresponding in the Jetty server class instance. If there are
     * any inconsistency force update the config file with current value.
     */
    private final void updatePropConfig (){
        try {
            Logger.consoleDebug("updatePropConfig called");
            // Set by the first key whose file value differs from its field; the loop stops there.
            boolean forceUpdate = false;
            BufferedReader reader = null;
            reader = new BufferedReader(new FileReader(this.PROPERTY_URI.substring("file:".length())));
            String line = null;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;                // skip comments
                }
                String key = getPropertyKey(line).toLowerCase();
                String value = getPropertyValue(line);

                // A key absent from the file never sets forceUpdate. Only keys that are present
                // and differ trigger a rewrite, so appended placeholders that still match the
                // fields cause none.
                if (key.equals("trackstudio.encoding")&& !this.encodingVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("trackstudio.uploaddir")&& !this.uploadDirectoryVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("trackstudio.siteurl")) {
                    // If the file holds a URL without the label, load keeps it as is, but this
                    // comparison adds the label and so finds a difference. The rewrite then stores
                    // the URL with the label.
                    if (!(this.siteUrlVal + SMNaming.applicationLabel).equals(value)) {
                        forceUpdate = true;
                        break;
                    }
                }
                if (key.equals("trackstudio.debug")) {
                    // The file value counts as true only when it is exactly "yes", matching how
                    // loadFromProp parsed it.
                    if (value.equals("yes") != this.useDebug) {
                        forceUpdate = true;
                        break;
                    }
                }
            }
            reader.close();
            if (forceUpdate) {
                // getPropFileContent comments out every line with a known key, and the block below
                // adds fresh ones. The result has one active line per key, with older values kept
                // as comments above.
                String s = getPropFileContent(PROPERTY_URI.substring("file:".length()));
                Timestamp t = new Timestamp(System.currentTimeMillis());
                String savedAt = t.toString();
                // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f", the fraction without its
                // trailing zeros; the first 19 characters keep the time to the second.
                savedAt = savedAt.substring(0, 19);
                s = s + "\n" + "# Saved " + savedAt + "\n";
                // Written with the label appended, so the next loadFromProp strips it and
                // siteUrlVal comes back unchanged.
                s = s + "trackstudio.siteURL" + " " + this.siteUrlVal + SMNaming.applicationLabel + "\n";
                s = s + "trackstudio.uploadDir" + " " + this.uploadDirectoryVal + "\n";
                s = s + "trackstudio.debug" + " " + ((useDebug) ? "yes" : "no") + "\n";
                s = s + "trackstudio.encoding" + " " + this.encodingVal + "\n";
                savePropFile(PROPERTY_URI.substring("file:".length()), s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }

    /**
     * Compare all fields in the appropriated mail service config file
     * with the corresponding in the Jetty server class instance. If there
     * are any inconsistancy force update the config file with the current value.
     */
  private final void updateMailConfig (){
        try {
            // Same scheme as updatePropConfig: scan until the first differing key, then rewrite
            // only if one was found.
            boolean forceUpdate = false;
            BufferedReader reader = null;

            reader = new BufferedReader(new FileReader(this.MAIL_SERVICE_URI.substring("file:".length())));
            String line = null;


            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;                // skip comments
                }
                String key = getPropertyKey(line).toLowerCase();
                String value = getPropertyValue(line);

                // Boolean keys are compared by parsing the file value with the same exact "yes"
                // rule used when loading.
                if (key.equals("trackstudio.formmailnotification")) {
                    if (value.equals("yes") != this.useSubmitByEmail) {
                        forceUpdate = true;
                        break;
                    }
                }
                if (key.equals("trackstudio.sendmail")) {
                    if (value.equals("yes") != this.useMailNotification) {
                        forceUpdate = true;
                        break;
                    }
                }
                // String keys must match exactly; a file value that differs only in case or inner
                // spacing still triggers a rewrite.
                if (key.equals("mail.transport.protocol") && !this.transportProtocolVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("mail.store.protocol") && !this.storeProtocolVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("mail.smtp.host") && !this.smtpHostVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("mail.smtp.user") && !this.smtpLoginVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("mail.smtp.password") && !this.smtpPasswordVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("mail.from") && !this.mailFromVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("mail.pop3.host") && !this.storeHostVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("mail.pop3.user") && !this.storeLoginVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("mail.pop3.password") && !this.storePasswordVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("mail.pop3.forward")) {
                    if (value.equals("yes") != this.mailForward) {
                        forceUpdate = true;
                        break;
                    }
                }
                if (key.equals("mail.pop3.fwdaddress") && !this.fwdAddressVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }

            }
            reader.close();
            if (forceUpdate) {
                // Reads the mail file with every known key line commented out, so the values
                // appended below become the only active ones.
                String s = getPropFileContent(this.MAIL_SERVICE_URI.substring("file:".length()));
                Timestamp t = new Timestamp(System.currentTimeMillis());
                String savedAt = t.toString();
                savedAt = savedAt.substring(0, 19);
                s = s + "\n" + "# Saved " + savedAt + "\n";
                s = s + "trackstudio.sendMail" + " " + ((useMailNotification) ? "yes" : "no") + "\n";
                s = s + "mail.transport.protocol" + " " + this.transportProtocolVal + "\n";
                s = s + "mail.smtp.host" + " " + this.smtpHostVal + "\n";
                s = s + "mail.from" + " " + this.mailFromVal + "\n";
                s = s + "mail.smtp.user" + " " + smtpLoginVal + "\n";
                // The extra newline leaves a blank line between the SMTP group and the form-mail
                // and POP3 group.
                s = s + "mail.smtp.password" + " " + this.smtpPasswordVal + "\n\n";
                s = s + "trackstudio.FormMailNotification" + " " + ((useSubmitByEmail) ? "yes" : "no") + "\n";
                s = s + "mail.store.protocol" + " " + this.storeProtocolVal + "\n";
                s = s + "mail.pop3.host" + " " + this.storeHostVal + "\n";
                s = s + "mail.pop3.user" + " " + this.storeLoginVal + "\n";
                s = s + "mail.pop3.password" + " " + this.storePasswordVal + "\n";
                s = s + "mail.pop3.forward" + " " + ((mailForward) ? "yes" : "no") + "\n";
                s = s + "mail.pop3.fwdaddress" + " " + this.fwdAddressVal + "\n";
                savePropFile(this.MAIL_SERVICE_URI.substring("file:".length()), s);



            }
        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }
  /**
     * Compare all fields in the appropriated ldap config file
     * with the corresponding in the Jetty server class instance. If there
     * are any inconsistancy force update the config file with the current value.
     */
  private final void updateLDAPConfig (){
        try {
            boolean forceUpdate = false;
            BufferedReader reader = null;

            reader = new BufferedReader(new FileReader(LDAP_URI.substring("file:".length())));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;                // skip comments
                }
                String key = getPropertyKey(line).toLowerCase();
                String value = getPropertyValue(line);

                // Matches the useLDAP key whatever its case, and compares the parsed flag with the
                // field.
                if (key.toLowerCase().equals("trackstudio.useldap")) {
                    if (value.equals("yes") != this.useLDAP) {
                        forceUpdate = true;
                        break;
                    }
                }
                if (key.equals("ldap.host") && !this.ldapHostVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("ldap.port") && !this.ldapPortVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("ldap.authby") && !this.ldapAuthByVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }

            }
            reader.close();
            if (forceUpdate) {
                // Known key lines in the LDAP file are commented out before the current four
                // values and a "# Saved" line are appended.
                String s = getPropFileContent(this.LDAP_URI.substring("file:".length()));
                Timestamp t = new Timestamp(System.currentTimeMillis());
                String savedAt = t.toString();
                savedAt = savedAt.substring(0, 19);
                s = s + "\n" + "# Saved " + savedAt + "\n";
                s = s + "trackstudio.useLDAP" + " " + ((useLDAP) ? "yes" : "no") + "\n";
                s = s + "ldap.host" + " " + this.ldapHostVal + "\n";
                s = s + "ldap.port" + " " + this.ldapPortVal + "\n";
                s = s + "ldap.authby" + " " + this.ldapAuthByVal + "\n";
                savePropFile(this.LDAP_URI.substring("file:".length()), s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }
   

  /**
     * Compare all fields in the database config file with the
     * corresponding in the Jetty server class instance. If there
     * are any inconsistancy force update the config file with the current value.
     */
private final void updateDbConfig (){
        try {
            boolean forceUpdate = false;
            BufferedReader reader = null;
            reader = new BufferedReader(new FileReader(this.HIBERNATE_URI.substring("file:".length())));
            String line = null;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;                // skip comments
                }
                String key = getPropertyKey(line).toLowerCase();
                String value = getPropertyValue(line);
                // Only the four connection keys are compared; a changed dialect line in the file
                // does not trigger a rewrite.
                if (key.equals("hibernate.connection.driver_class") && !this.databaseDriverVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("hibernate.connection.url") && !this.databaseUrlVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("hibernate.connection.username") && !this.databaseLoginVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
                if (key.equals("hibernate.connection.password") && !this.databasePasswordVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }


            }
            reader.close();
            if (forceUpdate) {
                // Once rewritten, any existing dialect line is commented out, because the dialect
                // prefix is on getPropFileContent's list.
                String s = getPropFileContent(this.HIBERNATE_URI.substring("file:".length()));
                Timestamp t = new Timestamp(System.currentTimeMillis());
                String savedAt = t.toString();
                savedAt = savedAt.substring(0, 19);
                s = s + "\n" + "# Saved " + savedAt + "\n";
                // The dialect written is dialectVal, or the generic Hibernate dialect class when
                // dialectVal is empty, so after a plain load the file's earlier dialect line is
                // replaced by the generic one.
                s = s + "hibernate.dialect" + " " + ((dialectVal.equals(""))?"net.sf.hibernate.dialect.GenericDialect":dialectVal) + "\n";
                s = s + "hibernate.connection.url" + " " + this.databaseUrlVal + "\n";
                s = s + "hibernate.connection.driver_class" + " " + this.databaseDriverVal + "\n";
                s = s + "hibernate.connection.username" + " " + this.databaseLoginVal + "\n";
                s = s + "hibernate.connection.password" + " " + this.databasePasswordVal + "\n";
                savePropFile(this.HIBERNATE_URI.substring("file:".length()), s);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }
 
  /**
       * Compare all fields in the appropriated reg config file
       * with the corresponding in the Jetty server class instance. If there
       * are any inconsistancy force update the config file with the current value.
       */
  private final void updateRegConfig (){
        try {
            boolean forceUpdate = false;
            BufferedReader reader = null;

            reader = new BufferedReader(new FileReader(REG_URI.substring("file:".length())));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;                // skip comments
                }
                String key = getPropertyKey(line).toLowerCase();
                String value = getPropertyValue(line);

                // Both registration flags are compared with the exact "yes" parse used by
                // loadFromRegConfig.
                if (key.toLowerCase().equals("trackstudio.registration")) {
                    if (value.equals("yes") != this.useReg) {
                        forceUpdate = true;
                        break;
                    }
                }
                if (key.toLowerCase().equals("registration.createtask")) {
                    if (value.equals("yes") != this.regCreateTask) {
                        forceUpdate = true;
                        break;
                    }
                }
                // The seven string keys are compared exactly with their fields; the first mismatch
                // ends the scan.
                if (key.equals("registration.userstatus") && !this.regPrstatusVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
               if (key.equals("registration.parentuser") && !this.regUserVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
               if (key.equals("registration.children") && !this.regChildsVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
               if (key.equals("registration.parenttask") && !this.regParentTaskVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
               if (key.equals("registration.taskcategory") && !this.regCategoryVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
               if (key.equals("registration.accesstask") && !this.regAclTaskVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }
               if (key.equals("registration.expireindays") && !this.regDaysVal.equals(value)) {
                    forceUpdate = true;
                    break;
                }

            }
            reader.close();
            if (forceUpdate) {
                // Known key lines are commented out, then all nine registration values are
                // appended under a "# Saved" line.
                String s = getPropFileContent(this.REG_URI.substring("file:".length()));
                Timestamp t = new Timestamp(System.currentTimeMillis());
                String savedAt = t.toString();
                savedAt = savedAt.substring(0, 19);
                s = s + "\n" + "# Saved " + savedAt + "\n";
                // Flags are written as "yes" or "no" so loadFromRegConfig reads them back to the
                // same boolean.
                s = s + "trackstudio.registration" + " " + ((useReg) ? "yes" : "no") + "\n";
               s = s + "registration.userstatus" + " " + this.regPrstatusVal+ "\n";
               s = s + "registration.parentuser" + " " + this.regUserVal + "\n";
               s = s + "registration.children" + " " + this.regChildsVal + "\n";
               s = s + "registration.createtask" + " " + ((regCreateTask) ? "yes" : "no") + "\n";
               s = s + "registration.parenttask" + " " + this.regParentTaskVal + "\n";
               s = s + "registration.taskcategory" + " " + this.regCategoryVal + "\n";
               s = s + "registration.accesstask" + " " + this.regAclTaskVal+ "\n";
               s = s + "registration.expireindays" + " " + this.regDaysVal+ "\n";
                savePropFile(this.REG_URI.substring("file:".length()), s);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }
   
  /**
   * Calls the config file update methods. Writes the member variables
   * of the jetty server class instance into the config files where
   * they differ.
   */
  public void updateConfig(){
      // Each method reads and writes only its own file, so the call order does not matter, and an
      // exception in one is caught without stopping the others.
      this.updatePropConfig();
      this.updateMailConfig();
      this.updateDbConfig();
      this.updateLDAPConfig();
      this.updateRegConfig();
  }

  /**
   * Create the Process instance which represent system process of the
   * running server.
   * 
   * @return the Process instance, or null if the start failed
   */
  public Process startServer(){
      Process srvProcess = null;
      try {
          String javaPath;
          boolean windows = false;
          // Any os.name containing "win", in any case, selects the javaw launcher and ";" as the
          // classpath separator.
          if ((System.getProperty("os.name").toLowerCase()).indexOf("win") != -1) {
              windows = true;
          }
          // reading java home directory from system properties
          if (windows) {
              // On Windows, javaw starts the server JVM without opening a console window.
              javaPath = System.getProperty("java.home") + "\\bin\\javaw"; // windows
          } else {
              javaPath = System.getProperty("java.home") + "/bin/java"; // unix
          }
          if (ServerManager.log != null) {
              ServerManager.log.debug(javaPath);
          }
          String c = windows ? ";" : ":";
          // All jar paths are relative. The child gets no working directory from exec, so it
          // inherits this process's, which must contain lib and webapps.
          String classpath = "lib/jsse.jar" + c +
              "lib/jnet.jar" + c +
              "lib/jcert.jar" + c +
              "lib/javax.servlet.jar" + c +
              "lib/org.mortbay.jetty.jar" + c +
              "lib/jasper-compiler.jar" + c +
              "lib/jasper-runtime.jar" + c +
              "webapps/TrackStudio/WEB-INF/lib/xerces.jar" + c +
              "webapps/TrackStudio/WEB-INF/lib/jaxp.jar"
              ;

          if (ServerManager.log != null) {
              ServerManager.log.debug(classpath);
          }
          if (ServerManager.log != null) {
              ServerManager.log.debug(System.getProperty("os.name").toLowerCase());
          }
          String httpPort = this.getHTTPPort();
          String httpsPort = this.getHTTPSPort();
          if (ServerManager.log != null) {
              ServerManager.log.setPrefix("");
              // The log line and the real arguments below are built separately and must be edited together.
              ServerManager.log.println("Start server: " + javaPath +
                  " --add-opens java.base/java.lang=ALL-UNNAMED -Xmx384m" +
                  " -classpath " + classpath +
                  " -Djetty.port=" + httpPort +
                  " -Djetty.ssl.port=" + httpsPort +
                  " -Dtrackstudio.Home=" + (((windows) ? "." + "\\" + "etc" : "." + "/" + "etc")) +
                  " -Djetty.home=. org.mortbay.jetty.Server");
          }
          // execute java command from current directory
          srvProcess = Runtime.getRuntime().exec(new String[]{javaPath,
                                                 "--add-opens",
                                                 "java.base/java.lang=ALL-UNNAMED",
                                                 "-Xmx384m",
                                                 "-classpath",
                                                 classpath,
                                                 "-Djetty.home=." ,
                                                 "-Djetty.port=" + httpPort,
                                                 "-Djetty.ssl.port=" + httpsPort,
                                                 "-Dtrackstudio.Home=" + (((windows) ? "." + "\\" + "etc" : "." + "/" + "etc")),
                                                 "org.mortbay.jetty.Server"
          });
      } catch (Exception ex) {
          // If launching fails, for example because the java binary is missing, the exception is
          // logged and null is returned.
          ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
      }
      // The method does not wait on the child, so a non-null Process only means the JVM was
      // launched, not that Jetty started.
      return srvProcess;
  }

  /**
   * Does not stop anything.
   *
   * @return null
   */
  public Process stopServer(){
      return null;
  }

  /**
   * Utility method which help get config parameter.
   *
   * @param key the key in the form of key=value
   * @param value the text in which we search the key
   *
   * @return corresponding value from spcified key
   */
    private final String getValue (String key, String value) {
      // Searches for key plus "=" anywhere in the text, so the first occurrence wins, even inside
      // a longer word: key "port" also matches "xport=1".
      int k = value.indexOf(key + "=");
      if (k == -1) {
          return "";
      } else {
          // The text after "=" is cut at the first newline. A tab or space ends the value earlier
          // only when it comes before that newline: for "a=1 b\n" and key "a" the result is "1".
          value = value.substring(k + (key + "=").length());
          k = value.indexOf('\n');
          int i = value.indexOf('\t');
          if (i != -1 && k > i) {
              k = i;
          }
          int j = value.indexOf(' ');
          if (j != -1 && k > j) {
              k = j;
          }
          if (k != -1) {
              value = value.substring(0, k);
          }
          // Trimming drops surrounding whitespace, so a cut at a newline preceded by a carriage
          // return still yields a clean value.
          return value.trim();
      }
  }
  
  /**
   * Gets the directory of the sql files for the initial DB structure.
   *
   * @return the directory of sql files
   */
  public String getSqlFilesDirectory() {
      // Returns the literal path without reading SQL_FILES_DIR, and setSqlFilesDirectory does not
      // change the result.
      return "./etc/sql";
  }

  /**
   * Does nothing.
   */
  public void setSqlFilesDirectory( String dir) {
  }

  /**
   * @return always an empty string
   */
  public String getInitalSqlFile() {
      return "";
  }

  /**
   * Does nothing.
   */
  public void setInitalSqlFile(String file) {

  }

  /**
   * @return the message shown when the server can not be started
   */
  public String getCanNotStartMess() {
      return SMNaming.serverStartupFailed;
  }

  /**
   * Does nothing.
   */
  public void changeDSMapping(String ds) {
  }
  
  /**
   * Extracts key from the line of the config file.
   *
   * @return key presented as String object
   */
  private final String getPropertyKey(String proper) {
          // Only a single space separates key from value. A line like "ldap.port 389" gives
          // "ldap.port", while a tab-separated or "key=value" line is returned whole and matches
          // no known key.
          int i = proper.indexOf(" ");
          if (i == -1) return proper;
          return proper.substring(0, i);
  }

   /**
    * Extracts value from the line of the config file.
    *
    * @return value presented as String object
    */ 
private final String getPropertyValue(String proper) {
          int i = proper.indexOf(" ");
          // Everything after the first space is returned without trimming: "ldap.port  389" gives
          // " 389". A key-only line, or one ending right after the space, gives "".
          if (i != -1 && proper.length()!=(i+1)) return proper.substring(i + 1);
          return "";
  }

/**
 * Reads the config file, commenting out the lines with known keys
 * 
 * @param fileURI property file path
 * @return content of property file
 */
  private final String getPropFileContent (String fileURI){
  // On a read failure the text collected so far is returned, possibly empty, after the exception
  // is logged.
  String s = "";
  try {
            BufferedReader b = new BufferedReader(new FileReader(fileURI));
            String s1;
            while ((s1 = b.readLine()) != null) {
                String s2 = s1.trim();
                // s1 is lowercased only for matching; s2 keeps the original case, so unmatched
                // lines are copied back trimmed but otherwise unchanged.
                s1 = s1.trim().toLowerCase();
                if (!s1.startsWith("#")) {
                    // The list covers keys of all five files whichever file is read, and it also
                    // covers the license key, which no update method appends again. Matching is by
                    // prefix, so any key that begins with a listed name is commented out too.
                    if (s1.startsWith("trackstudio.FormMailNotification".toLowerCase()) || s1.startsWith("trackstudio.debug".toLowerCase()) ||
                            s1.startsWith("trackstudio.License".toLowerCase()) ||
                            s1.startsWith("trackstudio.uploadDir".toLowerCase()) ||
                            s1.startsWith("trackstudio.siteURL".toLowerCase()) ||
                            s1.startsWith("trackstudio.encoding".toLowerCase()) ||
                            s1.startsWith("trackstudio.sendMail".toLowerCase()) ||
                            s1.startsWith("trackstudio.useLDAP".toLowerCase()) ||
                            s1.startsWith("trackstudio.debug".toLowerCase()) ||
                            s1.startsWith("mail.transport.protocol".toLowerCase()) ||
                            s1.startsWith("mail.store.protocol".toLowerCase()) ||
                            s1.startsWith("mail.pop3.host".toLowerCase()) || s1.startsWith("mail.from".toLowerCase()) || s1.startsWith("mail.pop3.user".toLowerCase()) || s1.startsWith("mail.smtp.host".toLowerCase()) || s1.startsWith("mail.smtp.user".toLowerCase()) || s1.startsWith("mail.smtp.password".toLowerCase()) || s1.startsWith("mail.pop3.password".toLowerCase()) || s1.startsWith("mail.pop3.fwdaddress".toLowerCase()) || s1.startsWith("mail.pop3.forward".toLowerCase())
                            ||s1.startsWith("hibernate.dialect".toLowerCase())
                            || s1.startsWith("hibernate.connection.url".toLowerCase()) || s1.startsWith("hibernate.connection.driver_class".toLowerCase()) || s1.startsWith("hibernate.connection.username".toLowerCase()) || s1.startsWith("hibernate.connection.password".toLowerCase())
                            || s1.startsWith("ldap.host".toLowerCase()) || s1.startsWith("ldap.authby".toLowerCase()) || s1.startsWith("ldap.port".toLowerCase())
                            || s1.startsWith("trackstudio.registration".toLowerCase())|| s1.startsWith("registration.userstatus".toLowerCase())
                            || s1.startsWith("registration.parentuser".toLowerCase())|| s1.startsWith("registration.children".toLowerCase())
                            || s1.startsWith("registration.createtask".toLowerCase())|| s1.startsWith("registration.parenttask".toLowerCase())
                            || s1.startsWith("registration.taskcategory".toLowerCase())|| s1.startsWith("registration.accesstask".toLowerCase())
                            || s1.startsWith("registration.expireindays".toLowerCase())
                         ) {
                        // Marked lines stay in the file as comments, so earlier values remain
                        // visible above each new "# Saved" block.
                        s2 = "#" + s2;
                    }
                }
                // Every line, including the last, is followed by '\n', so the block appended by
                // the caller starts on its own line.
                s = s + s2 + '\n';
            }
            b.close();
        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
       return s;
  }

/**
 * Reads the property file content unchanged
 * 
 * @param fileURI property file path
 * @return content of property file
 */
  private final String readPropFile (String fileURI){
  String s = "";
  try {
            BufferedReader b = new BufferedReader(new FileReader(fileURI));
            String line;
            while ((line = b.readLine()) != null) {
                    // Lines are copied untrimmed and joined with '\n', so original line endings
                    // are normalised but content is kept, including comments.
                    s = s + line + '\n';
                }
            b.close();

        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
       return s;
  }
   /**
    * Saves property file with specifid path whith specified
    * String content.
    * 
    * @param fileURI property file path
    * @param content String representation of  config property file
    */
    private final void savePropFile (String fileURI, String content) {
      try {
            // FileWriter opens the file without append, truncating it before content is written.
            // PrintWriter does not throw on write errors, so the catch mostly sees failures to
            // open the file.
            PrintWriter out = new PrintWriter(new BufferedWriter(new
                    FileWriter(fileURI)));
            out.print(content);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
                 if (ServerManager.log != null) {
                ServerManager.log.debug("" + ex);
            }
        }
    }

    /**
     * Initializes the memeber viariable od server class
     * with empty strings and bollean flags with false values.
     */
private final void initFields() {
   // Every string field starts as "" rather than null, so the equals and toLowerCase calls in the
   // load and update methods always have an object to work on.
   SQL_FILES_DIR = "./etc/sql"; // script dir to create DB structure and insert data
   siteUrlVal = "";
   siteHTTPUrlVal = "";
   siteHTTPSUrlVal = "";
   uploadDirectoryVal = "";
   serverPortVal = "";
   databaseUrlVal = "";
   databaseDriverVal = "";
   databaseLoginVal = "";
   databasePasswordVal = "";
   smtpHostVal = "";
   mailFromVal = "";
   transportProtocolVal = "";
   smtpLoginVal = "";
   smtpPasswordVal = "";
   storeHostVal = "";
   storeProtocolVal = "";
   storeLoginVal = "";
   storePasswordVal = "";
   fwdAddressVal = "";
   encodingVal = "";
   dialectVal = "";
   ldapHostVal = "";
   ldapPortVal = "";
   ldapAuthByVal = "";
    //config reg fields
   regUserVal = "";
   regPrstatusVal = "";
   regChildsVal = "";
   regParentTaskVal = "";
   regCategoryVal = "";
   regAclTaskVal = "";
   regDaysVal = "";
    //config resources uri's
   PROPERTY_URI = "file:./etc/trackstudio.properties";
   // These URI strings must keep the "file:" prefix, because each reader and writer removes
   // exactly that many leading characters.
   MAIL_SERVICE_URI = "file:./etc/trackstudio.mail.properties";
   HIBERNATE_URI = "file:./etc/trackstudio.hibernate.properties";
   LDAP_URI = "file:./etc/trackstudio.ldap.properties";
   REG_URI = "file:./etc/trackstudio.register.properties";
   //config flags
   useMailNotification = false;
   useSubmitByEmail = false;
   mailForward = false;
   useDebug = false;
   useLDAP = false;
   //registration boolean flags
   useReg = false;
   regCreateTask = false;
}

  /**
   * Default constructor of the JettyServer class.
   * Creates the instance of the class and load
   * all parameters from config files into this class
   * member variables.
   */
  public JettyServer() {
   // initFields must run before loading: loadFromProp calls siteUrlVal.toLowerCase() after every
   // line it reads, which would throw on a null field, and keys absent from the files rely on
   // these defaults.
   this.initFields();
   Logger.consoleDebug("jetty server constructor");
   this.loadParametersFromConfig();
  }
}
