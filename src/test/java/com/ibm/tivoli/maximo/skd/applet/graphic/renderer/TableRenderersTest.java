/*
 * Builds two IlvJTables over schedule charts, one of activities (with a PM row flagged REFORECAST)
 * and one of resources. Each has custom columns, an SKD tooltip policy and
 * SKDDefaultTableCellRenderer, and the tests check cell text, font, colours and HTML tooltips per
 * row. The helpers and start come from GanttRenderersTest, so the SKDUtility singleton is
 * re-initialized before each test, and a call to start inside a test switches mirrored and bidi
 * for the rest of it.
 */
package com.ibm.tivoli.maximo.skd.applet.graphic.renderer;

import static com.ibm.tivoli.maximo.skd.applet.graphic.renderer.GanttRenderersTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.tivoli.maximo.skd.applet.CustomActivityColumn;
import com.ibm.tivoli.maximo.skd.applet.CustomResourceColumn;
import com.ibm.tivoli.maximo.skd.applet.util.SKDPMUtility;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXResource;

import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvScheduleChart;
import ilog.views.gantt.swing.IlvJTable;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TableRenderersTest {
	Properties viewer = new Properties();
	IlvJTable activities;
	IlvJTable resources;

	@BeforeEach
	void setUp() {
		// Background for PMs with a pending reforecast; it shows only once SKDPMUtility marks PM1
		// pending.
		viewer.setProperty("pm.reforecastpending.background", "ffcc00");
		start(viewer, false, false);
		IlvScheduleChart chart = new IlvScheduleChart(new IlvGanttModel());
		chart.addRow(activity("WO1", "Seal", 8, 10, "APPR"));
		chart.addRow(activity("ROOT", "All", 8, 10, "APPR"));
		MXActivity pm = activity("PM1", "Lube", 8, 10, "ACTIVE");
		pm.setProperty("_OBJECTNAME", "PM");
		pm.setProperty("REFORECAST", Boolean.TRUE);
		chart.addRow(pm);
		activities = new IlvJTable(chart);
		activities.addColumn(new CustomActivityColumn(chart, "name", "Name"));
		activities.addColumn(new CustomActivityColumn(chart, "HIGHLIGHTED", ""));
		activities.addColumn(new CustomActivityColumn(chart, "startTime", "Start"));
		activities.addColumn(new CustomActivityColumn(chart, "_INTERNALSTATUS", "Status"));
		activities.setToolTipPolicy(new SKDActivityTableToolTipPolicy());
		IlvScheduleChart resourceChart = new IlvScheduleChart(new IlvGanttModel());
		MXResource amy = new MXResource("AMY", "Amy Smith");
		amy.setProperty("CRAFT", "MECH");
		resourceChart.addRow(amy);
		resourceChart.addRow(new MXResource("JOE", "Joe Brown"));
		resources = new IlvJTable(resourceChart);
		resources.addColumn(new CustomResourceColumn(resourceChart, "name", "Name"));
		resources.addColumn(new CustomResourceColumn(resourceChart, "CRAFT", "Craft"));
		resources.setToolTipPolicy(new SKDResourceTableToolTipPolicy());
		activities.setDefaultRenderer(Object.class, new SKDDefaultTableCellRenderer());
		resources.setDefaultRenderer(Object.class, new SKDDefaultTableCellRenderer());
	}

	static JLabel cell(IlvJTable table, int row, int column) {
		// prepareRenderer applies the row's data and selection, so the label returned is what
		// would be painted.
		return (JLabel)table.prepareRenderer(table.getCellRenderer(row, column), row, column);
	}

	static String tip(IlvJTable table, int row) {
		Rectangle r = table.getCellRect(row, 0, false);
		// A synthetic mouse move one pixel inside the row's first cell makes the table's tooltip
		// policy answer for that row.
		return table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 1, r.y + 1, 0, false));
	}

	@Test
	void cellTextFontAndColoursPerRow() {
		JLabel c = cell(activities, 0, 0);
		assertEquals("Seal", c.getText());
		assertEquals(Font.PLAIN, c.getFont().getStyle());
		assertEquals(activities.getBackground(), c.getBackground());
		// Row 1 is the ROOT activity, and its name cell is empty although its name is All.
		assertEquals("", cell(activities, 1, 0).getText());
		// The pending flag is shared state in the SKDPMUtility singleton, so it is cleared again
		// below.
		SKDPMUtility.getSKDPMUtility().setPMPendingReforecast("PM1", true);
		assertEquals(0xffcc00, cell(activities, 2, 3).getBackground().getRGB() & 0xffffff);
		assertEquals("ACTIVE", cell(activities, 2, 3).getText());
		activities.setRowSelectionInterval(2, 2);
		// The selection background wins over the reforecast colour.
		assertEquals(activities.getSelectionBackground(), cell(activities, 2, 3).getBackground());
		activities.clearSelection();
		SKDPMUtility.getSKDPMUtility().setPMPendingReforecast("PM1", false);
		assertEquals(activities.getBackground(), cell(activities, 2, 3).getBackground());
		assertEquals("MECH", cell(resources, 0, 1).getText());
		// A resource with no CRAFT shows empty text on the table background.
		assertEquals("", cell(resources, 1, 1).getText());
		assertEquals(resources.getBackground(), cell(resources, 1, 1).getBackground());
	}

	@Test
	void activityPolicyGivesOneLinePerColumn() {
		// The HIGHLIGHTED column, whose title is empty, gives no line; each titled column gives
		// one line.
		assertEquals("<HTML>Name: Seal<br>Start: " + fmt(8) + "<br>Status: APPR</HTML>", tip(activities, 0));
		start(viewer, false, true);
		assertEquals("<HTML>Name: Seal<br>Start: " + LRE + fmt(8) + PDF + "<br>Status: APPR</HTML>", tip(activities, 0));
		start(viewer, true, false);
		// Mirrored tooltips use one right-aligned paragraph per column, with the value before the
		// label.
		assertEquals("<HTML><p style='text-align:right'>Seal :Name</p><p style='text-align:right'>" + fmt(8)
				+ " :Start</p><p style='text-align:right'>APPR :Status</p></HTML>", tip(activities, 0));
	}

	@Test
	void resourcePolicyGivesOneLinePerColumn() {
		assertEquals("<HTML>Name: Amy Smith<br>Craft: MECH</HTML>", tip(resources, 0));
		// A missing CRAFT still gives its line, with an empty value.
		assertEquals("<HTML>Name: Joe Brown<br>Craft: </HTML>", tip(resources, 1));
		start(viewer, true, false);
		assertEquals("<HTML><p align='right'>Amy Smith :Name<br>MECH :Craft</p></HTML>", tip(resources, 0));
		start(viewer, true, true);
		// Mirrored with bidi puts the label first, and resource tooltips get no embedding marks.
		assertEquals("<HTML><p align='right'>Name :Amy Smith<br>Craft :MECH</p></HTML>", tip(resources, 0));
	}
}
