/*
 * Drives the report-creation dialog of the example asset app through a web client session, each
 * test on its own database. Tests set dialog values with send, then fire createuserreport through
 * run with a preset answer: -1 when no question is pending, or YES or NO to one. They read the
 * outcome from the app's spawnreport map, the HTTP session map, the page stack, message boxes or
 * stored REPORT rows. sql writes rows straight to the database, and restart restarts the server on
 * the same database with overridden settings, so configuration checks can be hit mid-session.
 */
package psdi.webclient;

import static org.junit.jupiter.api.Assertions.*;
import static psdi.webclient.example.WebClientExample.send;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.webclient.example.WebClientExample;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

class CreateReportBeanTest {
	// The answers to a question: 2 yes, 4 no.
	private static final int YES = 2;
	private static final int NO = 4;
	/**
	 * Static so the count survives JUnit's new instance per test; each test gets a new database
	 * name (reporttest0, reporttest1, ...) and sees no reports saved by another.
	 */
	private static int databases;
	private WebClientSession wcs;
	private AppInstance app;
	/**
	 * Session attributes handed to the request in open; a transient run stores its report request
	 * here under a reportRequestId key.
	 */
	private final Map<String, Object> httpSession = new HashMap<String, Object>();

	@BeforeEach
	void open() throws Exception {
		wcs = WebClientExample.start("reporttest" + databases++);
		app = wcs.getCurrentApp();
		// The request's context path /web is the prefix of the redirect URL checked in the first
		// test.
		wcs.setRequest(WebClientExample.request("/web", httpSession));
	}

	/**
	 * Parameters bind from index 1 in order. The commit follows each statement, so the row is
	 * stored before the next event reads it.
	 */
	private static void sql(String sql, Object... params) throws Exception {
		Connection con = MXServer.getMXServer().getDBConnection();
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		}
		con.commit();
	}

	/**
	 * Only the three database settings are carried over, so restart() with no arguments drops
	 * earlier overrides such as maxconcurrentrun. Overrides come as name, value pairs; an odd
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	private static void restart(String... properties) throws Exception {
		Properties p = new Properties();
		for (String name : new String[] { "mxe.db.url", "mxe.db.user", "mxe.db.password" })
			p.setProperty(name, MXServer.getMXServer().getProperty(name));
		for (int i = 0; i < properties.length; i += 2)
			p.setProperty(properties[i], properties[i + 1]);
		MXServer.start(p);
	}

	/**
	 * addAll moves every available field into the selected table: 3 selected and 0 available
	 * afterwards.
	 */
	private void newReport(String title) throws Exception {
		send(wcs, "createreport", "CREATEREPT", null);
		send(wcs, "setvalue", "report_title", title);
		send(wcs, "addAll", "CREATEREPT", null);
	}

	/**
	 * Built by hand instead of through send so setMessageReturn can carry the answer to a yes/no
	 * question; the tests expect handleEvent to return 1.
	 */
	private int run(int answer) throws Exception {
		WebClientEvent event = new WebClientEvent("createuserreport", "CREATEREPT", null, wcs);
		event.setMessageReturn(answer);
		return wcs.handleEvent(event);
	}

	/**
	 * Messages read as group#key followed by any parameters, e.g. "reports#qbrPreviewLimit 3".
	 */
	private String error(int answer) {
		return assertThrows(MXException.class, () -> run(answer)).getMessage();
	}

	/**
	 * Counts the stored rows through a fresh set, not what a bean shows.
	 */
	private int count(String object) throws Exception {
		return wcs.getMXSession().getMboSet(object).count();
	}

	@SuppressWarnings("unchecked")
	private String where() {
		return ((Map<String, String>) app.get("spawnreport")).get("where");
	}

	@Test
	void transientRunThenSavedReport() throws Exception {
		newReport("Pumps");
		assertEquals(3, app.getDataBean("selected_field_table").count());
		assertEquals(0, app.getDataBean("available_field_table").count());
		// An unsaved run is transient: its parameters go into the session under
		// reportRequestIdQBR2_ASSET_ plus the request id, not into the redirect, and no REPORT row
		// is written.
		assertEquals(1, run(-1));
		Map<?, ?> spawned = (Map<?, ?>) app.get("spawnreport");
		// Everything up to and including __requestid= is stripped, leaving the generated id so the
		// expected URL can be built with it.
		String requestId = ((String) spawned.get("redir")).replaceAll(".*__requestid=", "");
		assertEquals("/web/report?__report=QBR2&appname=ASSET&__transient=true&__requestid=" + requestId, spawned.get("redir"));
		Map<?, ?> request = (Map<?, ?>) httpSession.get("reportRequestIdQBR2_ASSET_" + requestId);
		assertEquals("1=1", request.get("where"));
		assertEquals("displayWhere=", request.get("paramstring"));
		assertFalse(request.containsKey("redir"));
		assertEquals(0, count("REPORT"));

		// Saving opens reportd1 labelled with the title and sends a requestreportrun event
		// carrying the new report number and where clause.
		send(wcs, "setvalue", "report_savereport", "true");
		assertEquals(1, run(-1));
		assertEquals("reportd1", app.getCurrentPageId());
		assertEquals("Pumps", app.getCurrentPage().getProperty("label"));
		assertEquals("requestreportrun", wcs.getCurrentEvent().getType());
		assertEquals(Map.of("reportnumber", 1, "whereclause", "1=1", "quickprinttype", "", "command", "createreport"),
				wcs.getCurrentEvent().getValue());
		MboSetRemote reports = wcs.getMXSession().getMboSet("REPORT");
		// The saved row has the generated name QBR2, the title, the session user and labelsync
		// true; its design XML lists each selected column.
		assertEquals("QBR2 Pumps wilson true", reports.getMbo(0).getString("reportname") + " " + reports.getMbo(0).getString("title")
				+ " " + reports.getMbo(0).getString("userid") + " " + reports.getMbo(0).getBoolean("labelsync"));
		assertTrue(reports.getMbo(0).getString("design").contains("<column attribute=\"DESCRIPTION\" groupby=\"false\" label=\"Description\""));
		assertEquals(3, count("REPORTADHOCFIELD"));
		// The three fields are stored in both REPORTADHOCFIELD and its _TEMP table.
		assertEquals(3, count("REPORTADHOCFIELD_TEMP"));
	}

	@Test
	void savedRunThatClosesTheWindowClosesTheReportDialog() throws Exception {
		newReport("Pumps");
		send(wcs, "setvalue", "report_savereport", "true");
		send(wcs, "setvalue", "report_closewindow", "true");
		assertEquals(1, run(-1));
		// With closewindow set the create dialog is gone from the stack and its bean removed,
		// leaving the main page and reportd1.
		assertEquals(List.of(app.getMainPage(), app.getPage("reportd1")), app.getPageStack());
		assertNull(app.getDataBean("CREATEREPT"));
	}

	@Test
	void fieldsAreAddedRemovedAndCleared() throws Exception {
		newReport("Pumps");
		DataBean fields = app.getDataBean("selected_field_table");
		fields.setValue(0, "groupby", "true", 0L);
		fields.setValue(1, "sortorder", "1", 0L);
		fields.setValue(1, "columnorder", "7", 0L);
		// Row 0 is grouped and row 1 sorted with column order 7; the removals clear both, and
		// after the refresh row 1 is expected at column order 3.
		send(wcs, "removeGroupFields", "CREATEREPT", null);
		send(wcs, "removeSortFields", "CREATEREPT", null);
		send(wcs, "refresh", "CREATEREPT", null);
		assertFalse(fields.getMbo(0).getBoolean("groupby"));
		assertTrue(fields.getMbo(1).isNull("sortorder"));
		assertEquals(3, fields.getMbo(1).getDouble("columnorder"));
		send(wcs, "setvalue", "report_filterattributename1", "description");
		app.getDataBean("params_table").addrow();
		// Clearing the filter empties params_table and the typed filter attribute name.
		send(wcs, "removeFilterFields", "CREATEREPT", null);
		assertEquals(0, app.getDataBean("params_table").count());
		assertEquals("", app.getDataBean("CREATEREPT").getString("filterattributename1"));
		send(wcs, "removeAll", "CREATEREPT", null);
		assertEquals(0, fields.count());
		assertEquals(3, app.getDataBean("available_field_table").count());
		// With every field removed the run fails with zeroColumnCount.
		assertEquals("reports#zeroColumnCount", error(-1));
	}

	@Test
	void checksStopTheRun() throws Exception {
		newReport("Pumps");
		send(wcs, "setvalue", "report_emailto", "ops@example.com");
		// An email address on an immediate run fails at once.
		assertEquals("reports#noEmailUserForBirtImmediateReport", error(-1));
		send(wcs, "setvalue", "report_emailto", "");
		restart("mxe.report.birt.maxconcurrentrun", "0");
		// With no concurrent runs allowed, the run still returns 1 but only shows a message box
		// and stores no spawnreport.
		assertEquals(1, run(-1));
		assertEquals(List.of("Zero Concurrent Run: reports#zeroConcurrentRun"), wcs.getMessageBoxes());
		assertNull(app.get("spawnreport"));
		restart();
		app.getDataBean("selected_field_table").setValue(2, "reportlabel", "", 0L);
		// A blank label on a selected field stops the run.
		assertEquals("system#null Label", error(-1));
		app.getDataBean("selected_field_table").setValue(2, "reportlabel", "Site", 0L);

		// Past the preview limit (4 assets, limit 3) a transient run stops; a saved one is told and runs no dialog.
		restart("mxe.report.adhoc.previewLimit", "3");
		assertEquals("reports#qbrPreviewLimit 3", error(-1));
		send(wcs, "setvalue", "report_savereport", "true");
		// Message boxes pile up in the session: index 1 is the second box, shown by the setvalue
		// itself, after the concurrent-run box at index 0.
		assertEquals(List.of("reports#qbrSaveWithoutPreview 3"), wcs.getMessageBoxes().subList(1, 2));
		assertEquals(1, run(-1));
		assertEquals("CREATEREPT", app.getCurrentPageId());
		// The saved run stays on CREATEREPT with no report dialog, and the report is stored.
		assertEquals(1, count("REPORT"));
	}

	@Test
	void duplicateTitleAnswers() throws Exception {
		newReport("Pumps");
		send(wcs, "setvalue", "report_savereport", "true");
		// The first save stores QBR2; both dialogs are closed before a second report with the same
		// title.
		run(-1);
		send(wcs, "dialogclose", "reportd1", null);
		send(wcs, "dialogclose", "CREATEREPT", null);

		newReport("Pumps");
		send(wcs, "setvalue", "report_savereport", "true");
		MXApplicationYesNoCancelException question = assertThrows(MXApplicationYesNoCancelException.class, () -> run(-1));
		assertEquals("reports#QBRTitleExists", question.getMessage());
		// NO leaves the existing QBR2 alone; each run asks the question again, so the YES run that
		// follows answers it anew.
		assertEquals(1, run(NO));
		assertEquals("QBR2", wcs.getMXSession().getMboSet("REPORT").getMbo(0).getString("reportname"));
		// Yes: the other report goes, with its fields, and this one is saved.
		assertEquals(1, run(YES));
		assertEquals(1, count("REPORT"));
		assertEquals("QBR4", wcs.getMXSession().getMboSet("REPORT").getMbo(0).getString("reportname"));
		assertEquals(3, count("REPORTADHOCFIELD"));

		// A report inserted directly under another user's id, titled Motors.
		sql("insert into report (reportid, reportname, appname, title, userid) values (?, ?, ?, ?, ?)", 99, "QBR99", "ASSET", "Motors", "smith");
		send(wcs, "dialogclose", "reportd3", null);
		send(wcs, "setvalue", "report_title", "Motors");
		// That title gives an error, not a question.
		assertEquals("reports#BIRTTitleExists", error(-1));

		// Edit mode: a new title is a question; no gives the old title back, yes saves a copy.
		send(wcs, "dialogclose", "CREATEREPT", null);
		// reset makes the list re-read REPORT so the saved report is its current row, which
		// editadhocreport opens.
		app.getDataBean("reportFilesASSET_table").reset();
		send(wcs, "editadhocreport", "CREATEREPT", null);
		send(wcs, "setvalue", "report_title", "Pumps 2");
		// Setting savequery while editing is refused.
		assertThrows(MXException.class, () -> send(wcs, "setvalue", "report_savequery", "true"));
		assertEquals("reports#QBREditSaveAs", assertThrows(MXApplicationYesNoCancelException.class, () -> run(-1)).getMessage());
		assertEquals(1, run(NO));
		assertEquals("Pumps", app.getDataBean("CREATEREPT").getString("title"));
		send(wcs, "setvalue", "report_title", "Pumps 2");
		assertEquals(1, run(YES));
		MboSetRemote reports = wcs.getMXSession().getMboSet("REPORT");
		// A copy QBR7 titled Pumps 2 is added; QBR4 and QBR99 remain, and each saved report keeps
		// three fields, six in all.
		assertEquals("QBR4 Pumps, QBR7 Pumps 2, QBR99 Motors", reports.getMbo(0).getString("reportname") + " " + reports.getMbo(0).getString("title")
				+ ", " + reports.getMbo(1).getString("reportname") + " " + reports.getMbo(1).getString("title") + ", "
				+ reports.getMbo(2).getString("reportname") + " " + reports.getMbo(2).getString("title"));
		assertEquals(6, count("REPORTADHOCFIELD"));
	}

	/**
	 * Narrows the ASSET reports list to one name with an exact-match QBE and opens it in edit
	 * mode, then closes the dialog so the next call starts clean. Returns "" when editing is
	 * allowed, else the exception message.
	 */
	private String edit(String reportname) throws Exception {
		DataBean list = app.getDataBean("reportFilesASSET_table");
		list.setQbe("reportname", "=" + reportname);
		list.reset();
		try {
			send(wcs, "editadhocreport", "CREATEREPT", null);
			send(wcs, "dialogclose", "CREATEREPT", null);
			return "";
		} catch (MXException e) {
			return e.getMessage();
		}
	}

	@Test
	void editChecks() throws Exception {
		// R1 belongs to another user, R2 has a schedule and R3 is granted to a group. R4's
		// changedate is older than that of the MXASSET structure it uses, R5's newer, and R6 names
		// a structure with no maxintobject row.
		String insert = "insert into report (reportid, reportname, appname, title, userid, reportobject, changedate) values (?, ?, ?, ?, ?, ?, ?)";
		sql(insert, 91, "R1", "ASSET", "Others", "smith", null, null);
		sql(insert, 92, "R2", "ASSET", "Scheduled", "WILSON", null, null);
		sql("insert into reportsched (reportname, schedule) values (?, ?)", "R2", "daily");
		sql(insert, 93, "R3", "ASSET", "Shared", "wilson", null, null);
		sql("insert into reportauth (reportname, groupname) values (?, ?)", "R3", "MAINT");
		sql("insert into maxintobject (intobjectname, changedate) values (?, ?)", "MXASSET", "2026-06-01 00:00:00");
		sql(insert, 94, "R4", "ASSET", "On a changed structure", "wilson", "MXASSET", "2026-05-01 00:00:00");
		sql(insert, 95, "R5", "ASSET", "On a structure", "wilson", "MXASSET", "2026-07-01 00:00:00");
		sql(insert, 96, "R6", "ASSET", "On no structure", "wilson", "MXGONE", "2026-07-01 00:00:00");
		assertEquals("reports#cannotEditQbrUnlessOwner", edit("R1"));
		assertEquals("reports#cannotEditScheduledQbr", edit("R2"));
		// Shared reports are edited unless mxe.report.adhoc.editWithGroupAccess is 0.
		assertEquals("", edit("R3"));
		assertEquals("reports#cannotEditQbrWithChangedOS", edit("R4"));
		assertEquals("", edit("R5"));
		assertEquals("reports#cannotEditQbrROSNotFound MXGONE", edit("R6"));
		restart("mxe.report.adhoc.editWithGroupAccess", "0");
		// Once editWithGroupAccess is 0, the group-shared R3 is refused as public.
		assertEquals("reports#cannotEditPublicQbr", edit("R3"));
	}

	@Test
	void whereFromFilterResultsOrSelection() throws Exception {
		newReport("Motors");
		send(wcs, "setvalue", "report_filterattributename1", "description");
		DataBean params = app.getDataBean("params_table");
		params.addrow();
		params.setValue("attributename", "description");
		params.setValue("value", "motor");
		// A filter on description becomes an upper-case like with wildcards on both sides of the
		// upper-cased value.
		run(-1);
		assertEquals("(upper(ASSET.DESCRIPTION) like '%MOTOR%')", where());
		// The filter is removed so the next run takes its where from the results list instead.
		send(wcs, "removeFilterFields", "CREATEREPT", null);

		DataBean results = app.getResultsBean();
		// Two exact matches in the QBE become an or of equalities, qualified by the ASSET table.
		results.setQbe("assetnum", "=1002,=2000");
		run(-1);
		assertEquals("(ASSET.ASSETNUM = '1002' or ASSET.ASSETNUM = '2000')", where());
		// In select mode the rows selected (1002 and 2000) count instead, by their unique ids.
		results.setTableFlag(32768L, true);
		// Toggles rows 0 and 1 of the filtered results, naming the row on each event with setRow.
		for (int row : new int[] { 0, 1 }) {
			WebClientEvent select = new WebClientEvent("toggleselectrow", "results_showlist", null, wcs);
			select.setRow(row);
			wcs.handleEvent(select);
		}
		run(-1);
		assertEquals("ASSET.ASSETID in (3,1)", where());
	}
}
