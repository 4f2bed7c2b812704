/*
 * Serves the Server Manager's database tasks over JDBC. It lists the supported DBMS presets, opens
 * connections through DriverManager, and probes whether the schema exists. It also turns SQL
 * templates into query lists through SchemaGenerator, runs those queries, and dumps every table to
 * XML. Every method that opens a connection closes it before returning, except getConnection,
 * which hands it to the caller. Failures go to the static log that ServerManager's constructor
 * assigns, so a ServerManager must be built first, and two volatile flags let another thread stop
 * a query run or an export between steps.
 */
package gran.sman;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Database services over JDBC: builds the create and upgrade queries from the templates in the
 * SQL directory, runs them, and exports every table into the XML data format that #parsexml reads.
 */
public class JdbcDatabase extends Database {

	/**
	 * Template of the new database; #parsexml %DATA% in it loads the chosen XML data file.
	 */
	public static final String CREATE_TEMPLATE = "create.sql";
	/**
	 * upgradeDatabase passes this template with an empty data file name.
	 */
	public static final String UPGRADE_TEMPLATE = "upgrade.sql";
	/**
	 * Table whose presence means that the database is initialized.
	 */
	public static final String PROBE_TABLE = "gr_task";

	/**
	 * Joined to a template name with "/" in queries, so "etc/sql" gives "etc/sql/create.sql".
	 */
	private String sqlDir;
	/**
	 * Read before each query, but executeQueryCollection never clears it, so once set, later runs
	 * stop at once until it is set back to false.
	 */
	private volatile boolean stopQueriesExecuting;
	private volatile boolean stopExportExecuting;
	/**
	 * Result of the last probe by the four-argument isDbInitialized; false until a probe succeeds.
	 */
	private boolean initialized;

	public JdbcDatabase(String sqlDir) {
		this.sqlDir = sqlDir;
	}

	/**
	 * A TreeSet orders the presets by DBMSItem's own ordering, so DBMSItem must be comparable, and
	 * of two items that compare equal only the first is kept.
	 */
	public Collection getDBMSCollection() {
		TreeSet list = new TreeSet();
		list.add(item("MS SQL Server", "sa", "", "MSSQL", "net.sf.hibernate.dialect.SQLServerDialect", new String[] {
			"net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://localhost:1433/trackstudio",
			"com.microsoft.jdbc.sqlserver.SQLServerDriver", "jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=trackstudio"}));
		list.add(item("Oracle", "trackstudio", "", "ORACLE", "net.sf.hibernate.dialect.OracleDialect", new String[] {
			"oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@localhost:1521:ORCL"}));
		list.add(item("IBM DB2", "db2admin", "", "DB2", "net.sf.hibernate.dialect.DB2Dialect", new String[] {
			"com.ibm.db2.jcc.DB2Driver", "jdbc:db2://localhost:50000/trackstudio",
			"COM.ibm.db2.jdbc.app.DB2Driver", "jdbc:db2:trackstudio"}));
		list.add(item("PostgreSQL", "postgres", "", "PGSQL", "net.sf.hibernate.dialect.PostgreSQLDialect", new String[] {
			"org.postgresql.Driver", "jdbc:postgresql://localhost:5432/trackstudio"}));
		list.add(item("HSQLDB", "sa", "", "HSQL", "net.sf.hibernate.dialect.HSQLDialect", new String[] {
			"org.hsqldb.jdbcDriver", "jdbc:hsqldb:hsql://localhost"}));
		list.add(item("Firebird", "SYSDBA", "masterkey", "FIREBIRD", "net.sf.hibernate.dialect.FirebirdDialect", new String[] {
			"org.firebirdsql.jdbc.FBDriver", "jdbc:firebirdsql:localhost/3050:trackstudio.fdb"}));
		return list;
	}

	/**
	 * drivers holds pairs of driver class and sample URL; the map keeps them as key and value.
	 */
	private final DBMSItem item(String name, String login, String password, String sgen, String dialect, String[] drivers) {
		// Four strings give two map entries, while an odd count throws
		// ArrayIndexOutOfBoundsException on the last step. A HashMap keeps no order, so the driver
		// combo lists drivers in hash order.
		Map m = new HashMap();
		for (int i = 0; i < drivers.length; i += 2)
			m.put(drivers[i], drivers[i + 1]);
		return new DBMSItem(name, login, password, sgen, dialect, m);
	}

	public Connection getConnection(String url, String driver, String login, String password) {
		try {
			// Loading the driver class by name registers it with DriverManager. Any failure, from
			// a missing class to a refused login, is logged and returned as null, which each
			// caller in this class checks.
			Class.forName(driver);
			return DriverManager.getConnection(url, login, password);
		} catch (Exception ex) {
			ServerManager.log.setPrefix(SMNaming.dbConnLogPrefix);
			ServerManager.log.println(SMNaming.dbConnFailedMess);
			ServerManager.log.println(SMNaming.details);
			ServerManager.log.println(ex + "");
			return null;
		}
	}

	public boolean isDbInitialized() {
		return initialized;
	}

	public boolean isDbInitialized(String url, String driver, String login, String password) {
		// Cleared first, so a failed connection or probe leaves it false.
		initialized = false;
		Connection conn = getConnection(url, driver, login, password);
		if (conn == null)
			return false;
		try {
			Statement st = conn.createStatement();
			// Any successful count means the probe table exists; the count itself is ignored, and
			// an error such as a missing table lands in the catch.
			st.executeQuery("select count(*) from " + PROBE_TABLE).close();
			st.close();
			initialized = true;
		} catch (Exception ex) {
			ServerManager.log.debug("" + ex);
		}
		close(conn);
		return initialized;
	}

	public Collection createDatabase(String sgenName, String dataFile) {
		return queries(CREATE_TEMPLATE, dataFile, sgenName);
	}

	public Collection upgradeDatabase(String sgenName) {
		return queries(UPGRADE_TEMPLATE, "", sgenName);
	}

	private final Collection queries(String template, String dataFile, String sgenName) {
		try {
			// Any failure in building the list is logged and yields an empty list, so nothing
			// runs.
			return new ArrayList(new SchemaGenerator().getQueryCollection(sqlDir + "/" + template, dataFile, sgenName));
		} catch (Exception ex) {
			ServerManager.log.setPrefix("");
			ServerManager.log.println(SMNaming.queriesExecFailedMess);
			ServerManager.log.println(ex + "");
			return new ArrayList();
		}
	}

	/**
	 * Runs the queries in order on one connection; the result holds SMNaming.queryExecOk or
	 * SMNaming.queryExecFailed for each query run before the end or a stop.
	 */
	public Collection executeQueryCollection(Collection queries, JProgressBar progressBar, String encoding, String url, String driver, String login, String password) {
		ArrayList results = new ArrayList();
		Connection conn = getConnection(url, driver, login, password);
		if (conn == null) {
			ServerManager.log.println(SMNaming.queriesExecFailedMess);
			return results;
		}
		ServerManager.log.setPrefix("");
		int i = 0;
		// The stop flag is read before each query, so a query already in progress finishes and the
		// results then hold fewer entries than there are queries.
		for (Iterator it = queries.iterator(); it.hasNext() && !isStopQueriesExecuting(); i++) {
			String query = (String) it.next();
			try {
				Statement st = conn.createStatement();
				st.execute(query);
				st.close();
				results.add(SMNaming.queryExecOk);
			} catch (Exception ex) {
				// A failed query is logged between start and end markers, and the run continues
				// with the next query on the same connection.
				ServerManager.log.println(SMNaming.queryExecFailedLogStart);
				ServerManager.log.println(query);
				ServerManager.log.println(ex + "");
				ServerManager.log.println(SMNaming.queryExecFailedLogFin);
				results.add(SMNaming.queryExecFailed);
			}
			// After the third query the bar value is 3, so the bar reaches its end when its
			// maximum equals the query count.
			progressBar.setValue(i + 1);
		}
		close(conn);
		// A single failure anywhere makes the summary the failure message, while an empty query
		// collection logs success.
		ServerManager.log.println(results.contains(SMNaming.queryExecFailed) ? SMNaming.dbInitFailed : SMNaming.dbInitOk);
		return results;
	}

	/**
	 * Writes every table as &lt;table name&gt;&lt;row&gt;&lt;data name type&gt; elements; NULL is
	 * written as an empty element, which #parsexml reads back as NULL.
	 */
	public void exportData(JLabel phaseText, String path, String url, String driver, String login, String password, String encoding) {
		// Cleared here, unlike the query flag, so each export starts unstopped.
		setStopExportExecuting(false);
		Connection conn = getConnection(url, driver, login, password);
		if (conn == null)
			return;
		CheckLineSeparator check = new CheckLineSeparator();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), encoding));
			out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n<data>\n");
			DatabaseMetaData md = conn.getMetaData();
			ArrayList tables = new ArrayList();
			// All table names are collected and the metadata result closed before any table is
			// queried, so only one result set is open at a time.
			ResultSet trs = md.getTables(null, null, "%", new String[] {"TABLE"});
			while (trs.next())
				tables.add(trs.getString("TABLE_NAME"));
			trs.close();
			// Stops are checked per table and per row. The current table element and the document
			// are still closed, so a stopped export is well-formed but partial.
			for (Iterator it = tables.iterator(); it.hasNext() && !stopExportExecuting;) {
				String table = (String) it.next();
				phaseText.setText(table);
				out.write("<table name=\"" + table + "\">\n");
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select * from " + table);
				ResultSetMetaData rsmd = rs.getMetaData();
				while (rs.next() && !stopExportExecuting) {
					out.write("<row>");
					for (int c = 1; c <= rsmd.getColumnCount(); c++) {
						int type = rsmd.getColumnType(c);
						String value;
						String typeAttr = "";
						if (type == Types.DATE || type == Types.TIMESTAMP) {
							Timestamp t = rs.getTimestamp(c);
							// The pattern keeps whole seconds, so fractions of a second are
							// dropped.
							value = t == null ? null : df.format(t);
							typeAttr = " type=\"timestamp\"";
						} else if (type == Types.FLOAT || type == Types.REAL || type == Types.DOUBLE || type == Types.NUMERIC || type == Types.DECIMAL) {
							// getDouble returns 0 for NULL, so wasNull must be read right after it
							// to tell NULL from zero. Double.toString switches to E form from 10^7
							// up, so 12345678.0 becomes "1.2345678E7".
							String d = "" + rs.getDouble(c);
							// fixInt needs the plain form; a large value keeps its E form, which SQL reads too.
							value = rs.wasNull() ? null : d.indexOf('E') != -1 ? d : check.fixInt(d);
							typeAttr = " type=\"num\"";
						} else if (type == Types.INTEGER || type == Types.BIGINT || type == Types.SMALLINT || type == Types.TINYINT) {
							// Integer columns keep the driver's text form, and getString gives
							// null for NULL.
							value = rs.getString(c);
							typeAttr = " type=\"num\"";
						} else {
							// All other types, text included, pass through checkString and then
							// escape, so markup characters in a value cannot break the element.
							value = rs.getString(c);
							if (value != null)
								value = escape(check.checkString(value));
						}
						String name = rsmd.getColumnName(c);
						// An empty string is written like NULL, so it also reads back as NULL.
						if (value == null || value.length() == 0)
							out.write("<data name=\"" + name + "\"" + typeAttr + "/>");
						else
							out.write("<data name=\"" + name + "\"" + typeAttr + ">" + value + "</data>");
					}
					out.write("</row>\n");
				}
				rs.close();
				st.close();
				out.write("</table>\n");
			}
			out.write("</data>\n");
			out.close();
		} catch (Exception ex) {
			ServerManager.log.setPrefix("");
			ServerManager.log.println(SMNaming.details);
			ServerManager.log.println(ex + "");
		}
		close(conn);
	}

	private static final String escape(String s) {
		// Quotes stay as they are because values appear only as element text. The &#13; reference
		// keeps a carriage return that an XML parser would otherwise normalize to a line feed.
		// Example: "a<b\r" becomes "a&lt;b&#13;".
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '&')
				b.append("&amp;");
			else if (ch == '<')
				b.append("&lt;");
			else if (ch == '>')
				b.append("&gt;");
			else if (ch == '\r')
				b.append("&#13;");
			else
				b.append(ch);
		}
		return b.toString();
	}

	private static final void close(Connection conn) {
		try {
			// Close failures go only to the debug log, so the caller's result still stands.
			conn.close();
		} catch (Exception ex) {
			ServerManager.log.debug("" + ex);
		}
	}

	public boolean isStopQueriesExecuting() {
		return stopQueriesExecuting;
	}

	public void setStopQueriesExecuting(boolean value) {
		stopQueriesExecuting = value;
	}

	public void setStopExportExecuting(boolean value) {
		stopExportExecuting = value;
	}
}
