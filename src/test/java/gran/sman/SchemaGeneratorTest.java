/*
 * Runs SchemaGenerator.main as it runs from the command line, on a template, an included file and
 * an XML data file written to a temporary folder, once per DBMS. The test compares the generated
 * SQL file with the expected text. A second test captures System.out to check the usage message
 * printed for too few arguments.
 */
package gran.sman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * The output file is named after the DBMS in the same temporary folder and is read back as
	 * UTF-8.
	 */
	private String generate(File template, String dbms) throws Exception {
		File out = new File(tmp.getRoot(), dbms + ".sql");
		// Command-line mode: DATA is resolved against the template's directory. An earlier
		// getQueryCollection in this JVM would have switched that off.
		SchemaGenerator.sman = false;
		SchemaGenerator.main(new String[] {"-script", template.getPath(), "-out", out.getPath(), "DATA=data.xml", dbms});
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	@Test
	public void templateAndDataBecomeSqlPerDbms() throws Exception {
		write("head.sql", "drop table %T%;\n");
		write("data.xml", "<db><table name=\"gr_user\"><row><data name=\"id\" type=\"num\">1</data>"
				+ "<data name=\"name\">O'Hara</data><data name=\"created\" type=\"timestamp\">2004-01-02 13:04:05</data>"
				+ "</row></table></db>");
		File template = write("create.sql", "#define %T% gr_user\n#include \"head.sql\"\n"
				+ "#ifdef %PGSQL%\ncreate table %T% (id integer,\n name varchar(20), created timestamp);\n#endif\n"
				+ "#ifndef %PGSQL%\ncreate table %T% (id integer, name varchar(20), created datetime);\n#endif\n"
				+ "#ifdef %ORACLE%\n#parsexml %DATA%\n#endif\n#parsexml %DATA%\n");

		// For HSQL %PGSQL% and %ORACLE% are undefined, so the #ifndef table with datetime is used
		// and only the last #parsexml runs, giving one insert. The num value is unquoted and the
		// quote in O'Hara is doubled.
		assertEquals("drop table gr_user;\n"
				+ "create table gr_user (id integer, name varchar(20), created datetime);\n"
				+ "insert into gr_user (id, name, created) values (1, 'O''Hara', '2004-01-02 13:04:05');\n",
				generate(template, "HSQL"));
		// Under PGSQL the two-line create comes out on one line, and the timestamp value is
		// wrapped in to_timestamp.
		assertEquals("drop table gr_user;\n"
				+ "create table gr_user (id integer, name varchar(20), created timestamp);\n"
				+ "insert into gr_user (id, name, created) values (1, 'O''Hara', "
				+ "to_timestamp('2004-01-02 13:04:05', 'YYYY-MM-DD HH24:MI:SS'));\n",
				generate(template, "PGSQL"));
	}

	@Test
	public void fewerThanThreeArgumentsPrintUsage() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			// Two arguments are fewer than three, so main prints its usage; System.out is restored
			// in finally so later output is not captured.
			SchemaGenerator.main(new String[] {"-script", "create.sql"});
		} finally {
			System.setOut(old);
		}
		assertTrue(buf.toString().startsWith("Usage:  java gran.sman.SchemaGenerator -script inFile -out outFile"));
	}
}
