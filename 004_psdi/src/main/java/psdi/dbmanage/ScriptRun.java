/*
 * Loads a script's statements, either given through setScript or read in order from the sql
 * elements of an XML file, and runs them one by one on the set connection. Before each statement
 * runs, it and then a ";" line are logged as COMMENT entries. The connection and script must be
 * set before run; the logger may be null, and then nothing is logged.
 */
package psdi.dbmanage;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import psdi.dbmanage.statement.Script;
import psdi.dbmanage.taglog.COMMENT;
import psdi.dbmanage.taglog.TaggedLogger;

/**
 * Runs a script's statements on a connection, each written to the log first. lastGoodLine counts
 * the statements that ran.
 */
public class ScriptRun {
	TaggedLogger logger;
	Connection connection;
	Script script;
	boolean developmentMode;
	boolean install;
	int lastGoodLine;

	public void setLogger(TaggedLogger logger) {
		this.logger = logger;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setScript(Script script) {
		this.script = script;
	}

	public void setDevelopmentMode(boolean developmentMode) {
		this.developmentMode = developmentMode;
	}

	public void setInstall(boolean install) {
		this.install = install;
	}

	public int getLastGoodLine() {
		return lastGoodLine;
	}

	/** A .dbc (or _props .xml) script file: XML whose sql elements hold the statements in order. */
	public void giveScriptFile(String fileName) throws Exception {
		File f = new File(fileName);
		script = new Script(f.getName());
		NodeList sql = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("sql");
		for (int i = 0; i < sql.getLength(); i++)
			script.getStatements().add(sql.item(i).getTextContent().trim());
	}

	public void run() throws Exception {
		lastGoodLine = 0;
		for (String sql : script.getStatements()) {
			executeSql(connection, logger, new String[] { sql });
			// Counted only after executeSql returns, so after an exception lastGoodLine tells how
			// many statements completed.
			lastGoodLine++;
		}
	}

	public static void executeSql(Connection con, TaggedLogger logger, String[] sqls) throws Exception {
		// One Statement serves every entry of sqls and is closed even when one fails; entries
		// after a failing one do not run.
		try (Statement st = con.createStatement()) {
			for (String sql : sqls) {
				if (logger != null) {
					logger.log(COMMENT.tag(), new Object[] { sql });
					logger.log(COMMENT.tag(), new Object[] { ";" });
				}
				st.execute(sql);
			}
		}
	}
}
