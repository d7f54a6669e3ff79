/*
 * Drives UpdateDB end to end against a fresh in-memory H2 database in Oracle mode, with a
 * temporary Maximo root holding maximo.properties, script folders and product XML files written by
 * each test. Each test seeds tables with sql, writes files with file and product, then calls run,
 * which sets UpdateDB up as its main entry would and stops after loadScriptInfo; results are read
 * back with value through the test's own connection. Class extensions are checked by pointing
 * BCEL's global Repository at copies of the nested classes Base, Mid and Top under classes, which
 * the run rewrites in place, and reading their superclass back with superOf.
 */
package psdi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.apache.bcel.Repository;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.SyntheticRepository;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psdi.configure.Util;

/** UpdateDB's products, test fixes, class extensions and finishing steps. */
class UpdateDBProductTest {
	/**
	 * Counter that gives each test's database a new name, so no test sees rows left by another; it
	 * is static because JUnit creates a new instance for each test.
	 */
	static int dbs = 0;
	/**
	 * Root folder handed to UpdateDB, both through getRootDirectory and through the -k option.
	 */
	@TempDir
	Path root;
	/**
	 * Folder of class-file copies that UpdateDB rewrites; the rewrite test loads the changed
	 * classes back from here.
	 */
	@TempDir
	Path classes;
	String url;
	Connection con;

	/** The classes that the products extend; the run rewrites copies of them under classes. */
	public static class Base {
		public String who() {
			return "base";
		}
	}

	/**
	 * Mid starts as a direct subclass of Object; the product test makes it extend Base, and the
	 * rewrite test moves it to Base and then back to Object.
	 */
	public static class Mid implements java.rmi.Remote {
		public Mid() {
			super();
		}
	}

	/**
	 * Top also starts under Object; aext's extension, which names no extends, ends up putting it
	 * under Mid.
	 */
	public static class Top implements java.rmi.Remote {
	}

	/**
	 * Binary-name prefix of the nested classes, the form that class files and BCEL use; superOf
	 * strips it so asserts can name just Base or Mid.
	 */
	static final String PKG = "psdi.tools.UpdateDBProductTest$";

	@BeforeEach
	void database() throws Exception {
		// MODE=Oracle lets the schema use types such as varchar2 and number, NON_KEYWORDS=VALUE
		// allows value as a column name, and DB_CLOSE_DELAY=-1 keeps the database alive between
		// connections, so the connections UpdateDB opens from maximo.properties reach the same
		// data.
		url = "jdbc:h2:mem:updatedbproduct" + (++dbs) + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
		con = DriverManager.getConnection(url, "maximo", "maximo");
		// MAXUPG at V7504-0 leaves the core script V7504_01 below still to run.
		sql("runscript from 'classpath:/updatedb-schema.sql'",
				"insert into maxvars (varname, varvalue, maxvarsid) values ('MAXUPG', 'V7504-0', 1)");
		// The core script creates note, which the product scripts of the first test insert into.
		file("en/script/V7504_01.sql", "create table note (id number, text varchar2(40));");
		// UpdateDB reads its driver and URL from this file under the root, which points it at this
		// test's database.
		file("maximo.properties", "mxe.db.driver=org.h2.Driver\nmxe.db.url=" + url + "\n");
		// Copies the compiled nested classes out of the test class path, so that the run has
		// copies to rewrite.
		for (String c : new String[] { "Base", "Mid", "Top" })
			try (InputStream in = getClass().getResourceAsStream("UpdateDBProductTest$" + c + ".class")) {
				Files.createDirectories(classes.resolve("psdi/tools"));
				Files.copy(in, classes.resolve("psdi/tools/UpdateDBProductTest$" + c + ".class"));
			}
		// a jar ahead of the classes, as in the system class path (the JDK's modules)
		String cp = System.getProperty("java.class.path");
		// The first jar on the test class path; the setup needs at least one, because get throws
		// when none is found.
		String jar = Arrays.stream(cp.split(File.pathSeparator)).filter(j -> j.endsWith(".jar")).findFirst().get();
		// classes comes before the full test class path, so BCEL finds the copies of Base, Mid and
		// Top there before the compiled originals.
		Repository.setRepository(SyntheticRepository.getInstance(
				new ClassPath(jar + File.pathSeparator + classes + File.pathSeparator + cp)));
	}

	@AfterEach
	void close() throws Exception {
		// Puts back a default repository so that later lookups do not go to this test's temporary
		// folder.
		Repository.setRepository(SyntheticRepository.getInstance());
		// Only the connection closes; the database lives on because of DB_CLOSE_DELAY, but the
		// next test uses a new name.
		con.close();
	}

	/**
	 * Runs the statements in order on one Statement; the first one that fails throws, and the rest
	 * are not run.
	 */
	void sql(String... stmts) throws Exception {
		try (Statement st = con.createStatement()) {
			for (String s : stmts)
				st.execute(s);
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when there are no rows, so
	 * null can mean either an empty result or a null value.
	 */
	String value(String query) throws Exception {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Writes the text to a path under root, creating any missing parent folders first.
	 */
	void file(String name, String text) throws Exception {
		Files.createDirectories(root.resolve(name).getParent());
		Files.writeString(root.resolve(name), text);
	}

	void product(String file, String depends, String dbversion, String extensions) throws Exception {
		file("product/" + file + ".xml", "<product><name>" + file.toUpperCase() + "</name><depends>" + depends
				+ "</depends><dbmaxvarname>" + file.toUpperCase() + "</dbmaxvarname><dbversion>" + dbversion
				+ "</dbversion><lastdbversion>V7503-9</lastdbversion><dbscripts>" + file + "</dbscripts>"
				+ "<major>7</major><minor>5</minor><modlevel>0</modlevel><patch>4</patch><hotfixlevel>HF1</hotfixlevel>"
				+ "<extensions>" + extensions + "</extensions></product>");
	}

	/**
	 * Makes an UpdateDB configured as main would: -k is the root, -d the log folder, -v is 1, and
	 * each option is split after its first two characters, so "-r2" gives key -r and value 2.
	 */
	UpdateDB updateDB(String... options) throws Exception {
		// getRootDirectory is overridden so that paths UpdateDB builds from its root point into
		// the temporary folder.
		UpdateDB u = new UpdateDB() {
			public String getRootDirectory() {
				return root.toString();
			}
		};
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("-k", root.toString());
		params.put("-d", root.resolve("log").toString());
		params.put("-v", "1");
		for (String o : options)
			params.put(o.substring(0, 2), o.substring(2));
		u.setup(params);
		// Opens the log under -d; tests read it back as the file whose name starts with Updatedb.
		u.setupLogfile();
		return u;
	}

	/** Runs the update as main does, up to the end of loadScriptInfo; dbIn adjusts the Util. */
	UpdateDB run(Consumer<Util> dbIn, String... options) throws Exception {
		UpdateDB u = updateDB(options);
		// The connection comes from UpdateDB and is closed once loadScriptInfo returns or throws.
		try (Connection c = u.getConnection()) {
			// util has to be set before loadScriptInfo runs, and dbIn receives it first, so a test
			// can change fields such as dbIn.
			u.util = new Util(c, null, null);
			dbIn.accept(u.util);
			u.loadScriptInfo(c);
		}
		return u;
	}

	String superOf(String c) throws Exception {
		// Looks the class up in the BCEL repository and returns its superclass with PKG removed,
		// so ...$Base gives Base while java.lang.Object comes back whole.
		return Repository.lookupClass(PKG + c).getSuperclassName().replace(PKG, "");
	}

	@Test
	void productsRunInDependencyOrderWithTheirScriptsTestFixesAndExtensions() throws Exception {
		// DEMOASSET starts with the class old in both tables, to be replaced by the last class of
		// the extension chain.
		sql("insert into maxobject (objectname, classname) values ('DEMOASSET', 'old')",
				"insert into maxobjectcfg (objectname, classname) values ('DEMOASSET', 'old')");
		// aext sorts first by name and depends on zbase and on gone, which no product provides;
		// its Top extension names no extends.
		product("aext", "zbase,gone", "V7504-1", "<mboset objectname=\"demoasset\">" + PKG + "Top</mboset>");
		// zbase has no dependencies and makes Mid extend Base for the same object.
		product("zbase", "", "V7504-2", "<mboset objectname=\"demoasset\" extends=\"" + PKG + "Base\">" + PKG
				+ "Mid</mboset>");
		file("en/zbase/V7504_01.sql", "insert into note values (1, 'zbase');");
		file("en/zbase/V7504_02.sql", "insert into note values (2, 'zbase');");
		file("en/aext/V7504_01.sql", "insert into note values (3, 'aext');");
		// A test-fix file named after the product; its single fix becomes one maxtestfix row.
		file("testfix/zbase.xml", "<fixes><fix><apar>IJ001</apar><filenames>a.class</filenames>"
				+ "<remarks>fixed</remarks><mm-dd-yyyy>01-02-2014</mm-dd-yyyy></fix></fixes>");
		// The core script and both products run in one pass, and the consumer changes nothing.
		run(u -> {
		});
		// Ids 1 and 2 from zbase come before 3 from aext even though aext sorts first, so the
		// order follows depends.
		assertEquals("zbase,zbase,aext", value("select listagg(text, ',') within group (order by id) from note"));
		// zbase ran both of its scripts, up to its dbversion V7504-2.
		assertEquals("V7504-2", value("select varvalue from maxvars where varname = 'ZBASE'"));
		File[] logs = root.resolve("log").toFile().listFiles((d, n) -> n.startsWith("Updatedb"));
		// The absent dependency gone is only logged; aext still runs and reaches V7504-1.
		assertTrue(Files.readString(logs[0].toPath()).contains("Product aext depends on gone, which is not installed."));
		assertEquals("V7504-1", value("select varvalue from maxvars where varname = 'AEXT'"));
		assertEquals("ZBASE 7.5.0.4 HF1 IJ001 fixed 01-02-2014 a.class", value(
				"select product||' '||version||' '||hflevel||' '||aparnum||' '||remarks||' '||fixeddate||' '||filenames from maxtestfix"));
		// Mid now extends Base as zbase asked, and Top, which gave no extends, was put under Mid,
		// the class before it in the chain.
		assertEquals("Base", superOf("Mid"));
		assertEquals("Mid", superOf("Top"));
		// Both object tables end up with Top, the last class of the chain.
		assertEquals(PKG + "Top", value("select classname from maxobject"));
		assertEquals(PKG + "Top", value("select classname from maxobjectcfg"));
	}

	@Test
	void rewritesAClassToExtendAnotherAndBack() throws Exception {
		// Nothing runs here; the class rewrites are called directly on the copies under classes.
		UpdateDB u = updateDB();
		// Rewrites the copy of Mid in place so that it extends Base.
		u.UpdateClassFile(PKG + "Mid", PKG + "Base", null);
		// A loader with no parent and only classes on its path, so Mid comes from the rewritten
		// copy and Base from the copy beside it, not from the test's own class path.
		ClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, null);
		Object mid = loader.loadClass(PKG + "Mid").getConstructor().newInstance();
		// who is declared only on Base, so the call answers base only through the new superclass.
		assertEquals("base", mid.getClass().getMethod("who").invoke(mid));
		// Builds the shape that undoClassExtensionForFirstClass takes: type mbo, then object
		// DEMOASSET, then an ordered chain from class to extend-from, here Mid with none.
		LinkedHashMap<String, String> chain = new LinkedHashMap<String, String>();
		chain.put(PKG + "Mid", null);
		HashMap<String, LinkedHashMap<String, String>> objects = new HashMap<String, LinkedHashMap<String, String>>();
		objects.put("DEMOASSET", chain);
		HashMap<String, HashMap<String, LinkedHashMap<String, String>>> types = new HashMap<String, HashMap<String, LinkedHashMap<String, String>>>();
		types.put("mbo", objects);
		// with no extend-from the class goes back to the superclass of the chain: Base, unchanged
		u.undoClassExtensionForFirstClass(types);
		assertEquals("Base", superOf("Mid"));
		// java.lang.Object is accepted as a target too; superOf leaves its name whole because it
		// has no PKG prefix.
		u.UpdateClassFile(PKG + "Mid", "java.lang.Object", null);
		assertEquals("java.lang.Object", superOf("Mid"));
		// A new loader is needed, since the first one has already defined the old Mid and would
		// return that.
		loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, null);
		assertEquals(Object.class, loader.loadClass(PKG + "Mid").getSuperclass());
	}

	@Test
	void finishingStepsWriteTheirRows() throws Exception {
		// Seeds one of each thing a product extension or finishing step touches: a table with an
		// autoselect view over it, classes for OTHER and OTHERSVC, two presentations, a signature
		// option at id 5 with a German translation, and its menu entry.
		sql("create table demoasset (assetnum varchar2(12), status varchar2(10))",
				"create view demoview as select demoasset.assetnum from demoasset",
				"insert into maxobject (objectname, classname) values ('DEMOVIEW', null)",
				"insert into maxobject (objectname, classname) values ('OTHER', 'old')",
				"insert into maxobjectcfg (objectname, classname) values ('OTHER', 'old')",
				"insert into maxview (viewname, viewselect, viewfrom, autoselect) values ('DEMOVIEW', 'demoasset.assetnum', 'demoasset', 1)",
				"insert into maxattribute (objectname, attributename) values ('DEMOASSET', 'STATUS')",
				"insert into maxattributecfg (objectname, attributename) values ('DEMOASSET', 'STATUS')",
				"insert into maxservice values ('DEMO', 'old')", "insert into maxservice values ('OTHERSVC', 'old')",
				"insert into maxpresentation (app, presentation) values ('DEMOAPP', '<presentation id=\"demoapp\" label=\"a&lt;b\">"
						+ "<section id=\"s\"><sectionrow/><table id=\"t\"/></section></presentation>')",
				"insert into maxpresentation (app, presentation) values ('DEMOAPP2', '<presentation id=\"demoapp2\"><section id=\"s\"/></presentation>')",
				"insert into sigoption (sigoptionid, app, optionname, description, langcode) values (5, 'DEMOAPP', 'READ', 'Read', 'EN')",
				"insert into l_sigoption values (1, 5, 'Lesen', 'DE')",
				"insert into maxmenu (maxmenuid, menutype, moduleapp, elementtype, keyvalue, position, subposition, visible)"
						+ " values (1, 'APPMENU', 'DEMOAPP', 'OPTION', 'READ', 10, 0, 1)");
		// classnames.dat and services.dat in the core script folder set the classes of OTHER and
		// OTHERSVC.
		file("en/script/classnames.dat", "[TABLES]\nOTHER;psdi.app.Other\n");
		file("en/script/services.dat", "[SERVICES]\nOTHERSVC;psdi.app.OtherService\n");
		// A core script after V7504_01 adds description to demoasset, which the view must pick up.
		file("en/script/V7504_02.sql", "alter table demoasset add description varchar2(40);");
		// Shared ending for the field, service and bean opening tags: it names Base as extends and
		// closes the tag, so each body names Mid.
		String base = " extends=\"" + PKG + "Base\">" + PKG + "Mid";
		// One product with each extension kind, plus an xmlextend that carries DEMOAPP's changes,
		// its READ option and its menu entry over to DEMOAPP2.
		product("demo", "", "V7504-0", "<field objectname=\"demoasset\" attributename=\"status\"" + base + "</field>"
				+ "<service servicename=\"demo\"" + base + "</service><bean app=\"demoapp\" controlid=\"t\"" + base
				+ "</bean><xmlextend extendapp=\"DEMOAPP2\" baseapp=\"DEMOAPP\" source=\"demo\">"
				+ "<sigoption app=\"demoapp2\" optionname=\"read\"/><maxmenu moduleapp=\"demoapp2\" menutype=\"appmenu\""
				+ " elementtype=\"option\" keyvalue=\"read\"/></xmlextend>");
		// A screen script in the product's folder that adds a textbox with id added to section s
		// of DEMOAPP.
		file("en/demo/screen.mxs", "<updatescript><app id=\"demoapp\"><add control=\"textbox\" container=\"s\">"
				+ "<setproperty name=\"id\" value=\"added\"/></add></app></updatescript>");
		run(u -> {
		});
		// The field extension lands in maxattributecfg and the service extension in maxservice.
		assertEquals(PKG + "Mid", value("select classname from maxattributecfg where attributename = 'STATUS'"));
		assertEquals(PKG + "Mid", value("select classname from maxservice where servicename = 'DEMO'"));
		String pres = value("select presentation from maxpresentation where app = 'DEMOAPP'");
		// The bean class is set on control t, and the escaped label stays escaped.
		assertTrue(pres.contains("label=\"a&lt;b\"") && pres.contains("<table beanclass=\"" + PKG + "Mid\" id=\"t\"/>"), pres);
		// The autoselect view's select list is built from every column of demoasset, including
		// description added by V7504_02.
		assertEquals("demoasset.assetnum, demoasset.status, demoasset.description",
				value("select viewselect from maxview where viewname = 'DEMOVIEW'"));
		// value gives null here because the table is empty; the query itself only parses once the
		// view has description.
		assertNull(value("select description from demoview")); // the view was made anew with the column
		assertEquals("psdi.app.Other", value("select classname from maxobjectcfg where objectname = 'OTHER'"));
		assertEquals("psdi.app.OtherService", value("select classname from maxservice where servicename = 'OTHERSVC'"));
		// DEMOAPP2 received the added textbox through the xmlextend.
		assertTrue(value("select presentation from maxpresentation where app = 'DEMOAPP2'").contains("id=\"added\""));
		// productupdate records that screen.mxs of demo was applied from DEMOAPP to DEMOAPP2.
		assertEquals("demo demo DEMOAPP2 DEMOAPP screen.mxs",
				value("select sourceproduct||' '||targetproduct||' '||extendattr||' '||baseattr||' '||installvalue from productupdate"));
		// the sequence was moved past the highest id before the new option took its key
		assertEquals("6 Read Lesen", value("select s.sigoptionid||' '||s.description||' '||l.description from sigoption s"
				+ " join l_sigoption l on l.ownerid = s.sigoptionid where s.app = 'DEMOAPP2'"));
		// The copied menu entry keeps position 10 and subposition 0.
		assertEquals("10 0", value("select position||' '||subposition from maxmenu where moduleapp = 'DEMOAPP2'"));
		// a second run applies each file once
		run(u -> {
		});
		assertEquals("1", value("select count(*) from productupdate"));
	}

	@Test
	void beanClassGoesToTheControlKeptOfARepeatedId() throws Exception {
		// DEMOAPP has two tables that share the id t.
		sql("insert into maxpresentation (app, presentation) values ('DEMOAPP', '<presentation id=\"demoapp\">"
				+ "<section id=\"s\"><table id=\"t\"/><table id=\"t\"/></section></presentation>')");
		product("demo", "", "V7504-0", "<bean app=\"demoapp\" controlid=\"t\" extends=\"" + PKG + "Base\">" + PKG + "Mid</bean>");
		// demo's script folder exists but holds no scripts.
		Files.createDirectories(root.resolve("en/demo"));
		run(u -> {
		});
		String pres = value("select presentation from maxpresentation");
		// The saved presentation holds a table t with the bean class set.
		assertTrue(pres.contains("<table beanclass=\"" + PKG + "Mid\" id=\"t\"/>"), pres);
	}

	@Test
	void textSearchScriptFilesAndSearchTypeOnDb2() throws Exception {
		// TEXT is a value of the SEARCHTYPE domain, and DESCRIPTION of DEMOASSET uses it.
		sql("insert into alndomain values ('SEARCHTYPE', 'TEXT', 1)","insert into maxobject (objectname) values ('DEMOASSET')", "insert into maxtable values ('DEMOASSET', 1)",
				"insert into maxtablecfg values ('DEMOASSET', 1)",
				"insert into maxattribute (objectname, attributename, searchtype) values ('DEMOASSET', 'DESCRIPTION', 'TEXT')");
		// dbIn 3 together with option -z makes the run write db2ts scripts into the log folder.
		run(u -> u.dbIn = 3, "-z");
		String sh = Files.readString(root.resolve("log/db2text_updatedb.sh"));
		// Index names join object and attribute and add _TS, so DEMOASSET.DESCRIPTION gives
		// DEMOASSET_DESCRIPTION_TS; the script creates the index and then alters it.
		assertTrue(sh.startsWith("#!/bin/sh") && sh.contains("db2ts \"CREATE INDEX DEMOASSET_DESCRIPTION_TS FOR TEXT ON DEMOASSET(DESCRIPTION)\"")
				&& sh.contains("db2ts \"ALTER INDEX DEMOASSET_DESCRIPTION_TS FOR TEXT"), sh);
		assertTrue(Files.readString(root.resolve("log/db2text_updatedb.bat")).startsWith("db2 connect to"));
		// While TEXT is still in the domain, the attribute keeps its search type.
		assertEquals("TEXT", value("select searchtype from maxattribute"));
		// no TEXT in the SEARCHTYPE domain: text search is turned off
		sql("delete from alndomain");
		run(u -> u.dbIn = 3);
		// Without TEXT the attribute falls back to WILDCARD, and the table's text search flag
		// becomes 0.
		assertEquals("WILDCARD", value("select searchtype from maxattribute"));
		assertEquals("0", value("select textsearchenabled from maxtablecfg"));
	}

	@Test
	void versionCompatibilityAndReleaseOrder() throws Exception {
		UpdateDB u = updateDB();
		// Against the list V7100,V7500*V7600 the first three pairs are accepted, and V7116-1 to
		// V7600-9 is refused.
		u.checkVersionCompatible("p", "V7600-1", "V7600-9", "V7100,V7500*V7600");
		u.checkVersionCompatible("p", "V7000-1", "V7600-9", "V7100,V7500*V7600");
		u.checkVersionCompatible("p", "V7500-1", "V7700-9", "V7100,V7500*V7600");
		assertThrows(Exception.class, () -> u.checkVersionCompatible("p", "V7116-1", "V7600-9", "V7100,V7500*V7600"));
		// releases run in version order from the stored one; 7.1.1.10 comes after 7.1.1.9
		sql("create table note (id number, text varchar2(40))",
				"insert into maxvars (varname, varvalue, maxvarsid) values ('P', 'V7119-0', 2)");
		// Each script inserts a row whose id is the row count before it, so ids 0, 1 and 2 record
		// the order in which the releases ran.
		for (String r : new String[] { "7119", "71110", "7200" })
			file("en/p/V" + r + "_01.sql", "insert into note values ((select count(*) from note), 'V" + r + "');");
		try (Connection c = u.getConnection()) {
			u.util = new Util(c, null, null);
			// Stored version V7119-0, target V7200-1, with V7119 and V71110 as the releases in
			// between.
			u.sortReleasesByVersionAndProcess(c, "p", "P", "V7119-0", "V7200-1", new String[] { "V7119-1", "V71110-1" }, "p", "PHF", null);
		}
		assertEquals("V7119,V71110,V7200", value("select listagg(text, ',') within group (order by id) from note"));
		// P ends at the target, V7200-1.
		assertEquals("V7200-1", value("select varvalue from maxvars where varname = 'P'"));
	}

	@Test
	void newAutoselectViewIsMade() throws Exception {
		// NOTEVIEW has a from clause and autoselect set, but no select list.
		sql("insert into maxobject (objectname) values ('NOTEVIEW')",
				"insert into maxview (viewname, viewfrom, autoselect) values ('NOTEVIEW', 'note', 1)");
		run(u -> {
		});
		// The select list is made from note's columns and the view is created; it is empty because
		// note has no rows.
		assertEquals("note.id, note.text", value("select viewselect from maxview"));
		assertEquals("0", value("select count(*) from noteview"));
	}
}
