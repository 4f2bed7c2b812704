/*
 * Declares the settings and control operations of the application server. It has paired getters
 * and setters for site URLs, ports, debug mode, database connection, outgoing mail notification,
 * incoming mail store, forwarding, SQL script location, encoding, LDAP authentication and
 * self-registration defaults. It also declares calls that load and save the configuration and
 * start and stop the server. The interface fixes no storage or default values.
 */
package gran.sman;

/**
* Configuration and control of the application server.
*/
public interface Server  {

    public String getSiteUrl();

    public void setSiteUrl(String encoding);

    public String getHTTPSiteUrl();

    public void setHTTPSiteUrl(String encoding);

    public String getHTTPSSiteUrl();

    public void setHTTPSSiteUrl(String encoding);

    public String getUploadDirectory();
    
    public void setUploadDirectory(String dir);

    public String getServerPort();

    public void setServerPort(String port);

    /**
     * The HTTP and HTTPS ports are read-only here, while the general server port also has a
     * setter.
     */
    public String getHTTPPort();
    
    public String getHTTPSPort();

    public boolean isUseDebug();

    public void setUseDebug(boolean state);

    public String getDatabaseUrl();

    public void setDatabaseUrl(String url);

    public String getDatabaseDriver();

    public void setDatabaseDriver(String driver);

    public String getDatabaseLogin();

    public void setDatabaseLogin(String lgin);

    public String getDatabasePassword();

    public void setDatabasePassword(String password);

    public boolean isUseNotification();

    public void setUseNotification(boolean state);

    public String getSmtpHost();

    public void setSmtpHost(String host);
    
    public String getMailFrom();

    public void setMailFrom(String email);
    
    public String getTransportProtocol();

    public void setTransportProtocol(String proto);
    
    public String getSmtpLogin();

    public void setSmtpLogin(String lgin);
    
    public String getSmtpPassword();

    public void setSmtpPassword(String password);

    public boolean isUseSubmitByEmail();

    public void setUseSubmitByEmail(boolean state);

    public String getStoreHost();
    
    public void setStoreHost(String host);
    
    public String getStoreProtocol();
    
    public void setStoreProtocol(String protocol);
    
    public String getStoreLogin();
    
    public void setStoreLogin(String login);
    
    public String getStorePassword();
    
    public void setStorePassword(String password);
    
    public String getFwdAddress();

    public void setFwdAddress(String address);
    
    public boolean isMailForward();
    
    public void setMailForward(boolean forward);
    
    public String getSqlFilesDirectory();
    
    public void setSqlFilesDirectory(String sqlDir);
    
    public String getInitalSqlFile();
    
    public void setInitalSqlFile(String sqlInitialFile);
    
    public String getEncoding();
    
    public void setEncoding(String enc);
    
    /**
     * The dialect can be set, but this interface declares no getter for it.
     */
    public void setDialect(String dl);
  
    public String getLDAPHost();
    
    public void setLDAPHost(String host);
    
    public String getLDAPPort();
    
    public void setLDAPPort(String port);
    
    public String getLDAPAuthBy();
    
    public void setLDAPAuthBy(String by);
    
    public boolean isUseLDAP();
    
    public void setUseLDAP(boolean state);
  
    /**
     * Registration settings other than the two boolean switches are all passed as strings,
     * whatever they hold.
     */
    public String getRegUser();
    
    public void setRegUser(String regUser);
    
    public String getRegPrstatus();
    
    public void setRegPrstatus(String regPrstatus);
    
    public String getRegChilds();
    
    public void setRegChilds(String regChilds);
    
    public String getRegParentTask();
    
    public void setRegParentTask(String regParentTask);
    
    public String getRegCategory();
    
    public void setRegCategory(String regCategory);
    
    public String getRegAclTask();
    
    public void setRegAclTask(String regAclTask);
    
    public String getRegDays();
    
    public void setRegDays(String regDays);
    
    public boolean isUseReg();
    
    public void setUseReg(boolean state);
    
    public boolean isRegCreateTask();
    
    public void setRegCreateTask(boolean createTask);
        
    /**
     * loadParametersFromConfig and updateConfig are the only declared operations that move values
     * between an implementation and its configuration.
     */
    public void loadParametersFromConfig();
    
    public void updateConfig() ;
    
    /**
     * Receives the new mapping as one string argument.
     */
    public void changeDSMapping(String conf);
        
    public String getCanNotStartMess();
    
    /**
     * Both methods return a java.lang.Process, a handle through which callers can wait for, read
     * output from or destroy the launched operating-system process.
     */
    public Process startServer();
    
    public Process stopServer();
}
