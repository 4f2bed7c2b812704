package gran.sman;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
* Base class for the database services.  
* Specifies database handling functionality that 
* is used to implement query operations
* with data in database via JDBC API.
*/

public abstract class Database {

	public static String OK_RESULT=SMNaming.dbConnOkResult;

/**
* Main method for database services performing.
* 
* @param queries all queries
* @param progressBar queries execution progress bar in use
* @param encoding character encoding
* @param url connection string
* @param driver DBMS driver for use with JDBC API
* @param login user login
* @param password user password
*/

	public abstract Collection executeQueryCollection(Collection queries, 
	JProgressBar progressBar, String encoding, String url, String driver, String login, String password);	

	public abstract void exportData(JLabel phaseText, String path, String url, String driver, String login, String password, String encoding) ;
	public abstract boolean isStopQueriesExecuting();
	public abstract void setStopQueriesExecuting(boolean value);
	public abstract void setStopExportExecuting(boolean value);
	public abstract boolean isDbInitialized();
	public abstract Connection getConnection(String url, String driver, String login, String password);
    public abstract Collection getDBMSCollection();
    public abstract Collection createDatabase(String sgenName, String dataFile);
    public abstract Collection upgradeDatabase(String sgenName);
    
	public abstract boolean isDbInitialized(String url, String driver, String login, String password);

	/**
	 * Returns OK_RESULT on success or the failure message; callers compare the result with
	 * OK_RESULT.
	 */
	public static String testConnection (String url, String driver, String login, String password) 
	{
	    ServerManager.log.setPrefix(SMNaming.dbConnLogPrefix);
   	    ServerManager.log.println(SMNaming.dbConnPropentiesTitle);
		ServerManager.log.println(SMNaming.dbUrlProp+url);
		ServerManager.log.println(SMNaming.dbDriverProp+driver);
		ServerManager.log.println(SMNaming.dbLoginProp+login);
		// The password is logged only through Logger.toPasswd.
		ServerManager.log.println(SMNaming.dbPasswdProp+Logger.toPasswd(password));
		
		try{
			// Loads the driver class so DriverManager can find it for this url.
			Class.forName(driver);
		} catch(ClassNotFoundException ex) {
			ServerManager.log.println(SMNaming.driverClassNotFoundMess);
			ServerManager.log.println(SMNaming.details);
			ServerManager.log.println(ex+"");
			return SMNaming.driverClassNotFoundMess;
		}
		
		try {
			// Success means a connection and statement were created; both are closed again.
			Connection conn = DriverManager.getConnection(url, login, password);
			try {
				conn.createStatement().close();
			} finally {
				conn.close();
			}
		} catch(SQLException e) {
			ServerManager.log.println(SMNaming.dbConnFailedMess);
			ServerManager.log.println(SMNaming.details);
			ServerManager.log.println(e+"");
			return SMNaming.dbConnFailedMess;
		}

		ServerManager.log.println(OK_RESULT);
		return OK_RESULT;
		
	}
	
	
}
