/*
 * Paints activity and summary bars from CustomActivityRenderer and CustomSummaryRenderer into
 * small images, then checks pixels and tooltip strings. Setup lives in static state: start
 * initializes the SKDUtility singleton with the viewer properties, message texts, a property-info
 * lookup and the mirrored and bidi flags, and sets a working calendar. Calling start again, or
 * changing viewer, alters what the renderers see next. Time maps to x through the transformer T at
 * 10 pixels an hour from MONDAY, so hour h lands at x 10h. The extension registered in the static
 * block stays registered for the whole run and acts only on activities with _EXT set.
 */
package com.ibm.tivoli.maximo.skd.applet.graphic.renderer;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.tivoli.maximo.skd.applet.SKDUserLocaleData;
import com.ibm.tivoli.maximo.skd.applet.SKDViewerApplet;
import com.ibm.tivoli.maximo.skd.applet.ext.SKDActivityBar;
import com.ibm.tivoli.maximo.skd.applet.ext.SKDViewerAppletExtensionManager;
import com.ibm.tivoli.maximo.skd.applet.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.skd.applet.util.SKDUtility;
import com.ibm.tivoli.maximo.skd.model.IMXGanttPropertyInfo;
import com.ibm.tivoli.maximo.skd.model.MXActivity;

import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.graphic.IlvActivityGraphic;
import ilog.views.gantt.graphic.IlvGanttRow;
import ilog.views.gantt.graphic.IlvTimeConverter;
import ilog.views.gantt.graphic.renderer.IlvActivityBar;
import ilog.views.gantt.graphic.renderer.IlvActivityRenderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GanttRenderersTest {
	/**
	 * One hour in milliseconds.
	 */
	static final long HOUR = 3600000L;
	/** Monday 2 March 2026, 00:00 UTC. */
	static final Date MONDAY = new Date(1772409600000L);
	/** 10 pixels an hour; y zoomed twice, so a row of 20 units is 40 pixels high. */
	static final IlvTransformer T = new IlvTransformer(10, 0, 0, 2, 0, 0);
	/**
	 * Unicode embedding marks (left-to-right, right-to-left, pop) that bidi tooltips wrap around
	 * values.
	 */
	static final String LRE = "\u202A", RLE = "\u202B", PDF = "\u202C";

	static {
		// An extension that acts only on activities flagged "_EXT"
		SKDViewerAppletExtensionManager.getSKDViewerAppletExtensionManager().addActivityBarRenderer(new SKDActivityBar() {
			// Sets the background only for _EXT activities;
			// barColoursFollowStatusPriorityReadOnlyViolationAndExtensions checks that this wins
			// over the priority colour.
			public void draw(IlvActivityBar bar, Graphics dst, IlvActivityGraphic ag, IlvTransformer t) {
				if (((MXActivity)ag.getActivity()).getProperty("_EXT") != null)
					bar.setBackground(Color.magenta);
			}
			// The centre tooltip gains the _EXT value as its last line; with _EXT unset it returns
			// null and nothing is added.
			public String getToolTipCenterText(IlvActivityBar bar, IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
				return (String)((MXActivity)ag.getActivity()).getProperty("_EXT");
			}
			public String getToolTipStartText(IlvActivityBar bar, IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
				return null;
			}
			// Returns a single space; the end-edge tooltip assertion shows no extra line for it.
			public String getToolTipEndText(IlvActivityBar bar, IlvActivityGraphic ag, IlvPoint p, IlvTransformer t) {
				return " ";
			}
		});
	}

	/**
	 * Per-test viewer properties; setUp fills the colours before each test.
	 */
	Properties viewer = new Properties();

	static void start(Properties viewer, boolean mirrored, boolean bidi) {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		Properties messages = new Properties();
		messages.setProperty("duration", "Duration");
		messages.setProperty("lateststart", "Latest Start");
		messages.setProperty("yes", "Y");
		// Titles are Start (ltr) for startTime, Finish (rtl) for endTime and Name (rtl) for name;
		// other properties get null. In bidi tooltips the direction picks the mark, so Start is
		// wrapped in LRE and Finish in RLE.
		SKDUtility.getSKDUtility().init(new SKDViewerApplet(new SKDUserLocaleData(Locale.US, utc, utc, mirrored, bidi, "rtl")),
				viewer, messages, p -> p.equals("startTime") ? info("Start", "ltr")
						: p.equals("endTime") ? info("Finish", "rtl") : p.equals("name") ? info("Name", "rtl") : null);
		SKDActivityDuration calendar = SKDActivityDuration.getSKDActivityDuration();
		// Times are in minutes: weekdays run 08:00 to 17:00, while Saturday and Sunday start and
		// end at 08:00 and so have no working time.
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
			calendar.setWorkingTime(day, 8 * 60, day == Calendar.SUNDAY || day == Calendar.SATURDAY ? 8 * 60 : 17 * 60);
	}

	static IMXGanttPropertyInfo info(String title, String direction) {
		return new IMXGanttPropertyInfo() {
			public String getTitle() {
				return title;
			}
			public String getTextDirection() {
				return direction;
			}
		};
	}

	static MXActivity activity(String id, String name, int fromHour, int toHour, String status) {
		MXActivity a = new MXActivity(id, name, at(fromHour), at(toHour));
		a.setProperty("_INTERNALSTATUS", status);
		return a;
	}

	static Date at(int hour) {
		// Because HOUR is long, hour * HOUR is computed as long and does not overflow.
		return new Date(MONDAY.getTime() + hour * HOUR);
	}

	static String fmt(int hour) {
		SKDUtility skdu = SKDUtility.getSKDUtility();
		return skdu.getSKDFormat().dateTimeToDisplayString(at(hour), skdu.getUserLocale(), skdu.getUserTimeZone());
	}

	static IlvActivityGraphic graphic(MXActivity a) {
		// A row at y 0 with height 20, one time unit per hour from MONDAY; through T, hour h is at
		// x 10h and the row spans y 0 to 40.
		return new IlvActivityGraphic(new IlvGanttRow(new IlvTimeConverter(MONDAY, HOUR), 0, 20), a);
	}

	static BufferedImage paint(IlvActivityRenderer r, IlvActivityGraphic ag) {
		// 400 by 50 pixels covers hours 0 to 40 and the 40-pixel row.
		BufferedImage image = new BufferedImage(400, 50, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		r.draw(g, ag, T);
		g.dispose();
		return image;
	}

	static int rgb(BufferedImage image, int x, int y) {
		// Drops the alpha byte so that colours compare as 0xRRGGBB.
		return image.getRGB(x, y) & 0xffffff;
	}

	@BeforeEach
	void setUp() {
		// Colours are hex without #: the APPR status background, the read-only background, the
		// priority-1 background and the default foreground.
		viewer.setProperty("workorder.appr.background", "00ff00");
		viewer.setProperty("workorder.readonly.background", "cccccc");
		viewer.setProperty("workorder.priority1.background", "0000ff");
		viewer.setProperty("workorder.foreground", "112233");
		start(viewer, false, false);
	}

	@Test
	void barColoursFollowStatusPriorityReadOnlyViolationAndExtensions() {
		CustomActivityRenderer r = new CustomActivityRenderer();
		MXActivity a = activity("WO1", "Seal", 2, 10, "APPR");
		a.setProperty("_PRIORITY", "1");
		IlvActivityGraphic ag = graphic(a);
		// x 60 is hour 6, inside the bar (hours 2 to 10); x 20 is its left edge, drawn in the
		// foreground colour.
		assertEquals(0x00ff00, rgb(paint(r, ag), 60, 20));
		assertEquals(0x112233, rgb(paint(r, ag), 20, 20));
		a.setProperty("_SNEFLNCONSTRAINTVIOLATED", Boolean.FALSE);
		assertEquals(0x00ff00, rgb(paint(r, ag), 60, 20));
		a.setProperty("_SNEFLNCONSTRAINTVIOLATED", Boolean.TRUE);
		// A TRUE violation flag fills the bar with 0xff4444 whatever the status, while FALSE keeps
		// the status colour; workorder.violated.foreground then overrides the edge colour.
		assertEquals(0xff4444, rgb(paint(r, ag), 60, 20));
		assertEquals(0x112233, rgb(paint(r, ag), 20, 20));
		viewer.setProperty("workorder.violated.foreground", "445566");
		assertEquals(0x445566, rgb(paint(r, ag), 20, 20));
		a.setProperty("_READONLY", Boolean.TRUE);
		// Read-only wins over the violation colour.
		assertEquals(0xcccccc, rgb(paint(r, ag), 60, 20));
		a.setProperty("_READONLY", Boolean.FALSE);
		a.setProperty("_SNEFLNCONSTRAINTVIOLATED", null);
		// With colorscheme priority the fill follows _PRIORITY 1; once _EXT is set, the
		// extension's magenta wins over that.
		viewer.setProperty("colorscheme", "priority");
		assertEquals(0x0000ff, rgb(paint(r, ag), 60, 20));
		a.setProperty("_EXT", "ext");
		assertEquals(Color.magenta.getRGB() & 0xffffff, rgb(paint(r, ag), 60, 20));
	}

	@Test
	void nonWorkingOverlayCoversOnlyTheNonWorkingPeriod() {
		CustomActivityRenderer r = new CustomActivityRenderer();
		// Monday 08:00 to Tuesday 10:00: non-working from 17:00 (x 170) to 08:00 (x 320)
		MXActivity a = activity("WO1", "Seal", 8, 34, "APPR");
		// Without _INTERRUPTIBLE, the non-working night is drawn in the status colour.
		BufferedImage plain = paint(r, graphic(a));
		assertEquals(0x00ff00, rgb(plain, 200, 20));
		a.setProperty("_INTERRUPTIBLE", Boolean.TRUE);
		BufferedImage image = paint(r, graphic(a));
		// The overlay colour, checked near the top (y 1) and the bottom (y 38) of the row and one
		// pixel to either side of x 170 and x 320.
		int grey = 0xc0c0c0;
		assertEquals(0x00ff00, rgb(image, 169, 20));
		assertEquals(grey, rgb(image, 170, 1));
		assertEquals(grey, rgb(image, 319, 38));
		assertEquals(0x00ff00, rgb(image, 320, 20));
	}

	@Test
	void nonWorkingOverlayKeepsTheWorkingHoursOnAClockChangeDay() {
		TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
		// Re-initialized with the Berlin time zone, no messages and no property info; setUp calls
		// start again before the next test.
		SKDUtility.getSKDUtility().init(new SKDViewerApplet(new SKDUserLocaleData(Locale.US, berlin, berlin, false, false, "ltr")),
				viewer, new Properties(), p -> null);
		SKDActivityDuration.getSKDActivityDuration().setWorkingTime(Calendar.SUNDAY, 7 * 60, 16 * 60);
		// Sunday 28 March 2027 00:00 in Berlin (the clock goes forward at 02:00) until 20:00
		Date midnight = new Date(1806188400000L);
		MXActivity a = new MXActivity("WO1", "Seal", midnight, new Date(midnight.getTime() + 19 * HOUR));
		a.setProperty("_INTERNALSTATUS", "APPR");
		a.setProperty("_INTERRUPTIBLE", Boolean.TRUE);
		// 07:00 is 6 elapsed hours after midnight (x 60), 16:00 is 15 (x 150)
		BufferedImage image = paint(new CustomActivityRenderer(),
				new IlvActivityGraphic(new IlvGanttRow(new IlvTimeConverter(midnight, HOUR), 0, 20), a));
		// Pixels one to either side of x 60 and x 150 show that the working span follows elapsed
		// time, so the overlay does not shift by the lost hour.
		assertEquals(0xc0c0c0, rgb(image, 59, 20));
		assertEquals(0x00ff00, rgb(image, 61, 20));
		assertEquals(0x00ff00, rgb(image, 149, 20));
		assertEquals(0xc0c0c0, rgb(image, 151, 20));
	}

	@Test
	void activityTooltipsShowDurationCriticalPathAndEdges() {
		CustomActivityRenderer r = new CustomActivityRenderer();
		MXActivity a = activity("WO1", "Seal", 8, 34, "APPR");
		a.setProperty("_INTERRUPTIBLE", Boolean.TRUE);
		IlvActivityGraphic ag = graphic(a);
		// Duration counts only working time: Monday 08:00 to 17:00 is 9 hours and Tuesday 08:00 to
		// 10:00 is 2, which gives 11:00 although the bar spans 26 hours.
		assertEquals("<HTML>Seal<br>Duration :11:00<br>Start: " + fmt(8) + "<br>Finish: " + fmt(34) + "</HTML>",
				r.getToolTipText(ag, new IlvPoint(200, 20), T));
		// Critical-path properties add lines before Duration. A float of 1.5 hours shows as 1:30,
		// latestfinish has no message text so its key is shown with the value null, and the
		// extension line comes last.
		a.setProperty("_CPMLATESTART", at(10));
		a.setProperty("_CPMFLOAT", new IlvDuration(HOUR * 3 / 2));
		a.setProperty("_CPMCRITICAL", Boolean.TRUE);
		a.setProperty("_EXT", "ext");
		assertEquals("<HTML>Seal<br>critical: Y<br>float: 1:30<br>Latest Start: " + fmt(10)
				+ "<br>latestfinish: null<br>Duration :11:00<br>Start: " + fmt(8) + "<br>Finish: " + fmt(34)
				+ "<br>ext</HTML>", r.getToolTipText(ag, new IlvPoint(200, 20), T));
		// x 81 is just inside the start (hour 8 is x 80) and x 339 just inside the end (hour 34 is
		// x 340); near an edge the tooltip shows only that edge's time.
		assertEquals("<HTML>Seal<br>Start: " + fmt(8) + "</HTML>", r.getToolTipText(ag, new IlvPoint(81, 20), T));
		assertEquals("<HTML>Seal<br>Finish: " + fmt(34) + "</HTML>", r.getToolTipText(ag, new IlvPoint(339, 20), T));
	}

	@Test
	void summaryDrawsBarAndSymbolsAndTheirTooltips() {
		viewer.setProperty("workorder.summary.background", "aabbcc");
		viewer.setProperty("workorder.summary.start", "ff0000");
		viewer.setProperty("workorder.summary.end", "0000ff");
		CustomSummaryRenderer r = new CustomSummaryRenderer();
		IlvActivityGraphic ag = graphic(activity("WO1000", "Overhaul", 2, 10, "APPR"));
		BufferedImage image = paint(r, ag);
		// The summary background shows at y 30 and the foreground at y 39 near the bottom; the
		// start and end symbols sit at y 3 over hour 2 (x 20) and hour 10 (x 100).
		assertEquals(0xaabbcc, rgb(image, 60, 30));
		assertEquals(0x112233, rgb(image, 60, 39));
		assertEquals(0xff0000, rgb(image, 20, 3));
		assertEquals(0x0000ff, rgb(image, 100, 3));
		// The summary duration here is the plain span, 10 - 2 = 8 hours.
		assertEquals("<HTML>Overhaul<br>Duration :8:00<br>Start: " + fmt(2) + "<br>Finish: " + fmt(10) + "</HTML>",
				r.getToolTipText(ag, new IlvPoint(60, 30), T));
		// (20, 5) near the start symbol and (99, 30) just inside the end give edge-only tooltips.
		assertEquals("<HTML>Overhaul<br>Start: " + fmt(2) + "</HTML>", r.getToolTipText(ag, new IlvPoint(20, 5), T));
		assertEquals("<HTML>Overhaul<br>Finish: " + fmt(10) + "</HTML>", r.getToolTipText(ag, new IlvPoint(99, 30), T));
	}

	@Test
	void mirroredAndBidiTooltipLayouts() {
		MXActivity a = activity("WO1", "Seal", 8, 10, "APPR");
		IlvActivityGraphic ag = graphic(a);
		CustomActivityRenderer r = new CustomActivityRenderer();
		CustomSummaryRenderer s = new CustomSummaryRenderer();
		paint(s, ag);
		// Mirrored without bidi: a right-aligned paragraph with each value before its label,
		// joined by ' :'.
		start(viewer, true, false);
		assertEquals("<HTML><p align=\"right\">Seal<br>" + fmt(8) + " :Start</p></HTML>",
				r.getToolTipText(ag, new IlvPoint(81, 20), T));
		assertEquals("<HTML><p align=\"right\">Seal<br>2:00 :Duration<br>" + fmt(8) + " :Start<br>" + fmt(10)
				+ " :Finish</p></HTML>", s.getToolTipText(ag, new IlvPoint(90, 30), T));
		// Mirrored with bidi: the label comes first and each value is wrapped in a mark, LRE for
		// Start and RLE for Name, Finish and Duration.
		start(viewer, true, true);
		assertEquals("<HTML><p style='text-align:right'>" + RLE + "Seal" + PDF + "<br>Start :" + LRE + fmt(8) + PDF
				+ "</p></HTML>", r.getToolTipText(ag, new IlvPoint(81, 20), T));
		assertEquals("<HTML><p style='text-align:right'>" + RLE + "Seal" + PDF + "<br>Duration :" + RLE + "2:00" + PDF
				+ "<br>Start :" + LRE + fmt(8) + PDF + "<br>Finish :" + RLE + fmt(10) + PDF + "</p></HTML>",
				s.getToolTipText(ag, new IlvPoint(90, 30), T));
		// Bidi alone keeps the left-to-right layout and only wraps values; at (80, 5) the summary
		// gives its start tooltip.
		start(viewer, false, true);
		assertEquals("<HTML>Seal<br>Start: " + LRE + fmt(8) + PDF + "</HTML>", s.getToolTipText(ag, new IlvPoint(80, 5), T));
	}
}
