/*
 * Checks the assembled installation end to end. It clears the db folder, runs the creation queries
 * through JdbcDatabase with the database settings JettyServer reads, and starts the server on a
 * free port as a child process whose output is drained. It then polls a report URL until the
 * server answers, expects a redirect to the login page, and always destroys the process.
 */
package gran.sman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collection;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * Runs in the assembled installation folder (failsafe's working folder): creates the database that
 * etc/ names as Create Database does, starts Jetty as Start does, and asks for a report.
 */
public class InstallFolderIT {

	@Test
	public void reportRequestWithoutLicenceGoesToLogin() throws Exception {
		ServerManager.log = new Logger(new JTextArea(), null);
		JettyServer srv = new JettyServer();
		// listFiles gives null when there is no db folder, which the loop condition covers;
		// clearing the folder makes the database get created fresh.
		File[] old = new File("db").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		Database db = new JdbcDatabase("etc/sql");
		Collection queries = db.createDatabase("HSQL", "etc/sql/data.xml");
		Collection results = db.executeQueryCollection(queries, new JProgressBar(), srv.getEncoding(), srv.getDatabaseUrl(),
			srv.getDatabaseDriver(), srv.getDatabaseLogin(), srv.getDatabasePassword());
		assertTrue(!results.contains(SMNaming.queryExecFailed));

		// Port 0 lets the system pick a free port, which is closed again so the server can bind
		// it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		srv.setServerPort("" + port);
		Process p = srv.startServer();
		drain(p.getInputStream());
		drain(p.getErrorStream());
		try {
			HttpURLConnection c = null;
			// Up to 120 tries, 500 ms apart, give the server about a minute; an IOException means
			// it is not listening yet.
			for (int i = 0; i < 120 && c == null; i++) {
				try {
					c = (HttpURLConnection) new URL("http://localhost:" + port + "/TrackStudio/ViewReportAction?REPORTID=1&REPTYPE=pdf").openConnection();
					// Redirects are not followed, so the 302 and its Location header stay visible.
					c.setInstanceFollowRedirects(false);
					c.getResponseCode();
				} catch (java.io.IOException e) {
					c = null;
					Thread.sleep(500);
				}
			}
			assertEquals(302, c.getResponseCode());
			assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").indexOf("/TrackStudio/jsp/login/Login.jsp?last_path=") != -1);
		} finally {
			p.destroy();
			p.waitFor();
		}
	}

	/**
	 * Reading the child's output keeps it from blocking on a full pipe; daemon threads do not keep
	 * the JVM alive after the test.
	 */
	private static void drain(final InputStream in) {
		Thread t = new Thread() {
			public void run() {
				try {
					byte[] b = new byte[4096];
					int n;
					while ((n = in.read(b)) != -1)
						System.out.write(b, 0, n);
				} catch (java.io.IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
