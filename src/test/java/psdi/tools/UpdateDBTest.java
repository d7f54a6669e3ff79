/*
 * Runs UpdateDB's core script handling against a fresh in-memory H2 database in Oracle mode, with
 * scripts written to en/script under a temporary root. Each test seeds maxvars and other tables
 * with sql, writes script files with script, then calls run, which sets UpdateDB up as main does
 * and stops after loadScriptInfo; outcomes are read back with value and from the Updatedb log.
 * Other tests call single pieces directly: the choice of file type, option parsing, and the
 * release classes V7500_700 and V7500_27, built on the test's own connection.
 */
package psdi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psdi.configure.Util;
import psdi.script.en.V7500_700;
import psdi.tamitbase.en.V7500_27;
import psdi.util.Version;

class UpdateDBTest {
	/**
	 * New database name for each test, kept static because each test runs on a new instance.
	 */
	static int dbs = 0;
	@TempDir
	Path root;
	Path scripts;
	String url;
	Connection con;

	@BeforeEach
	void database() throws Exception {
		// Oracle mode, value allowed as a column name, and the database kept open, so the
		// connections UpdateDB opens from maximo.properties see it.
		url = "jdbc:h2:mem:updatedb" + (++dbs) + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
		con = DriverManager.getConnection(url, "maximo", "maximo");
		sql("runscript from 'classpath:/updatedb-schema.sql'");
		// Core scripts live in en/script under the root.
		scripts = Files.createDirectories(root.resolve("en/script"));
		Files.writeString(root.resolve("maximo.properties"), "mxe.db.driver=org.h2.Driver\nmxe.db.url=" + url + "\n");
	}

	@AfterEach
	void close() throws Exception {
		// runsHotFixScriptsAndAdvancesMaxhfdb sets this static field, so it is cleared for the
		// tests that follow.
		Version.hfdbBuild = "";
		con.close();
	}

	void sql(String... stmts) throws Exception {
		try (Statement st = con.createStatement()) {
			for (String s : stmts)
				st.execute(s);
		}
	}

	/**
	 * First column of the first row, or null when there are no rows.
	 */
	String value(String query) throws Exception {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Writes a core script into en/script.
	 */
	void script(String name, String text) throws Exception {
		Files.writeString(scripts.resolve(name), text);
	}

	/** UpdateDB with the temporary folder as its root, set up from the options as main does. */
	UpdateDB updateDB(String... options) throws Exception {
		// The root is overridden so that paths built from it land in the temporary folder; unlike
		// run, this method opens no log file.
		UpdateDB u = new UpdateDB() {
			public String getRootDirectory() {
				return root.toString();
			}
		};
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("-k", root.toString());
		params.put("-d", root.resolve("log").toString());
		// Each option is split after two characters, so -ofile.log gives key -o and value
		// file.log.
		for (String o : options)
			params.put(o.substring(0, 2), o.substring(2));
		u.setup(params);
		return u;
	}

	/** Runs the update as main does, up to the end of loadScriptInfo. */
	UpdateDB run(String... options) throws Exception {
		UpdateDB u = updateDB(options);
		// The log is opened before loadScriptInfo, whose output log later reads back.
		u.setupLogfile();
		Connection c = u.getConnection();
		u.util = new Util(c, null, null);
		// The connection is closed even when loadScriptInfo throws, and the exception still
		// reaches the test.
		try {
			u.loadScriptInfo(c);
		} finally {
			c.close();
		}
		return u;
	}

	String log() throws Exception {
		// Reads the first log file whose name starts with Updatedb.
		File[] logs = root.resolve("log").toFile().listFiles((d, n) -> n.startsWith("Updatedb"));
		return Files.readString(logs[0].toPath());
	}

	@Test
	void runsScriptsInOrderAndAdvancesMaxupg() throws Exception {
		// MAXUPG at V7504-1 marks V7504_01 as done, so only 02 and 03 run.
		sql("insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7504-1', 1)");
		script("V7504_01.sql", "create table skipped (id number);");
		// Statements are split on semicolons outside quotes: 'a;b' stays one value, '' is an
		// escaped quote, and the -- line is a comment.
		script("V7504_02.sql", "create table note (id number, text varchar2(40));\n-- a comment\n"
				+ "insert into note values (1, 'a;b');\ninsert into note values (2, 'it''s');");
		script("V7504_03.sql", "update note set text = text || '!' where id = 2;");
		run();
		assertEquals("V7504-3", value("select varvalue from maxvars where varname = 'MAXUPG'"));
		assertEquals("a;b", value("select text from note where id = 1"));
		// 03 ran after 02 and turned it's into it's!.
		assertEquals("it's!", value("select text from note where id = 2"));
		// There is no table skipped, because V7504_01 never ran.
		assertNull(value("select 1 from information_schema.tables where table_name = 'SKIPPED'"));
	}

	@Test
	void runsHotFixScriptsAndAdvancesMaxhfdb() throws Exception {
		sql("insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7504-0', 1)");
		script("V7504_01.sql", "create table note (id number);");
		script("HF7504_01.sql", "insert into note values (1);");
		script("HF7504_02.sql", "insert into note values (2);");
		// The hot-fix build HF7504-02 calls for HF scripts up to number 2.
		Version.hfdbBuild = "HF7504-02";
		run();
		// MAXHFDB is written as HF7504-2, without the leading zero, and is registered as a SYSTEM
		// variable.
		assertEquals("HF7504-2", value("select varvalue from maxvars where varname = 'MAXHFDB'"));
		assertEquals("SYSTEM", value("select vartype from maxvartype where varname = 'MAXHFDB'"));
		assertEquals("2", value("select count(*) from note"));
	}

	@Test
	void failingScriptRollsBackAndStops() throws Exception {
		sql("insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7504-0', 1)",
				"create table note (id number)");
		script("V7504_01.sql", "insert into note values (1);");
		// The second statement of 02 fails after the first one has inserted 2.
		script("V7504_02.sql", "insert into note values (2);\ninsert into nosuchtable values (3);");
		script("V7504_03.sql", "insert into note values (4);");
		Exception e = assertThrows(Exception.class, () -> run());
		assertTrue(e.getMessage().contains("DATABASE SCRIPT UPDATE COMPLETED WITH ERROR"), e.getMessage());
		// MAXUPG stays at V7504-1, the last script that finished; 02 is rolled back whole, so note
		// keeps only 1, 03 never runs, and the log names the failing file.
		assertEquals("V7504-1", value("select varvalue from maxvars where varname = 'MAXUPG'"));
		assertEquals("1", value("select listagg(id, ',') from note"));
		assertTrue(log().contains("UPDATEDBFILE:V7504_02.sql"));
	}

	@Test
	void buildTestGoesOnPastAFailingScript() throws Exception {
		sql("insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7504-0', 1)",
				"create table note (id number)");
		script("V7504_01.sql", "insert into nosuchtable values (1);");
		script("V7504_02.sql", "insert into note values (2);");
		// -b keeps going: 01 fails, 02 still runs, MAXUPG reaches V7504-2, and the log marks the
		// error.
		run("-b");
		assertEquals("V7504-2", value("select varvalue from maxvars where varname = 'MAXUPG'"));
		assertEquals("2", value("select listagg(id, ',') from note"));
		assertTrue(log().contains("ENDUPDATEDBERROR"));
	}

	@Test
	void runsEachFileType() throws Exception {
		sql("insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7504-0', 1)",
				"insert into maxpresentation (app, presentation) values ('ASSET', '<presentation id=\"asset\">"
						+ "<section id=\"s1\"><textbox id=\"t1\" label=\"Old\" width=\"10\"/><textbox id=\"t2\"/></section>"
						+ "<section id=\"s2\"/></presentation>')");
		// dbc scripts hold their SQL inside XML statements.
		script("V7504_01.dbc", "<script><statements><sql>create table note (id number)</sql>"
				+ "<sql>insert into note values (1)</sql></statements></script>");
		// A message file; the key asset.saved is stored with msgkey saved.
		script("V7504_02.msg", "asset.saved=Asset {0} saved\n");
		// The screen script changes t1, adds t0 before it, moves t2 into s2 and then removes t1
		// from s1.
		script("V7504_03.mxs", "<updatescript><app id=\"asset\" apptype=\"webclient\">"
				+ "<modify control=\"t1\"><setproperty name=\"label\" value=\"New\"/><clearproperty name=\"width\"/></modify>"
				+ "<add control=\"textbox\" container=\"s1\" before=\"t1\"><setproperty name=\"id\" value=\"t0\"/></add>"
				+ "<move child=\"t2\" container=\"s2\"/><removenow control=\"t1\" container=\"s1\"/></app></updatescript>");
		// Number 04 has both an ora and a msg file; the checks below show that the msg file is the
		// one run.
		script("V7504_04.ora", "insert into note values (2);");
		script("V7504_04.msg", "asset.deleted=Asset deleted\n");
		run();
		assertEquals("V7504-4", value("select varvalue from maxvars where varname = 'MAXUPG'"));
		// note holds only 1, because the ora insert of 04 did not run.
		assertEquals("1", value("select listagg(id, ',') from note"));
		assertEquals("Asset {0} saved", value("select value from maxmessages where msgkey = 'saved'"));
		assertEquals("Asset deleted", value("select value from maxmessages where msgkey = 'deleted'"));
		String pres = value("select presentation from maxpresentation where app = 'ASSET'");
		// s1 ends with just t0, since t1 was removed after its changes, and t2 now sits in s2.
		assertTrue(pres.contains("<section id=\"s1\"><textbox id=\"t0\"/></section><section id=\"s2\"><textbox id=\"t2\"/>"), pres);
	}

	@Test
	void chooseFileType() throws Exception {
		UpdateDB u = updateDB();
		script("V1_01.sql", "");
		script("V1_01.dbc", "");
		script("V1_02.dbc", "");
		script("V1_02.mxs", "");
		script("V1_03.ora", "");
		script("V1_03.mxs", "");
		script("V1_04.msg", "");
		// One type is picked for each number: sql over dbc, dbc over mxs, mxs over ora, and a
		// number with no file gives 0.
		assertEquals(UpdateDB.SQLFILE, u.getFileType(con, "V1_01", "script"));
		assertEquals(UpdateDB.DBCFILE, u.getFileType(con, "V1_02", "script"));
		assertEquals(UpdateDB.MXSFILE, u.getFileType(con, "V1_03", "script"));
		assertEquals(UpdateDB.MSGFILE, u.getFileType(con, "V1_04", "script"));
		assertEquals(0, u.getFileType(con, "V1_05", "script"));
	}

	@Test
	void followsVersionChainThroughLastReleaseWithScriptClass() throws Exception {
		// MAXUPG starts at V7500-698; the language, meter reading and asset meter rows are the
		// data that V7500_700 works on.
		sql("insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7500-698', 1)",
				"insert into language values ('EN', 'English', 1)", "insert into language values ('DE', 'German', 1)",
				"insert into meterreading values (1, 'A1', 'S1', 'M1', timestamp '2020-01-01 10:00:00', '15')",
				"insert into assetmeter values (1, 'A1', 'S1', 'M1', '10', timestamp '2020-01-01 10:00:00')");
		// Only 699 is a file; number 700 of V7500 comes from the class psdi.script.en.V7500_700,
		// which the log shows was called before V7504_01.
		script("V7500_699.sql", "create table note (id number);");
		script("V7504_01.sql", "insert into note values (1);");
		run();
		assertEquals("V7504-1", value("select varvalue from maxvars where varname = 'MAXUPG'"));
		assertEquals("1", value("select count(*) from note"));
		// V7500_700 refreshed the last reading
		assertEquals("15", value("select lastreading from assetmeter"));
		assertTrue(log().contains("Calling the class :  psdi.script.en.V7500_700"));
	}

	@Test
	void seedsMaxupgBelowLowestLastReleaseScript() throws Exception {
		// There is no MAXUPG row, yet all three scripts run: 698 creates note, 699 inserts 1 and
		// V7504_01 inserts 2.
		script("V7500_698.sql", "create table note (id number);");
		script("V7500_699.sql", "insert into note values (1);");
		script("V7504_01.sql", "insert into note values (2);");
		run();
		assertEquals("V7504-1", value("select varvalue from maxvars where varname = 'MAXUPG'"));
		assertEquals("1,2", value("select listagg(id, ',') from note"));
	}

	@Test
	void parsesOptions() throws Exception {
		// Checks how the option letters map onto fields; the URL and the user come from
		// maximo.properties, not from options.
		UpdateDB u = updateDB("-b", "-j", "-v1", "-r2", "-ofile.log");
		assertTrue(u.forBuildTest);
		assertTrue(u.resetClassOff);
		assertTrue(u.silentCustXML);
		assertFalse(u.installMode);
		assertEquals("en", u.inDir);
		assertEquals("file.log", u.outfile);
		assertEquals(url, u.dbUrl);
		assertEquals("maximo", u.user);
		// A bare -u is refused with the message checked next.
		Exception e = assertThrows(Exception.class, () -> updateDB("-u"));
		assertTrue(e.getMessage().startsWith("-u parameter was specified"));
	}

	@Test
	void v7500_700MakesDuplicateReadingDatesUnique() throws Exception {
		// Two readings of the same meter share a timestamp, and indexes on the reading and
		// measurement dates are in place.
		sql("insert into language values ('EN', 'English', 1)", "insert into language values ('DE', 'German', 1)",
				"create index mr1 on meterreading (assetnum, siteid, metername, readingdate)",
				"create index ms1 on measurement (assetnum, siteid, metername, measuredate)",
				"insert into meterreading values (1, 'A1', 'S1', 'M1', timestamp '2020-01-01 10:00:00', '10')",
				"insert into meterreading values (2, 'A1', 'S1', 'M1', timestamp '2020-01-01 10:00:00', '20')",
				"insert into assetmeter values (1, 'A1', 'S1', 'M1', '10', timestamp '2020-01-01 10:00:00')");
		// The script works on the test's own connection, so value sees its changes through that
		// same connection.
		con.setAutoCommit(false);
		// the SQL Server form, which H2 runs
		new V7500_700(con) {
			// init is overridden to set dbIn to 2 before the base init runs; constructing the
			// object runs the script.
			public void init() throws Exception {
				dbIn = 2;
				super.init();
			}
		};
		// The duplicates become 10:00:01 and 10:00:02 in id order, and the asset meter takes the
		// latest reading, 20 at 10:00:02.
		assertEquals("2020-01-01 10:00:01,2020-01-01 10:00:02",
				value("select listagg(readingdate, ',') within group (order by meterreadingid) from meterreading"));
		assertEquals("20", value("select lastreading from assetmeter"));
		assertEquals("2020-01-01 10:00:02", value("select lastreadingdate from assetmeter"));
	}

	@Test
	void v7500_27ExtendsBothViewSelects() throws Exception {
		// Both tables exist, so the extended views can be created.
		sql("create table dpacomputer (name varchar2(10), numcoretotal number)",
				"create table dpacpu (name varchar2(10), numcore number, numactivecore number, is64biten number, cpunum number)");
		for (String[] v : new String[][] { { "COMPUTERSYSTEM", "dpacomputer.name, 'pc' as kind", "dpacomputer" },
				{ "DPACCPU", "dpacpu.name, 'cpu' as kind", "dpacpu" } }) {
			// Each view gets rows in maxview and maxviewcfg, with quotes doubled for the SQL
			// literal, plus a maxobjectcfg row marked unchanged.
			sql("insert into maxview (viewname, viewselect, viewfrom) values ('" + v[0] + "', '" + v[1].replace("'", "''")
					+ "', '" + v[2] + "')", "insert into maxviewcfg (viewname, viewselect, viewfrom) values ('" + v[0]
					+ "', '" + v[1].replace("'", "''") + "', '" + v[2] + "')",
					"insert into maxobjectcfg (objectname, changed) values ('" + v[0] + "', 'N')");
		}
		con.setAutoCommit(false);
		new V7500_27(con);
		// COMPUTERSYSTEM gains numcoretotal, and DPACCPU gains four cpu columns, checked with
		// their exact spacing and trailing blank.
		assertEquals("dpacomputer.name, 'pc' as kind,dpacomputer.numcoretotal",
				value("select viewselect from maxview where viewname = 'COMPUTERSYSTEM'"));
		assertEquals("dpacpu.name, 'cpu' as kind,dpacpu.numcore, dpacpu.numactivecore,dpacpu.is64biten,dpacpu.cpunum ",
				value("select viewselect from maxviewcfg where viewname = 'DPACCPU'"));
		// No object is marked as changed.
		assertEquals("0", value("select count(*) from maxobjectcfg where changed <> 'N'"));
		// The view dpaccpu now exists and selects cpunum; the count is 0 because the tables are
		// empty.
		assertEquals("0", value("select count(cpunum) from dpaccpu"));
	}

	@Test
	void loadsTheReleasePropertyScriptBesideTheNumberedOnes() throws Exception {
		sql("insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7504-0', 1)");
		script("V7504_01.sql", "create table note (id number);");
		// The props file of V7504 carries no number and runs alongside the numbered scripts.
		script("V7504_props.dbc", "<script><statements><sql>insert into maxvars (varname, varvalue, maxvarsid)"
				+ " values ('PROPS', 'loaded', 2)</sql></statements></script>");
		run();
		// MAXUPG counts only V7504_01.
		assertEquals("V7504-1", value("select varvalue from maxvars where varname = 'MAXUPG'"));
		assertEquals("loaded", value("select varvalue from maxvars where varname = 'PROPS'"));
	}

	@Test
	void auditTableGetsTheTextColumnAddedByAScript() throws Exception {
		// NOTE is audited into A_NOTE.
		sql("insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7504-0', 1)",
				"create table note (id number)", "create table a_note (id number)",
				"insert into maxobject (objectname, entityname, eauditenabled, eaudittbname) values ('NOTE', 'NOTE', 1, 'A_NOTE')");
		script("V7504_01.sql", "alter table note add text clob;");
		UpdateDB u = run();
		// fixEAudit is private, so it is reached by reflection once the run has added text to
		// note.
		java.lang.reflect.Method fixEAudit = UpdateDB.class.getDeclaredMethod("fixEAudit", Connection.class);
		fixEAudit.setAccessible(true);
		try (Connection c = u.getConnection()) {
			fixEAudit.invoke(u, c);
		}
		// H2 reports a clob column as CHARACTER LARGE OBJECT, so A_NOTE now has TEXT as a clob
		// too.
		assertEquals("CHARACTER LARGE OBJECT",
				value("select data_type from information_schema.columns where table_name = 'A_NOTE' and column_name = 'TEXT'"));
	}
}
