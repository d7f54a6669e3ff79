/*
 * Tests controls and dialogs of the example asset app: where the source-asset dialogs take their
 * asset from, how the downtime dialog totals hours, and how sections, table rows and comboboxes
 * build and render. It also checks row selection flags. Each test starts a new session on its own
 * database and works on the main page's controls directly or through send events. source and
 * reportDowntime wrap a whole dialog sequence, and totalDowntime reads the stored total back.
 */
package psdi.webclient;

import static org.junit.jupiter.api.Assertions.*;
import static psdi.webclient.example.WebClientExample.rows;
import static psdi.webclient.example.WebClientExample.send;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import psdi.mbo.MboSetRemote;
import psdi.webclient.controls.Section;
import psdi.webclient.controls.TableEmptyRow;
import psdi.webclient.controls.TableRow;
import psdi.webclient.example.WebClientExample;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

class WebClientTest {
	/**
	 * Static so each test gets a new database name across JUnit's per-test instances.
	 */
	private static int databases;
	private WebClientSession wcs;
	private AppInstance app;
	private PageInstance main;

	@BeforeEach
	void open() throws Exception {
		wcs = WebClientExample.start("webclienttest" + databases++);
		app = wcs.getCurrentApp();
		main = app.getMainPage();
	}

	/**
	 * Returns the dialog's rows as a comma-separated list; closing the dialog returns to the main
	 * page for the next call.
	 */
	private String source(String dialog, String from, Object value) throws Exception {
		send(wcs, dialog, from, value);
		String assets = rows(app.getDataBean(dialog));
		send(wcs, "dialogclose", dialog, null);
		return assets;
	}

	@Test
	void sourceAssetComesFromWhereTheEventPoints() throws Exception {
		// From actions the current asset 1001 is used; a map value naming an asset number takes
		// precedence, and with no value the text box's asset, 2000, is used.
		assertEquals("1001", source("sourceasset", "actions", null));
		assertEquals("1003", source("sourceasset", "parent_tb", Map.of("assetnum", "1003")));
		assertEquals("2000", source("sourceasset", "parent_tb_text", null));
		// Only a String parameter counts; the component's attribute is read instead.
		assertEquals("2000", source("sourceasset", "parent_tb_text", Map.of("assetnum", 1003)));
		// The reserve bean's rotating asset wins over the component's attribute (itemnum).
		assertEquals("1002", source("sourceasset", "item_tb_text", null));
		assertEquals("1002,1003", source("sourcechildren", "actions", null));
		assertEquals("1002,1003", source("sourcechildren", "parent_tb", Map.of("assetnum", "1001")));
	}

	/**
	 * Walks the set by index until getMbo returns null. -1 marks an asset not found, so it cannot
	 * be mistaken for a zero total.
	 */
	private double totalDowntime(String assetnum) throws Exception {
		MboSetRemote assets = wcs.getMXSession().getMboSet("ASSET");
		for (int i = 0; assets.getMbo(i) != null; i++) {
			if (assets.getMbo(i).getString("assetnum").equals(assetnum))
				return assets.getMbo(i).getDouble("totdowntime");
		}
		return -1;
	}

	/**
	 * The dialog opens from the given component with the given value, then its start, end and code
	 * are filled in and confirmed.
	 */
	private void reportDowntime(String from, Object value, String start, String end) throws Exception {
		send(wcs, "reportdowntime", from, value);
		send(wcs, "setvalue", "startdate", start);
		send(wcs, "setvalue", "enddate", end);
		send(wcs, "setvalue", "code", "BREAKDOWN");
		send(wcs, "dialogok", "reportdowntime", null);
	}

	@Test
	void downtimeReportSavesTheAppAndRecordsTheDowntime() throws Exception {
		send(wcs, "setvalue", "toolbar_combo_text", "Pump, rebuilt");
		reportDowntime("actions", null, "2026-12-14 08:00:00", "2026-12-14 11:30:00");
		reportDowntime("parent_tb", Map.of("assetnum", "1002"), "2026-12-15 09:00:00", "2026-12-15 10:00:00");
		// The spans give 3.5 hours for 1001 and 1 hour for 1002; 1003 keeps 0.
		assertEquals(3.5, totalDowntime("1001"));
		assertEquals(1.0, totalDowntime("1002"));
		assertEquals(0, totalDowntime("1003"));
		MboSetRemote history = wcs.getMXSession().getMboSet("ASSETSTATUS");
		// Each report adds one status row.
		assertEquals(2, history.count());
		assertEquals("BREAKDOWN", history.getMbo(0).getString("code"));
		// Opening the dialog saved the app's pending change.
		assertEquals("Pump, rebuilt", wcs.getMXSession().getMboSet("ASSET").getMbo(0).getString("description"));
		// OK closes the dialog and removes its bean.
		assertTrue(app.getPageStack().size() == 1 && app.getDataBean("reportdowntime") == null);
	}

	@Test
	void downtimeAddsToTheStoredTotalWhicheverDialogItCameFrom() throws Exception {
		reportDowntime("actions", null, "2026-12-14 08:00:00", "2026-12-14 10:00:00");
		reportDowntime("parent_tb", Map.of("assetnum", "1001"), "2026-12-15 09:00:00", "2026-12-15 09:15:00");
		reportDowntime("actions", null, "2026-12-16 09:00:00", "2026-12-16 10:00:00");
		// 2 + 0.25 + 1 = 3.25 hours, whether the dialog came from actions or from the parent
		// field.
		assertEquals(3.25, totalDowntime("1001"));
	}

	@Test
	void sectionRowTakesTheEarlierChildrenIntoASubSection() {
		Section section = (Section) main.getControlInstance("details");
		List<BaseInstance> rows = section.getChildren();
		assertEquals(1, rows.size());
		assertEquals("details_row", rows.get(0).getId());
		BaseInstance sub = rows.get(0).getChildren().get(0).getChildren().get(0);
		assertInstanceOf(Section.class, sub);
		assertEquals("detailsdetails_colsubSection", sub.getId());
		assertEquals("details_desc", sub.getChildren().get(0).getId());
		assertEquals("details_site", sub.getChildren().get(1).getId());
		// A second section row goes in as it is.
		ControlInstance second = main.createRuntimeControlInstance("details_row2", "sectionrow", null);
		main.createRuntimeControlInstance("details_col2", "sectioncol", second);
		section.insertChild(second);
		assertEquals(2, section.getChildren().size());
	}

	@Test
	void sectionTogglesAndRenders() throws Exception {
		Section section = (Section) main.getControlInstance("details");
		// render returns 1 the first time and 0 while nothing has changed; changing display makes
		// it return 1 once more.
		assertEquals(1, section.render());
		assertEquals(0, section.render());
		section.setProperty("display", "false");
		assertEquals(1, section.render());
		assertEquals(0, section.render());
		send(wcs, "toggleexpand", "details", null);
		// Expanded state is the string "false", not a boolean, and the changed flag is reset
		// before the nesting case.
		assertEquals("false", section.isExpanded());
		assertTrue(section.hasExpandedChanged());
		section.setExpandedChanged(false);
		// An error on a child opens the section again, and the call goes up to the parent section.
		Section outer = (Section) main.createRuntimeControlInstance("outer", "section", main);
		main.removeChild(section);
		outer.insertChild(section);
		outer.toggleexpand();
		((ControlInstance) main.getControlInstance("details_desc")).childHasErrorFocus();
		assertEquals("true", section.isExpanded());
		assertEquals("true", outer.isExpanded());
		assertTrue(section.hasExpandedChanged());
	}

	@Test
	void tableRowsAreBuiltFromTheColumnsAndBound() throws Exception {
		ControlInstance row = main.getControlInstance("children_body_tr1");
		// The row has two cells; a cell id is cell_, the column id, an underscore and the row
		// number, and row 1's text shows that child's description.
		assertEquals(2, row.getChildren().size());
		assertEquals("cell_children_description_1", row.getChildren().get(1).getId());
		ControlInstance text = (ControlInstance) row.getChildren().get(1).getChildren().get(0);
		assertEquals("Pump seal", ((BoundComponentInstance) text.getComponents().get(0)).getString());
		// The text box takes what it lacks from its column.
		main.getControlInstance("children_description").setProperty("align", "right");
		assertEquals("right", text.getProperty("align"));

		// A table with no rows gets the empty row with its one cell.
		app.getAppBean().setCurrentRow(1);
		ControlInstance table = main.createRuntimeControlInstance("t2", "table", main);
		table.setProperty("relationship", "CHILDREN");
		ControlInstance body = main.createRuntimeControlInstance("t2_body", "tablebody", table);
		ControlInstance column = main.createRuntimeControlInstance("t2_assetnum", "tablecol", body);
		main.createComponentInstance("t2_col", "tablecol", column).setProperty("dataattribute", "assetnum");
		table.broadcastEvent(new WebClientEvent("initialize", "t2", null, wcs));
		// After initialize the body holds the column plus one TableEmptyRow with a single cell.
		assertEquals(2, body.getChildren().size());
		BaseInstance empty = body.getChildren().get(1);
		assertInstanceOf(TableEmptyRow.class, empty);
		assertEquals(1, empty.getChildren().size());
	}

	@Test
	void rowSelectionFlagsAndCurrentRow() throws Exception {
		TableRow row0 = (TableRow) main.getControlInstance("children_body_tr0");
		TableRow row1 = (TableRow) main.getControlInstance("children_body_tr1");
		DataBean bean = row0.getTableControl().getDataBean();
		// The row comes from the event's value, else from the row's rownum.
		send(wcs, "toggleselectrow", "children_body_tr0", "1");
		assertTrue(row1.isrowselected());
		assertFalse(row0.isrowselected());
		assertEquals("1003", bean.getString("assetnum"));
		send(wcs, "toggleselectrow", "children_body_tr0", null);
		assertTrue(row0.isrowselected());
		// After a selection the test expects flags 4096 and 65536 set; 65536 is then cleared so
		// its return can be seen.
		assertTrue(bean.getTableStateFlags().isFlagSet(4096L));
		assertTrue(bean.getTableStateFlags().isFlagSet(65536L));
		bean.setTableFlag(65536L, false);
		// In select mode the current row stays when a row is unselected.
		bean.setTableFlag(32768L, true);
		send(wcs, "toggleselectrow", "children_body_tr1", null);
		assertFalse(row1.isrowselected());
		// Unselecting row 1 clears flag 4096 and sets 65536 again, while the current row stays at
		// 1002.
		assertFalse(bean.getTableStateFlags().isFlagSet(4096L));
		assertTrue(bean.getTableStateFlags().isFlagSet(65536L));
		assertEquals("1002", bean.getString("assetnum"));
	}

	@Test
	void comboboxRendersOnlyWhenItsTextChanged() throws Exception {
		ControlInstance combo = main.getControlInstance("toolbar_combo");
		// The combobox renders 1 the first time and 0 while unchanged.
		assertEquals(1, combo.render());
		assertEquals(0, combo.render());
		send(wcs, "setvalue", "toolbar_combo_text", "Pump, rebuilt");
		assertEquals(1, combo.render());
		send(wcs, "setvalue", "toolbar_combo_text", "Pump, rebuilt");
		// Setting the same text a second time is no change, so render returns 0.
		assertEquals(0, combo.render());
	}
}
