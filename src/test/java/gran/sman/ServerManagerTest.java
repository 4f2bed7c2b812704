package gran.sman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the Server Manager's jobs headless, through the code its handlers call. The working folder
 * is the project folder, which holds etc/ and etc/sql as the installation folder does.
 */
public class ServerManagerTest {

	static final String DRIVER = "org.hsqldb.jdbcDriver";
	static final String SEED = "etc/sql/data.xml";

	@BeforeClass
	public static void log() {
		ServerManager.log = new Logger(new JTextArea(), null);
	}

	/**
	 * Create Database from the template and the seed, export it, create a fresh database from the
	 * export: both export the same rows.
	 */
	@Test
	public void createExportRestore() throws Exception {
		Database db = new JdbcDatabase("etc/sql");
		// A mem: URL is an HSQLDB database held in this JVM; each test uses its own name, so sm1
		// starts empty.
		assertFalse(db.isDbInitialized("jdbc:hsqldb:mem:sm1", DRIVER, "sa", ""));
		create(db, SEED, "jdbc:hsqldb:mem:sm1");
		assertTrue(db.isDbInitialized("jdbc:hsqldb:mem:sm1", DRIVER, "sa", ""));
		File f1 = File.createTempFile("export1", ".xml");
		File f2 = File.createTempFile("export2", ".xml");
		db.exportData(new JLabel(), f1.getPath(), "jdbc:hsqldb:mem:sm1", DRIVER, "sa", "", "UTF-8");
		create(db, f1.getPath(), "jdbc:hsqldb:mem:sm2");
		db.exportData(new JLabel(), f2.getPath(), "jdbc:hsqldb:mem:sm2", DRIVER, "sa", "", "UTF-8");
		String export = new String(Files.readAllBytes(f1.toPath()), "UTF-8");
		// Rules out two empty exports comparing equal.
		assertTrue(export.indexOf("<row>") != -1);
		// Byte-equal exports: a restore keeps every row the export writes, in the same order.
		assertEquals(export, new String(Files.readAllBytes(f2.toPath()), "UTF-8"));
		f1.delete();
		f2.delete();
	}

	private void create(Database db, String data, String url) {
		ArrayList queries = (ArrayList) db.createDatabase("HSQL", data);
		Collection results = db.executeQueryCollection(queries, new JProgressBar(), "UTF-8", url, DRIVER, "sa", "");
		// One result per query, none of them the failure marker.
		assertEquals(queries.size(), results.size());
		assertFalse(results.contains(SMNaming.queryExecFailed));
	}

	@Test
	public void testConnection() {
		assertEquals(Database.OK_RESULT, Database.testConnection("jdbc:hsqldb:mem:sm3", DRIVER, "sa", ""));
		// A wrong password gives the failure message, not an exception.
		assertEquals(SMNaming.dbConnFailedMess, Database.testConnection("jdbc:hsqldb:mem:sm3", DRIVER, "sa", "wrong"));
		// the test closes its connection: a database that shuts down with its last connection is gone
		assertEquals(Database.OK_RESULT, Database.testConnection("jdbc:hsqldb:mem:sm4;shutdown=true", DRIVER, "sa", ""));
		// ifexists=true opens only an existing database, so this failure shows that sm4 went away
		// with its last connection.
		assertEquals(SMNaming.dbConnFailedMess, Database.testConnection("jdbc:hsqldb:mem:sm4;ifexists=true", DRIVER, "sa", ""));
	}

	/**
	 * Save then Reload in a copy of etc/ (JettyServer reads ./etc, so a second JVM runs main in a
	 * temporary working folder).
	 */
	@Test
	public void saveReload() throws Exception {
		File dir = Files.createTempDirectory("sman").toFile();
		new File(dir, "etc").mkdir();
		String[] names = new File("etc").list();
		for (int i = 0; i < names.length; i++)
			if (names[i].endsWith(".properties"))
				Files.copy(new File("etc", names[i]).toPath(), new File(dir, "etc/" + names[i]).toPath());
		// a load completes files that lack keys, under the names it reads, and a second load keeps them
		File reg = new File(dir, "etc/trackstudio.register.properties");
		File mail = new File(dir, "etc/trackstudio.mail.properties");
		String[] full = {read(reg), read(mail)};
		// The register file keeps two keys and the mail file loses its pop3 password line.
		Files.write(reg.toPath(), "trackstudio.registration no\nregistration.expireindays 3\n".getBytes());
		Files.write(mail.toPath(), full[1].replaceAll("mail.pop3.password.*\n", "").getBytes());
		// a site URL with a path after the port: the port is the number alone
		Files.write(new File(dir, "etc/trackstudio.properties").toPath(), "trackstudio.siteURL http://localhost:8888/gran/TrackStudio\n".getBytes());
		assertEquals("8888", run(dir, "load"));
		String[] loaded = {read(reg), read(mail)};
		for (int i = 0; i < 2; i++) {
			// Splitting on a space, the value and its newline leaves the keys: "a 1\nb 2\n" gives
			// [a, b]. Each line must be "key value" ending in a newline.
			String[] keys = full[i].split(" [^\n]*\n");
			for (int k = 0; k < keys.length; k++)
				assertEquals(keys[k], 1, loaded[i].split("(?m)^" + keys[k] + " ", -1).length - 1);
		}
		// A second load must leave both files byte for byte as they are.
		run(dir, "load");
		assertEquals(loaded[0], read(reg));
		assertEquals(loaded[1], read(mail));
		// A null arg runs main with "save"; the line is what the new server read back.
		assertEquals("http://example.org:9090|9090|jdbc:hsqldb:mem:saved|mail.example.org|true|636|7", run(dir, null));
		String hibernate = read(new File(dir, "etc/trackstudio.hibernate.properties"));
		assertTrue(hibernate.indexOf("\nhibernate.dialect net.sf.hibernate.dialect.HSQLDialect\n") != -1);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Runs main in a second JVM in dir; returns the last line it printed. */
	private static String run(File dir, String arg) throws Exception {
		Process p = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
			"-cp", System.getProperty("java.class.path"), ServerManagerTest.class.getName(), arg == null ? "save" : arg})
			.directory(dir).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line, last = null;
		while ((line = r.readLine()) != null)
			last = line;
		assertEquals(0, p.waitFor());
		return last;
	}

	/**
	 * Save as the window does (setters, dialect, updateConfig, saveLog), then Reload into a new
	 * server and print what it read. With "load", only loads and prints the server port.
	 */
	public static void main(String[] args) {
		Server srv = new JettyServer();
		if (args[0].equals("load")) {
			System.out.println(srv.getServerPort());
			return;
		}
		ServerManager.log = new Logger(new JTextArea(), srv);
		srv.setSiteUrl("http://example.org:9090");
		srv.setServerPort("9090");
		srv.setDatabaseUrl("jdbc:hsqldb:mem:saved");
		srv.setDialect("net.sf.hibernate.dialect.HSQLDialect");
		srv.setSmtpHost("mail.example.org");
		srv.setUseLDAP(true);
		srv.setLDAPPort("636");
		srv.setRegDays("7");
		srv.updateConfig();
		ServerManager.log.saveLog();
		// A fresh server, so the printed values come from the files, not from the setters.
		srv = new JettyServer();
		srv.loadParametersFromConfig();
		System.out.println(srv.getSiteUrl() + "|" + srv.getServerPort() + "|" + srv.getDatabaseUrl() + "|" + srv.getSmtpHost() + "|"
			+ srv.isUseLDAP() + "|" + srv.getLDAPPort() + "|" + srv.getRegDays());
	}
}
