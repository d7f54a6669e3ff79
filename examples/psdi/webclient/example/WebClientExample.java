/*
 * Builds an in-memory H2 database from a script and starts the server on it. It then seeds assets,
 * specifications and a reservation through MBO sets, and assembles the asset app's main page,
 * dialogs and controls at runtime before loading the main page. Every later action goes through
 * send, which wraps a type, a target control id and a value in a WebClientEvent for the session.
 * The ids given to controls and components here are the targets that main uses, so renaming one
 * breaks the matching send. start runs first, and main sets a request on the session before the
 * report dialog events.
 */
package psdi.webclient.example;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.h2.tools.RunScript;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXSession;
import psdi.webclient.controls.Section;
import psdi.webclient.controls.TableRow;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

/**
 * Does the servlet's part for the asset application: opens a session on an H2 database with a few
 * assets, builds the asset app's pages and sends the user's events.
 */
public class WebClientExample {
	/**
	 * Creates the in-memory database from webclient-schema.sql with four assets (1001 the main
	 * record, under 2000, over 1002 and 1003), their specifications and a reservation of 1002,
	 * starts the server and opens the asset app with its results list and dialogs in a new session.
	 */
	public static WebClientSession start(String dbName) throws Exception {
		// MODE=Oracle runs H2 in its Oracle compatibility mode, and NON_KEYWORDS=VALUE lets VALUE
		// be used as an identifier. DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its
		// last connection closes; without it, the tables built here would vanish when the try
		// block closes its connection, before the server connects.
		String url = "jdbc:h2:mem:" + dbName + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
		// getResourceAsStream yields null when webclient-schema.sql is not on the classpath, and
		// the InputStreamReader constructor then throws a NullPointerException.
		try (Connection con = DriverManager.getConnection(url, "webclient", "webclient");
				Reader schema = new InputStreamReader(WebClientExample.class.getResourceAsStream("/webclient-schema.sql"),
						StandardCharsets.UTF_8)) {
			RunScript.execute(con, schema);
		}
		// The server gets the same URL and credentials, so it opens the database the script just
		// filled.
		Properties properties = new Properties();
		properties.setProperty("mxe.db.url", url);
		properties.setProperty("mxe.db.user", "webclient");
		properties.setProperty("mxe.db.password", "webclient");
		MXServer.start(properties);
		MXSession mxs = new MXSession(new UserInfo("wilson"));
		MboSetRemote assets = mxs.getMboSet("ASSET");
		// Each row is assetnum, description, parent: 2000 has no parent and sits at the top, 1001
		// is under it, and 1002 and 1003 are under 1001.
		String[][] rows = { { "1001", "Centrifugal pump", "2000" }, { "1002", "Pump motor", "1001" },
				{ "1003", "Pump seal", "1001" }, { "2000", "Pumping station", null } };
		for (String[] row : rows) {
			MboRemote asset = assets.add();
			asset.setValue("assetnum", row[0]);
			asset.setValue("siteid", "BEDFORD");
			asset.setValue("description", row[1]);
			asset.setValue("parent", row[2]);
		}
		assets.save();
		// The reservation stores 1001 as assetnum and 1002 as rotassetnum, at the same site as the
		// assets.
		MboSetRemote reservations = mxs.getMboSet("INVRESERVE");
		MboRemote reservation = reservations.add();
		reservation.setValue("requestnum", "R1");
		reservation.setValue("itemnum", "MOTOR-5HP");
		reservation.setValue("assetnum", "1001");
		reservation.setValue("rotassetnum", "1002");
		reservation.setValue("siteid", "BEDFORD");
		reservations.save();
		MboSetRemote specs = mxs.getMboSet("ASSETSPEC");
		// Seeded so that 1001 is the only asset with both POWER 5HP and a PUMPTYPE: 1002 has POWER
		// 5HP alone, 1003 has PUMPTYPE alone, and 2000 has POWER 50HP.
		String[][] specRows = { { "1001", "PUMPTYPE", "CENTRIFUGAL" }, { "1001", "POWER", "5HP" }, { "1002", "POWER", "5HP" },
				{ "1003", "PUMPTYPE", "CENTRIFUGAL" }, { "2000", "POWER", "50HP" } };
		for (String[] row : specRows) {
			MboRemote spec = specs.add();
			spec.setValue("assetnum", row[0]);
			spec.setValue("siteid", "BEDFORD");
			spec.setValue("assetattrid", row[1]);
			spec.setValue("alnvalue", row[2]);
		}
		specs.save();

		WebClientSession wcs = new WebClientSession(mxs);
		AppInstance app = new AppInstance(wcs, "asset");
		wcs.setCurrentApp(app);
		PageInstance main = app.addPage("asset");
		main.setProperty("beanclass", "psdi.webclient.beans.asset.AssetAppBean");
		main.setProperty("mboname", "ASSET");
		// The actions button is the source control for main's source-asset, downtime and
		// attribute-search events.
		main.createRuntimeControlInstance("actions", "pushbutton", main);
		// The parent textbox and its component both point at the parent attribute, and main sends
		// events from both ids.
		ControlInstance parentBox = main.createRuntimeControlInstance("parent_tb", "textbox", main);
		parentBox.setProperty("dataattribute", "parent");
		main.createComponentInstance("parent_tb_text", "textbox", parentBox).setProperty("attributename", "parent");
		// This table has its own bean class and relationship, and the item textbox is created
		// under it rather than under the page.
		ControlInstance reserveTable = main.createRuntimeControlInstance("reserve_table", "table", main);
		reserveTable.setProperty("beanclass", "psdi.webclient.beans.asset.AssetReserveBean");
		reserveTable.setProperty("relationship", "INVRESERVE");
		ControlInstance itemBox = main.createRuntimeControlInstance("item_tb", "textbox", reserveTable);
		itemBox.setProperty("dataattribute", "itemnum");
		main.createComponentInstance("item_tb_text", "textbox", itemBox).setProperty("attributename", "itemnum");

		ControlInstance section = main.createRuntimeControlInstance("details", "section", main);
		main.createRuntimeControlInstance("details_desc", "textbox", section);
		main.createRuntimeControlInstance("details_site", "textbox", section);
		// The section row is created with a null parent, gets its column, and only then is
		// inserted into the section.
		ControlInstance sectionRow = main.createRuntimeControlInstance("details_row", "sectionrow", null);
		main.createRuntimeControlInstance("details_col", "sectioncol", sectionRow);
		section.insertChild(sectionRow);

		// Each column's component is bound to one attribute, giving ids children_assetnum and
		// col_assetnum, then children_description and col_description.
		ControlInstance table = main.createRuntimeControlInstance("children_table", "table", main);
		table.setProperty("relationship", "CHILDREN");
		ControlInstance body = main.createRuntimeControlInstance("children_body", "tablebody", table);
		for (String attribute : new String[] { "assetnum", "description" }) {
			ControlInstance column = main.createRuntimeControlInstance("children_" + attribute, "tablecol", body);
			main.createComponentInstance("col_" + attribute, "tablecol", column).setProperty("dataattribute", attribute);
		}
		ControlInstance combo = main.createRuntimeControlInstance("toolbar_combo", "toolbarcombobox", main);
		main.createComponentInstance("toolbar_combo_text", "toolbarcombotext", combo).setProperty("dataattribute", "description");

		PageInstance source = app.addPage("sourceasset");
		source.setProperty("beanclass", "psdi.webclient.beans.asset.SourceOrTargetAssetBean");
		source.setProperty("mboname", "ASSET");
		PageInstance children = app.addPage("sourcechildren");
		children.setProperty("beanclass", "psdi.webclient.beans.asset.SourceOrTargetAssetBean");
		children.setProperty("mboname", "ASSET");
		children.setProperty("relationship", "CHILDREN");
		PageInstance downtime = app.addPage("reportdowntime");
		downtime.setProperty("beanclass", "psdi.webclient.beans.asset.SourceOrTargetAssetReportDowntimeBean");
		downtime.setProperty("relationship", "DOWNTIMEREPORT");
		// The component ids here are the bare attribute names startdate, enddate and code, which
		// reportDowntime targets with setvalue.
		for (String attribute : new String[] { "startdate", "enddate", "code" }) {
			ControlInstance box = downtime.createRuntimeControlInstance("downtime_" + attribute, "textbox", downtime);
			downtime.createComponentInstance(attribute, "textbox", box).setProperty("dataattribute", attribute);
		}
		// results_showlist becomes the app's results bean once the page is loaded;
		// reportFilesASSET_table is a table over REPORT.
		main.createRuntimeControlInstance("results_showlist", "table", main).setProperty("mboname", "ASSET");
		main.createRuntimeControlInstance("reportFilesASSET_table", "table", main).setProperty("mboname", "REPORT");
		addSearchDialog(app);
		addReportDialog(app);
		wcs.loadPage("asset");
		// Done after loadPage; main later reads this bean through getResultsBean for the search
		// output.
		app.getAppBean().setResultsBean(app.getDataBean("results_showlist"));
		return wcs;
	}

	/**
	 * The attribute search dialog: its rows are SEARCHATTRIBUTE's, each an attribute and a value.
	 */
	public static PageInstance addSearchDialog(AppInstance app) {
		PageInstance search = app.addPage("searchattr");
		search.setProperty("beanclass", "psdi.webclient.beans.assetcat.SearchAttributeQbeBean");
		search.setProperty("mboname", "SEARCHATTRIBUTE");
		for (String attribute : new String[] { "assetattrid", "alnvalue" }) {
			// Component ids come out as search_assetattrid and search_alnvalue, the targets that
			// searchAttributes sets.
			ControlInstance box = search.createRuntimeControlInstance("searchattr_" + attribute, "textbox", search);
			search.createComponentInstance("search_" + attribute, "textbox", box).setProperty("dataattribute", attribute);
		}
		return search;
	}

	/**
	 * The query-based report dialog CREATEREPT over REPORT: the title and the run choices, the
	 * fields chosen and available, the filter's values, and the run parameters (reportrun_ds1, a
	 * set with no table).
	 */
	public static PageInstance addReportDialog(AppInstance app) {
		PageInstance dialog = app.addPage("CREATEREPT");
		dialog.setProperty("beanclass", "psdi.webclient.beans.report.CreateReportBean");
		dialog.setProperty("mboname", "REPORT");
		String[][] tables = { { "selected_field_table", "REPORTADHOCFIELD_TEMP" }, { "available_field_table", "AVAILABLEFIELDS" },
				{ "params_table", "REPORTADHOCPARAM" } };
		for (String[] table : tables)
			dialog.createRuntimeControlInstance(table[0], "table", dialog).setProperty("relationship", table[1]);
		// Created before the textbox loop because the loop looks up each box's parent by id, and
		// emailto goes under this data source.
		ControlInstance run = dialog.createRuntimeControlInstance("reportrun_ds1", "datasrc", dialog);
		run.setProperty("mboname", "REPORTRUNPARAM");
		String[][] boxes = { { "title", "CREATEREPT" }, { "savereport", "CREATEREPT" }, { "closewindow", "CREATEREPT" }, { "savequery", "CREATEREPT" },
				{ "filterattributename1", "CREATEREPT" }, { "emailto", "reportrun_ds1" } };
		for (String[] box : boxes) {
			// A box's control id is report_<name>_tb and its component id is report_<name>, so
			// title becomes report_title, the id main sets.
			ControlInstance control = dialog.createRuntimeControlInstance("report_" + box[0] + "_tb", "textbox",
					dialog.getControlInstance(box[1]));
			dialog.createComponentInstance("report_" + box[0], "textbox", control).setProperty("dataattribute", box[0]);
		}
		return dialog;
	}

	/**
	 * The servlet container's request: its context path, and its HTTP session with the attributes
	 * given.
	 */
	public static HttpServletRequest request(String contextPath, Map<String, Object> sessionAttributes) {
		// Both proxies answer only the listed method names and throw UnsupportedOperationException
		// for anything else. That includes equals, hashCode and toString, which a dynamic proxy
		// also routes to its handler.
		ClassLoader loader = WebClientExample.class.getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(loader, new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
			if (method.getName().equals("setAttribute"))
				return sessionAttributes.put((String) args[0], args[1]);
			if (method.getName().equals("getAttribute"))
				return sessionAttributes.get(args[0]);
			throw new UnsupportedOperationException(method.getName());
		});
		return (HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
			// Matched by name, so getSession() and getSession(boolean) both return the one
			// session.
			if (method.getName().equals("getSession"))
				return session;
			if (method.getName().equals("getContextPath"))
				return contextPath;
			throw new UnsupportedOperationException(method.getName());
		});
	}

	/**
	 * Opens the attribute search dialog and adds a row for each attribute and value (null: any).
	 */
	public static void searchAttributes(WebClientSession wcs, String... criteria) throws Exception {
		send(wcs, "searchattr", "actions", null);
		// criteria holds attribute, value pairs; an odd count makes criteria[i + 1] throw
		// ArrayIndexOutOfBoundsException after the last attribute's row has been added and set.
		for (int i = 0; i < criteria.length; i += 2) {
			send(wcs, "newrow", "searchattr", null);
			send(wcs, "setvalue", "search_assetattrid", criteria[i]);
			send(wcs, "setvalue", "search_alnvalue", criteria[i + 1]);
		}
	}

	/**
	 * Returns whatever handleEvent returns; every caller in this class ignores it.
	 */
	public static int send(WebClientSession wcs, String type, String targetId, Object value) throws Exception {
		return wcs.handleEvent(new WebClientEvent(type, targetId, value, wcs));
	}

	/**
	 * The asset numbers of the bean's rows.
	 */
	public static String rows(DataBean bean) {
		StringBuilder out = new StringBuilder();
		// Stops at the first row index that hasRow rejects; no rows yields an empty string, and
		// three rows give something like 1001,1002,1003.
		for (int row = 0; bean.hasRow(row); row++)
			out.append(row == 0 ? "" : ",").append(bean.getString(row, "assetnum"));
		return out.toString();
	}

	/**
	 * Renders a control tree as id [child, child [grandchild]], recursing into every child. A
	 * control's bound component values are added in quotes only when the control reports a
	 * non-empty table row number.
	 */
	private static String tree(BaseInstance instance) {
		StringBuilder out = new StringBuilder(instance.getId());
		if (instance instanceof ControlInstance) {
			for (ComponentInstance component : ((ControlInstance) instance).getComponents()) {
				if (component instanceof BoundComponentInstance && ((ControlInstance) instance).getTableRowNum().length() > 0)
					out.append(" '").append(((BoundComponentInstance) component).getString()).append("'");
			}
		}
		if (!instance.getChildren().isEmpty()) {
			out.append(" [");
			for (BaseInstance child : instance.getChildren())
				out.append(child == instance.getChildren().get(0) ? "" : ", ").append(tree(child));
			out.append("]");
		}
		return out.toString();
	}

	/**
	 * Opens the downtime dialog from the given control and value, fills its three fields by
	 * component id, and confirms; the code is always BREAKDOWN.
	 */
	private static void reportDowntime(WebClientSession wcs, String from, Object value, String start, String end) throws Exception {
		send(wcs, "reportdowntime", from, value);
		send(wcs, "setvalue", "startdate", start);
		send(wcs, "setvalue", "enddate", end);
		send(wcs, "setvalue", "code", "BREAKDOWN");
		send(wcs, "dialogok", "reportdowntime", null);
	}

	public static void main(String[] args) throws Exception {
		WebClientSession wcs = start("webclient");
		AppInstance app = wcs.getCurrentApp();
		PageInstance main = app.getMainPage();
		System.out.println("Main record: " + app.getAppBean().getString("assetnum"));

		// Each entry is the dialog page, the source control id and a printed label; only the label
		// starting with "event" sends a value, a map asking for asset 1003.
		String[][] sources = { { "sourceasset", "actions", "main record" }, { "sourceasset", "parent_tb", "event parameter 1003" },
				{ "sourceasset", "parent_tb_text", "component attribute parent" }, { "sourceasset", "item_tb_text", "reserve bean" },
				{ "sourcechildren", "actions", "main record, relationship CHILDREN" } };
		for (String[] s : sources) {
			send(wcs, s[0], s[1], s[2].startsWith("event") ? Map.of("assetnum", "1003") : null);
			System.out.println("source asset from " + s[2] + ": " + rows(app.getDataBean(s[0])));
			// Each dialog is closed before the next entry opens one.
			send(wcs, "dialogclose", s[0], null);
		}

		// The two reports span 3.5 hours and 1 hour; the second comes from the parent box with
		// asset 1002 as the value.
		reportDowntime(wcs, "actions", null, "2026-12-14 08:00:00", "2026-12-14 11:30:00");
		reportDowntime(wcs, "parent_tb", Map.of("assetnum", "1002"), "2026-12-15 09:00:00", "2026-12-15 10:00:00");
		MboSetRemote history = wcs.getMXSession().getMboSet("ASSETSTATUS");
		// The loop runs until getMbo returns null, so it ends at the first missing index.
		for (int i = 0; history.getMbo(i) != null; i++) {
			MboRemote status = history.getMbo(i);
			System.out.println("downtime of " + status.getString("assetnum") + " from " + status.getString("changedate") + ": "
					+ status.getString("downtime") + " h, " + status.getString("code"));
		}
		MboSetRemote assets = wcs.getMXSession().getMboSet("ASSET");
		for (int i = 0; assets.getMbo(i) != null; i++)
			System.out.println("total downtime of " + assets.getMbo(i).getString("assetnum") + ": " + assets.getMbo(i).getString("totdowntime"));

		Section section = (Section) main.getControlInstance("details");
		System.out.println("section: " + tree(section) + ", render " + section.render() + ", again " + section.render());
		send(wcs, "toggleexpand", "details", null);
		System.out.println("toggled: expanded " + section.isExpanded() + ", changed " + section.hasExpandedChanged());

		System.out.println("table: " + tree(main.getControlInstance("children_body")));
		send(wcs, "toggleselectrow", "children_body_tr1", "1");
		TableRow row = (TableRow) main.getControlInstance("children_body_tr1");
		DataBean tableBean = row.getTableControl().getDataBean();
		System.out.println("row 1 selected: " + row.isrowselected() + ", all selected: " + tableBean.getTableStateFlags().isFlagSet(4096L));
		send(wcs, "toggleselectrow", "children_body_tr0", null);
		System.out.println("row 0 selected too: all selected " + tableBean.getTableStateFlags().isFlagSet(4096L) + ", changed "
				+ tableBean.getTableStateFlags().isFlagSet(65536L) + ", current row " + tableBean.getString("assetnum"));

		ControlInstance combo = main.getControlInstance("toolbar_combo");
		System.out.println("combobox renders: " + combo.render() + ", unchanged " + combo.render());
		send(wcs, "setvalue", "toolbar_combo_text", "Centrifugal pump, rebuilt");
		System.out.println("after the text changed: " + combo.render() + ", then " + combo.render());

		DataBean results = app.getResultsBean();
		System.out.println("results before the search: " + rows(results));
		// In the seeded specs, 1001 is the only asset holding both POWER 5HP and any PUMPTYPE
		// value; the null leaves that value open.
		searchAttributes(wcs, "POWER", "5HP", "PUMPTYPE", null);
		send(wcs, "dialogok", "searchattr", null);
		// The page comparison prints whether a dialog, rather than the main page, is still
		// current.
		System.out.println("results of POWER=5HP and PUMPTYPE: " + rows(results) + " (where " + results.getMboSet().getCompleteWhere()
				+ "), dialog open: " + (app.getCurrentPage() != main));
		// Only 2000 has POWER 50HP; this search is cancelled rather than confirmed.
		searchAttributes(wcs, "POWER", "50HP");
		send(wcs, "qbecancel", "searchattr", null);
		System.out.println("after a cancelled search: " + rows(results) + ", dialog open: " + (app.getCurrentPage() != main));

		// The session's attributes land in this map, which is printed after the first report run.
		Map<String, Object> httpSession = new HashMap<String, Object>();
		wcs.setRequest(request("/web", httpSession));
		send(wcs, "createreport", "CREATEREPT", null);
		send(wcs, "setvalue", "report_title", "Pumps");
		send(wcs, "addAll", "CREATEREPT", null);
		System.out.println("fields chosen: " + app.getDataBean("selected_field_table").count() + ", available: "
				+ app.getDataBean("available_field_table").count());
		send(wcs, "createuserreport", "CREATEREPT", null);
		System.out.println("transient run, request parameters: " + httpSession);
		System.out.println("transient run, spawned: " + app.get("spawnreport"));
		// The second run differs from the first only in savereport being set to true.
		send(wcs, "setvalue", "report_savereport", "true");
		send(wcs, "createuserreport", "CREATEREPT", null);
		System.out.println("saved run: dialog " + app.getCurrentPageId() + " '" + app.getCurrentPage().getProperty("label")
				+ "' sent " + wcs.getCurrentEvent().getType() + " " + wcs.getCurrentEvent().getValue());
		MboSetRemote reports = wcs.getMXSession().getMboSet("REPORT");
		for (int i = 0; reports.getMbo(i) != null; i++) {
			MboRemote report = reports.getMbo(i);
			System.out.println("saved report " + report.getString("reportname") + " #" + report.getString("reportid") + " '"
					+ report.getString("title") + "' of " + report.getString("appname") + " by " + report.getString("userid") + ": "
					+ report.getString("design"));
		}
		MboSetRemote fields = wcs.getMXSession().getMboSet("REPORTADHOCFIELD");
		for (int i = 0; fields.getMbo(i) != null; i++)
			System.out.println("saved field " + fields.getMbo(i).getString("reportname") + " " + fields.getMbo(i).getString("columnorder")
					+ " " + fields.getMbo(i).getString("attributename") + " '" + fields.getMbo(i).getString("reportlabel") + "'");
	}
}
