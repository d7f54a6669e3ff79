/*
 * Runs the rich-text migration program as a child JVM against an H2 file database in a fresh
 * temporary folder, then reads back the rows it rewrote. setUp builds the schema from a classpath
 * script, inserts rows and writes the properties file that run points the program at with -k. run
 * also passes a log folder with -o, checks the exit code and returns the merged output. text reads
 * one stored value back. The tests expect plain text to be HTML-escaped and to end with the
 * marker, with maxvars rows or options switching some rows to decoding.
 */
package psdi.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program in its own JVM, since it ends with System.exit, on an H2 file database. */
class RichTextMigrationTest {
	/**
	 * Marker the migration appends; the assertions expect it after every rewritten value, and a
	 * value that already ends in it (plus whitespace) stays unchanged.
	 */
	private static final String RICH = "<!-- RICH TEXT -->";

	@TempDir
	Path dir;

	private String url() {
		// H2 stores this database as db.mv.db in the folder, the file the SRM test deletes to
		// start over.
		return "jdbc:h2:" + dir.resolve("db").toAbsolutePath() + ";MODE=Oracle";
	}

	private Connection con() throws Exception {
		return DriverManager.getConnection(url(), "maximo", "maximo");
	}

	/** Creates the schema and inserts rows, each given as a table name and its values. */
	private void setUp(Object[]... rows) throws Exception {
		try (Connection c = con()) {
			c.createStatement().execute("runscript from 'classpath:/richtext-schema.sql'");
			for (Object[] row : rows)
				insert(c, row);
		}
		// Written in the folder that run passes as -k; backslashes in a Windows path become
		// slashes because the properties format reads a backslash as an escape.
		Files.writeString(dir.resolve("maximo.properties"), "mxe.db.driver=org.h2.Driver\nmxe.db.url="
				+ url().replace("\\", "/") + "\nmxe.db.user=maximo\nmxe.db.password=maximo\n");
	}

	private void insert(Connection c, Object... row) throws Exception {
		// The first element is the table name, so n elements need n-1 marks: {"commlog", 1, "x"}
		// gives "?,?". A row holding only a table name makes repeat get -1 and throw.
		String marks = "?" + ",?".repeat(row.length - 2);
		// The table name is concatenated because identifiers cannot be bound; values bind from
		// index 1, which skips the table name and matches JDBC's 1-based parameters.
		try (PreparedStatement ps = c.prepareStatement("insert into " + row[0] + " values (" + marks + ")")) {
			for (int i = 1; i < row.length; i++)
				ps.setObject(i, row[i]);
			ps.executeUpdate();
		}
	}

	private String run(int rc, String... args) throws Exception {
		// Uses the test JVM's own java binary and classpath so the child finds the program and the
		// H2 driver; flag values are attached with no space, as in -k<dir>.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), RichTextMigration.class.getName(),
				"-k" + dir, "-o" + dir.resolve("log")));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to the end before waitFor so the child never stalls on a full pipe; on a
		// wrong exit code it becomes the failure message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(rc, p.waitFor(), out);
		return out;
	}

	private String text(String table, int id) throws Exception {
		// longdescription keeps its text in ldtext and the other tables in message; each key
		// column is the table name plus id, e.g. commlogid. The row must exist, or getString
		// fails.
		String col = table.equals("longdescription") ? "ldtext" : "message";
		try (Connection c = con();
				PreparedStatement ps = c.prepareStatement("select " + col + " from " + table + " where " + table + "id = ?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void encodesAllTablesAndWritesLog() throws Exception {
		// Of five rows three are counted: the null message and the value already ending in the
		// marker are skipped.
		setUp(new Object[] { "commlog", 1, "a < b & c" }, new Object[] { "commlog", 2, null },
				new Object[] { "commtemplate", 3, "Dear \"x\",\nbye" },
				new Object[] { "l_commtemplate", 4, "done " + RICH + " \n" },
				new Object[] { "longdescription", 5, "x &amp; y", "TICKET", "PROBLEMCODE", 1 });
		// The expected template shows -y as the font face and -x as the size of the wrapper put
		// around commtemplate text, where newlines also become <br />.
		String out = run(0, "-x3", "-yArial");
		assertTrue(out.contains("Total 3 records updated"), out);
		assertEquals("a &lt; b &amp; c" + RICH, text("commlog", 1));
		assertNull(text("commlog", 2));
		assertEquals("<font face='Arial' size='3'>Dear &quot;x&quot;,<br />bye</font>" + RICH, text("commtemplate", 3));
		assertEquals("done " + RICH + " \n", text("l_commtemplate", 4));
		// With no maxvars switch, longdescription text is escaped even when it already holds an
		// entity: &amp; becomes &amp;amp;.
		assertEquals("x &amp;amp; y" + RICH, text("longdescription", 5));
		try (var logs = Files.list(dir.resolve("log"))) {
			String log = Files.readString(logs.findFirst().orElseThrow());
			// The log lists each updated id on its own line followed by a space, then the total.
			assertTrue(log.contains("\n1 \n") && log.contains("\n3 \n") && log.contains("Updated record total: 3"), log);
		}
	}

	@Test
	void communicationsRichTextOnlyDecodesTemplates() throws Exception {
		// With COMMRTE set to 1, the commlog row only gains the marker, while both template tables
		// are decoded.
		setUp(new Object[] { "maxvars", "COMMRTE", "1" }, new Object[] { "commlog", 1, "<b>a &amp; b</b>" },
				new Object[] { "commtemplate", 2, "<b>a &amp; b</b>" }, new Object[] { "l_commtemplate", 3, "a &amp; b" });
		run(0, "-x3");
		assertEquals("<b>a &amp; b</b>" + RICH, text("commlog", 1));
		assertEquals("<b>a & b</b>" + RICH, text("commtemplate", 2));
		assertEquals("a & b" + RICH, text("l_commtemplate", 3));
	}

	@Test
	void srmRichTextRowsAreDecodedOthersEncoded() throws Exception {
		// Each longdescription row is id, text, owner table, owner column and owner id. With -w
		// selecting WORKORDER, the SOLUTION and WORKORDER rows are decoded and the ITEM row is
		// escaped.
		Object[][] rows = { { "maxvars", "SRMRTEDISABLED", "0" }, { "pmscoffering", 7 },
				{ "longdescription", 1, "a &amp; b", "SOLUTION", "SYMPTOMCODE", 9 },
				{ "longdescription", 2, "a &amp; b", "ITEM", "DESCRIPTION", 7 },
				{ "longdescription", 3, "a &amp; b", "WORKORDER", "DESCRIPTION", 7 } };
		setUp(rows);
		run(0, "-wldownertable = 'WORKORDER'");
		assertEquals("a & b" + RICH, text("longdescription", 1));
		assertEquals("a &amp;amp; b" + RICH, text("longdescription", 2));
		assertEquals("a & b" + RICH, text("longdescription", 3));

		// Deleting the H2 file lets setUp rebuild the same rows on an empty database; every
		// connection is closed by then and the child has exited.
		Files.delete(dir.resolve("db.mv.db"));
		setUp(rows);
		try (Connection c = con()) {
			insert(c, "maxvars", "DBPMSC_PMP", "1");
		}
		// With DBPMSC_PMP set and no -w the outcome flips: the ITEM row, whose owner id 7 equals
		// the pmscoffering row's, is decoded and the WORKORDER row is escaped.
		run(0);
		assertEquals("a & b" + RICH, text("longdescription", 2));
		assertEquals("a &amp;amp; b" + RICH, text("longdescription", 3));
	}

	@Test
	void validateOnlyCountsAndChangesNothing() throws Exception {
		setUp(new Object[] { "commlog", 1, "a & b" }, new Object[] { "longdescription", 2, "c", "ITEM", "X", 1 });
		// -v counts both rows as pending but leaves the stored values as they were.
		String out = run(0, "-v");
		assertTrue(out.contains("Total 2 records will be updated"), out);
		assertEquals("a & b", text("commlog", 1));
		assertEquals("c", text("longdescription", 2));
	}

	@Test
	void logFolderThatCannotBeMadeStillMigrates() throws Exception {
		setUp(new Object[] { "commlog", 1, "a & b" });
		// A plain file where a folder is needed makes the log folder impossible to create; the run
		// is still expected to exit 0 and migrate.
		Files.writeString(dir.resolve("file"), "");
		String out = run(0, "-o" + dir.resolve("file").resolve("log"));
		assertTrue(out.contains("Total 1 records updated"), out);
		assertEquals("a &amp; b" + RICH, text("commlog", 1));
	}

	@Test
	void shortOrBadArgumentsShowUsage() throws Exception {
		// run always passes valid -k and -o first. An argument without a leading dash shows usage,
		// and -c with nothing attached names the missing value; both exit 1.
		setUp();
		assertTrue(run(1, "x").contains("Usage:"));
		assertTrue(run(1, "-c").contains("-c is missing a value"));
	}
}
