/*
 * Sets up the scheduler utility with viewer colours, message texts and a property lookup, defines
 * a weekday working calendar, and builds five activities as hour offsets from one origin. The
 * activities go into a Gantt model and chart. They are drawn row by row into an image with one
 * transformer, and the seal bar's bounds under that transformer are reused to probe its tooltips.
 * Two tables are rendered cell by cell: one over the chart's activity rows, one over a second
 * chart's resource rows on the same model. Timed scrolls then drive the chart's time-scroll
 * listener.
 */
package com.ibm.tivoli.maximo.skd.example;

import com.ibm.tivoli.maximo.skd.applet.CustomActivityColumn;
import com.ibm.tivoli.maximo.skd.applet.CustomResourceColumn;
import com.ibm.tivoli.maximo.skd.applet.SKDUserLocaleData;
import com.ibm.tivoli.maximo.skd.applet.SKDViewerApplet;
import com.ibm.tivoli.maximo.skd.applet.graphic.renderer.CustomActivityRenderer;
import com.ibm.tivoli.maximo.skd.applet.graphic.renderer.CustomSummaryRenderer;
import com.ibm.tivoli.maximo.skd.applet.graphic.renderer.SKDActivityTableToolTipPolicy;
import com.ibm.tivoli.maximo.skd.applet.graphic.renderer.SKDDefaultTableCellRenderer;
import com.ibm.tivoli.maximo.skd.applet.graphic.renderer.SKDResourceTableToolTipPolicy;
import com.ibm.tivoli.maximo.skd.applet.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.skd.applet.util.SKDPMUtility;
import com.ibm.tivoli.maximo.skd.applet.util.SKDUtility;
import com.ibm.tivoli.maximo.skd.dispatcher.applet.FWMActionsFacade;
import com.ibm.tivoli.maximo.skd.dispatcher.applet.listeners.FWMTimeScrollListener;
import com.ibm.tivoli.maximo.skd.model.IMXGanttPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXResource;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvGanttModel;
import ilog.views.gantt.IlvScheduleChart;
import ilog.views.gantt.graphic.IlvActivityGraphic;
import ilog.views.gantt.graphic.IlvGanttRow;
import ilog.views.gantt.graphic.IlvTimeConverter;
import ilog.views.gantt.graphic.renderer.IlvActivityRenderer;
import ilog.views.gantt.swing.IlvJTable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

/**
 * Does the scheduler applet's and the chart's part, headless: starts the applet's utility with viewer
 * properties, messages and a Gantt configuration, paints activities and a summary into a PNG file
 * (first argument, default gantt.png), prints a bar's tooltips, renders table cells with both tooltip
 * policies, and scrolls the chart in a burst.
 */
public class GanttExample {

	/**
	 * One hour in milliseconds, used both as the time converter's unit and as the multiplier for
	 * every hour offset, so 8 * HOUR is 28,800,000 ms.
	 */
	static final long HOUR = 3600000L;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		File png = new File(args.length > 0 ? args[0] : "gantt.png");
		TimeZone utc = TimeZone.getTimeZone("UTC");

		// What the server hands the applet when it starts
		Properties viewer = new Properties();
		viewer.setProperty("workorder.appr.background", "66cc66");
		viewer.setProperty("workorder.inprg.background", "3399ff");
		viewer.setProperty("workorder.readonly.background", "dddddd");
		viewer.setProperty("workorder.readonly.foreground", "777777");
		viewer.setProperty("pm.reforecastpending.background", "ffcc00");
		Properties messages = new Properties();
		// The array holds key, value pairs, so its length must stay even; the loop steps by two
		// and reads texts[i + 1], which would run past the end on an odd length.
		String[] texts = {"duration", "Duration", "lateststart", "Latest Start", "latestfinish", "Latest Finish",
				"float", "Float", "critical", "Critical", "yes", "Y", "no", "N"};
		for (int i = 0; i < texts.length; i += 2)
			messages.setProperty(texts[i], texts[i + 1]);
		// The lookup returns a title and text direction only for name, startTime and endTime, and
		// null for every other property name, including the _INTERNALSTATUS column used later.
		SKDUtility.getSKDUtility().init(new SKDViewerApplet(new SKDUserLocaleData(Locale.US, utc, utc, false, false, null)),
				viewer, messages, property -> property.equals("startTime") ? new PropertyInfo("Start", "ltr")
						: property.equals("endTime") ? new PropertyInfo("Finish", "ltr")
						: property.equals("name") ? new PropertyInfo("Description", "auto") : null);
		// Working calendar: 08:00 to 17:00 from Monday to Friday
		SKDActivityDuration calendar = SKDActivityDuration.getSKDActivityDuration();
		// Calendar.SUNDAY to Calendar.SATURDAY are 1 to 7, so each day is set once; weekend days
		// get 480 to 480 minutes, an empty span, and weekdays 480 to 1020, nine hours.
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
			calendar.setWorkingTime(day, 8 * 60, day == Calendar.SUNDAY || day == Calendar.SATURDAY ? 8 * 60 : 17 * 60);

		// Monday 2 March 2026, 00:00 UTC
		Date origin = new Date(1772409600000L);
		MXActivity summary = activity("WO1000", "Pump station overhaul", origin, 8, 40, "APPR");
		MXActivity seal = activity("WO1001", "Replace pump seal", origin, 8, 34, "APPR");
		seal.setProperty("_INTERRUPTIBLE", Boolean.TRUE);
		// Late start hour 10 and late finish hour 36 each sit 2 hours after the seal's own start 8
		// and end 34, matching the 2-hour float set next.
		seal.setProperty("_CPMLATESTART", new Date(origin.getTime() + 10 * HOUR));
		seal.setProperty("_CPMLATEFINISH", new Date(origin.getTime() + 36 * HOUR));
		seal.setProperty("_CPMFLOAT", new IlvDuration(2 * HOUR));
		seal.setProperty("_CPMCRITICAL", Boolean.FALSE);
		MXActivity boiler = activity("WO1002", "Inspect boiler", origin, 9, 15, "INPRG");
		boiler.setProperty("_READONLY", Boolean.TRUE);
		MXActivity meter = activity("WO1003", "Calibrate meter", origin, 30, 40, "APPR");
		meter.setProperty("_SNEFLNCONSTRAINTVIOLATED", Boolean.TRUE);
		MXActivity pm = activity("PM200", "Quarterly lubrication", origin, 12, 20, "ACTIVE");
		pm.setProperty("_OBJECTNAME", "PM");
		pm.setProperty("REFORECAST", Boolean.TRUE);
		// The PM utility is keyed by ID, so this string must match the activity's ID for both
		// markers to refer to the same PM.
		SKDPMUtility.getSKDPMUtility().setPMPendingReforecast("PM200", true);
		MXActivity[] activities = {summary, seal, boiler, meter, pm};

		// The chart: one hour a unit, 12 pixels an hour, rows 24 units apart, zoomed 1.5 times in y
		IlvGanttModel model = new IlvGanttModel();
		IlvScheduleChart chart = new IlvScheduleChart(model);
		IlvTimeConverter converter = new IlvTimeConverter(origin, HOUR);
		IlvTransformer t = new IlvTransformer(12, 0, 0, 1.5, 10, 10);
		IlvActivityRenderer summaryRenderer = new CustomSummaryRenderer();
		IlvActivityRenderer activityRenderer = new CustomActivityRenderer();
		// A new TYPE_INT_RGB image starts as all zeros, which is black, so it is filled white
		// before anything is drawn.
		BufferedImage image = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 600, 200);
		IlvActivityGraphic sealGraphic = null;
		// sealGraphic is assigned when the loop reaches index 1, so it is non-null by the time the
		// bounds are looked up after the loop.
		for (int i = 0; i < activities.length; i++) {
			model.addActivity(activities[i]);
			chart.addRow(activities[i]);
			// Row i starts at i * 24 + 4 units and is 16 high; with the 1.5 y scale and 10-pixel
			// shift the seal's row (i = 1) spans pixels 10 + 1.5 * 28 = 52 to 76, and the last row
			// ends at 10 + 1.5 * 116 = 184, inside the image. Only index 0, whose hours 8 to 40
			// enclose every other activity's span, is drawn by the summary renderer.
			IlvActivityGraphic ag = new IlvActivityGraphic(new IlvGanttRow(converter, i * 24 + 4, 16), activities[i]);
			(i == 0 ? summaryRenderer : activityRenderer).draw(g, ag, t);
			if (activities[i] == seal)
				sealGraphic = ag;
		}
		g.dispose();
		ImageIO.write(image, "png", png);
		System.out.println("Wrote " + png.getAbsolutePath());

		// Uses the same transformer as the drawing, so the bounds are in image pixels; for a plain
		// bar the seal at hours 8 to 34 starts near x = 10 + 12 * 8 = 106 and spans about 26 * 12
		// = 312 pixels.
		IlvRect bar = activityRenderer.getBounds(sealGraphic, t);
		float y = bar.y + bar.height / 2;
		// The probes sit one pixel inside the left edge, at the centre, and one pixel inside the
		// right edge, all at the bar's vertical middle.
		for (float x : new float[] {bar.x + 1, bar.x + bar.width / 2, bar.x + bar.width - 1})
			System.out.println("Tooltip: " + activityRenderer.getToolTipText(sealGraphic, new IlvPoint(x, y), t));

		// The activity and resource tables
		IlvJTable activityTable = new IlvJTable(chart);
		activityTable.addColumn(new CustomActivityColumn(chart, "name", "Description"));
		activityTable.addColumn(new CustomActivityColumn(chart, "startTime", "Start"));
		activityTable.addColumn(new CustomActivityColumn(chart, "_INTERNALSTATUS", "Status"));
		activityTable.setToolTipPolicy(new SKDActivityTableToolTipPolicy());
		// A second chart over the same model holds resource rows; only the first resource gets a
		// CRAFT value, so the Craft column sees one set value and one unset value.
		IlvScheduleChart resourceChart = new IlvScheduleChart(model);
		MXResource amy = new MXResource("AMY", "Amy Smith");
		amy.setProperty("CRAFT", "MECH");
		resourceChart.addRow(amy);
		resourceChart.addRow(new MXResource("JOE", "Joe Brown"));
		IlvJTable resourceTable = new IlvJTable(resourceChart);
		resourceTable.addColumn(new CustomResourceColumn(resourceChart, "name", "Name"));
		resourceTable.addColumn(new CustomResourceColumn(resourceChart, "CRAFT", "Craft"));
		resourceTable.setToolTipPolicy(new SKDResourceTableToolTipPolicy());
		for (IlvJTable table : new IlvJTable[] {activityTable, resourceTable}) {
			table.setDefaultRenderer(Object.class, new SKDDefaultTableCellRenderer());
			for (int row = 0; row < table.getRowCount(); row++) {
				StringBuilder line = new StringBuilder("Row " + row + ":");
				for (int column = 0; column < table.getColumnCount(); column++) {
					// prepareRenderer configures the component for this cell; the cast holds only
					// while that component is a JLabel, otherwise a ClassCastException ends the
					// run.
					JLabel cell = (JLabel)table.prepareRenderer(table.getCellRenderer(row, column), row, column);
					// Masking with 0xffffff drops the alpha byte and %06x pads to six digits, so
					// opaque white 0xffffffff prints as #ffffff.
					line.append(" [" + cell.getText() + String.format(" #%06x]", cell.getBackground().getRGB() & 0xffffff));
				}
				System.out.println(line);
			}
			// Targets the first column of the last row; the synthetic MOUSE_MOVED event lands one
			// pixel inside that cell's top-left corner, so the tooltip policy is asked about that
			// cell.
			Rectangle cell = table.getCellRect(table.getRowCount() - 1, 0, false);
			System.out.println("Table tooltip: " + table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED,
					0, 0, cell.x + 1, cell.y + 1, 0, false)));
		}

		// A burst of scrolls gives one map update when it settles
		chart.addTimeScrollListener(new FWMTimeScrollListener(new FWMActionsFacade(
				json -> System.out.println("Map: " + json)), chart));
		chart.setVisibleDuration(new IlvDuration(12 * HOUR));
		for (int i = 0; i < 5; i++) {
			// Each step moves the visible start one hour later, from hours 20 to 24 after the
			// origin, with 100 ms between steps.
			chart.setVisibleTime(new Date(origin.getTime() + (20 + i) * HOUR));
			Thread.sleep(100);
		}
		Thread.sleep(1500);
	}

	/**
	 * Start and end are hour offsets from origin, computed as long because HOUR is long, so hours
	 * 8 and 34 give origin plus 28,800,000 and 122,400,000 ms; the status goes into
	 * _INTERNALSTATUS.
	 */
	static MXActivity activity(String id, String name, Date origin, int startHour, int endHour, String status) {
		MXActivity activity = new MXActivity(id, name, new Date(origin.getTime() + startHour * HOUR),
				new Date(origin.getTime() + endHour * HOUR));
		activity.setProperty("_INTERNALSTATUS", status);
		return activity;
	}

	/**
	 * Immutable pair of column title and text direction returned by the property lookup; direction
	 * strings such as ltr and auto are passed through as given.
	 */
	static class PropertyInfo implements IMXGanttPropertyInfo {
		private final String title;
		private final String textDirection;

		PropertyInfo(String title, String textDirection) {
			this.title = title;
			this.textDirection = textDirection;
		}

		public String getTitle() {
			return title;
		}

		public String getTextDirection() {
			return textDirection;
		}
	}
}
