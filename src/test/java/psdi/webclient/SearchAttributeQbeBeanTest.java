/*
 * Tests the attribute-search dialog that filters an app's results list by specification values.
 * searchAttributes opens the dialog with attribute and value pairs. Tests then send execute,
 * qbecancel, dialogok or clearSearch and read the results bean's rows and complete where. insert
 * writes rows straight to the database in one batch, letting a test push matches past a size
 * threshold or set up data for a CI app built at runtime. Each test starts a new session on its
 * own database.
 */
package psdi.webclient;

import static org.junit.jupiter.api.Assertions.*;
import static psdi.webclient.example.WebClientExample.rows;
import static psdi.webclient.example.WebClientExample.searchAttributes;
import static psdi.webclient.example.WebClientExample.send;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.webclient.beans.assetcat.SearchAttributeQbeBean;
import psdi.webclient.example.WebClientExample;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.session.WebClientSession;

class SearchAttributeQbeBeanTest {
	/**
	 * Static so each test gets a new database name across JUnit's per-test instances.
	 */
	private static int databases;
	private WebClientSession wcs;
	private AppInstance app;
	private DataBean results;

	@BeforeEach
	void open() throws Exception {
		wcs = WebClientExample.start("searchattrtest" + databases++);
		app = wcs.getCurrentApp();
		results = app.getResultsBean();
	}

	/**
	 * The table may carry a column list, e.g. "asset (assetnum, siteid)". The first row sets the
	 * number of marks, so every row must have its length, and at least one row is needed. The
	 * commit follows the batch.
	 */
	private static void insert(String table, String[]... rows) throws Exception {
		Connection con = MXServer.getMXServer().getDBConnection();
		String marks = "?" + ",?".repeat(rows[0].length - 1);
		try (PreparedStatement ps = con.prepareStatement("insert into " + table + " values (" + marks + ")")) {
			for (String[] row : rows) {
				for (int i = 0; i < row.length; i++)
					ps.setString(i + 1, row[i]);
				ps.addBatch();
			}
			ps.executeBatch();
		}
		con.commit();
	}

	@Test
	void searchFiltersTheResultsAndCancelLeavesThem() throws Exception {
		// POWER 5HP with PUMPTYPE left empty matches 1001 alone; execute closes the dialog and
		// removes its bean.
		searchAttributes(wcs, "POWER", "5HP", "PUMPTYPE", null);
		send(wcs, "execute", "searchattr", null);
		assertEquals("1001", rows(results));
		assertSame(app.getMainPage(), app.getCurrentPage());
		assertNull(app.getDataBean("searchattr"));

		searchAttributes(wcs, "PUMPTYPE", "CENTRIFUGAL");
		// Cancel keeps the earlier results even though the new criterion would match 1001 and
		// 1003.
		send(wcs, "qbecancel", "searchattr", null);
		assertEquals("1001", rows(results));
		assertSame(app.getMainPage(), app.getCurrentPage());

		searchAttributes(wcs, "PUMPTYPE", "CENTRIFUGAL");
		send(wcs, "execute", "searchattr", null);
		assertEquals("1001,1003", rows(results));
		assertTrue(wcs.getMessageBoxes().isEmpty());
	}

	@Test
	void okClosesTheSearchDialogAlone() throws Exception {
		searchAttributes(wcs, "POWER", "50HP");
		// OK with 50HP closes only the search dialog; the second OK shows the results it applies.
		send(wcs, "dialogok", "searchattr", null);
		assertEquals(List.of(app.getMainPage()), app.getPageStack());
		searchAttributes(wcs, "PUMPTYPE", "CENTRIFUGAL");
		send(wcs, "dialogok", "searchattr", null);
		assertEquals("1001,1003", rows(results));
	}

	@Test
	void clearSearchEmptiesTheRows() throws Exception {
		searchAttributes(wcs, "POWER", "5HP", "PUMPTYPE", null, "COLOR", "RED");
		DataBean dialog = app.getDataBean("searchattr");
		assertEquals(3, dialog.count());
		// clearSearch removes all three criterion rows.
		send(wcs, "clearSearch", "searchattr", null);
		assertEquals(0, dialog.count());
	}

	@Test
	void noCriterionShowsAllRowsAgainAndNoMatchIsTold() throws Exception {
		searchAttributes(wcs, "POWER", "50HP");
		send(wcs, "execute", "searchattr", null);
		assertEquals("2000", rows(results));
		// A row without an attribute is no criterion: " 1=1 " becomes the where, the old QBE goes.
		searchAttributes(wcs, null, "5HP");
		send(wcs, "execute", "searchattr", null);
		assertEquals("1001,1002,1003,2000", rows(results));
		assertEquals(" 1=1 ", results.getMboSet().getCompleteWhere());
		searchAttributes(wcs, "POWER", "7HP");
		send(wcs, "execute", "searchattr", null);
		assertEquals("", rows(results));
		// When no asset matches, the results are empty and the user is told with system#norecords.
		assertEquals(List.of("system#norecords"), wcs.getMessageBoxes());
	}

	@Test
	void pastFiveThousandMatchesTheWhereItselfFilters() throws Exception {
		List<String[]> assets = new ArrayList<String[]>();
		List<String[]> specs = new ArrayList<String[]>();
		// 4998 new assets plus 1001 and 1002 give exactly 5000 matches for POWER 5HP.
		for (int i = 0; i < 4998; i++) {
			assets.add(new String[] { "A" + i, "BEDFORD" });
			specs.add(new String[] { "A" + i, "BEDFORD", "POWER", "5HP" });
		}
		insert("asset (assetnum, siteid)", assets.toArray(new String[0][]));
		insert("assetspec", specs.toArray(new String[0][]));
		// With 1001 and 1002, 5000 matches: a QBE of their asset numbers.
		searchAttributes(wcs, "POWER", "5HP");
		send(wcs, "execute", "searchattr", null);
		assertEquals(5000, results.count());
		// Up to 5000 matches the where is an or-list of asset numbers; one more, at 5001, switches
		// it to an exists subquery on assetspec.
		assertTrue(results.getMboSet().getCompleteWhere().startsWith("(ASSETNUM = '1001' or ASSETNUM = '1002' or ASSETNUM = 'A0'"));
		insert("asset (assetnum, siteid)", new String[] { "B", "BEDFORD" });
		insert("assetspec", new String[] { "B", "BEDFORD", "POWER", "5HP" });
		searchAttributes(wcs, "POWER", "5HP");
		send(wcs, "execute", "searchattr", null);
		assertEquals(5001, results.count());
		assertTrue(results.getMboSet().getCompleteWhere().startsWith("exists (select 1 from assetspec s"));
	}

	@Test
	void ciSearchTakesRelatedAttributesAndTheResultsWhere() throws Exception {
		// C1 and C2 both have OS; only C1 is related to C3, which has RAM 16GB, so only C1 meets
		// both the own-attribute and the related-attribute criteria.
		insert("ci", new String[] { "C1", "Web server" }, new String[] { "C2", "Mail server" }, new String[] { "C3", "Host" });
		insert("cispec", new String[] { "C1", "OS", "LINUX" }, new String[] { "C2", "OS", "LINUX" },
				new String[] { "C3", "RAM", "16GB" });
		insert("cirelation", new String[] { "C1", "C3" });
		AppInstance ci = new AppInstance(wcs, "ci");
		wcs.setCurrentApp(ci);
		// A CI app is assembled by hand: a main page with an AppBean on CI, an actions button, a
		// results table and a search dialog with two SEARCHATTRIBUTE tables.
		PageInstance main = ci.addPage("ci");
		main.setProperty("beanclass", "psdi.webclient.system.beans.AppBean");
		main.setProperty("mboname", "CI");
		main.createRuntimeControlInstance("actions", "pushbutton", main);
		main.createRuntimeControlInstance("results_showlist", "table", main).setProperty("mboname", "CI");
		PageInstance search = WebClientExample.addSearchDialog(ci);
		for (String table : new String[] { "SEARCHATCI_table", "RelAttribute_table" })
			search.createRuntimeControlInstance(table, "table", search).setProperty("mboname", "SEARCHATTRIBUTE");
		wcs.loadPage("ci");
		DataBean ciResults = ci.getDataBean("results_showlist");
		// Names the table the search filters; its QBE bounds the search in the second loop.
		ci.getAppBean().setResultsBean(ciResults);

		for (String qbe : new String[] { "", "=C2" }) {
			ciResults.setQbe("cinum", qbe);
			send(wcs, "searchattr", "actions", null);
			ci.getDataBean("SEARCHATCI_table").addrow();
			ci.getDataBean("SEARCHATCI_table").setValue("assetattrid", "OS");
			ci.getDataBean("RelAttribute_table").addrow();
			ci.getDataBean("RelAttribute_table").setValue("assetattrid", "RAM");
			ci.getDataBean("RelAttribute_table").setValue("alnvalue", "16GB");
			// The dialog's own rows are not read on the CI path.
			send(wcs, "newrow", "searchattr", null);
			send(wcs, "setvalue", "search_assetattrid", "COLOR");
			send(wcs, "execute", "searchattr", null);
			// Within results of C2 alone the same search finds nothing.
			assertEquals(qbe.isEmpty() ? "C1" : "", ciResults.getString("cinum"));
			assertEquals(qbe.isEmpty() ? 1 : 0, ciResults.count());
		}
	}

	@Test
	void keyAttributeAndValuesSearched() throws Exception {
		send(wcs, "searchattr", "actions", null);
		SearchAttributeQbeBean bean = (SearchAttributeQbeBean) app.getDataBean("searchattr");
		MboSetRemote assets = wcs.getMXSession().getMboSet("ASSET");
		// SITEID, ORGID and ITEMSETID are passed over after the first key; else the first key.
		assertEquals("ASSETNUM", bean.getMyKeyAttribute(assets));
		assertEquals("TARGETCI", bean.getMyKeyAttribute(wcs.getMXSession().getMboSet("CIRELATION")));
		assertEquals("CINUM", bean.getMyKeyAttribute(wcs.getMXSession().getMboSet("CI")));

		assets.setWhere("parent = '1001'");
		// The values found become an exact-match QBE list, e.g. the children 1002 and 1003 of 1001
		// give "=1002,=1003"; with no rows the result is "= ".
		assertEquals("=1002,=1003", bean.getAllValuesSearched("assetnum", assets));
		assets.setWhere("parent = '1002'");
		assets.reset();
		assertEquals("= ", bean.getAllValuesSearched("assetnum", assets));
		// Another object's values count only where the app's table has them too.
		insert("invreserve", new String[] { "R2", "PUMP", "9999", null, "BEDFORD" });
		MboSetRemote reservations = wcs.getMXSession().getMboSet("INVRESERVE");
		reservations.setWhere("siteid = 'BEDFORD'");
		// The added reservation row's value is left out, leaving 1001.
		assertEquals("=1001", bean.getAllValuesSearched("assetnum", reservations));
	}
}
