// Stand-in for the Gantt charting library's time converter (ilog.views.gantt.graphic.IlvTimeConverter):
// chart units are whole steps of a fixed length counted from an origin date.
package ilog.views.gantt.graphic;

import java.util.Date;

public class IlvTimeConverter {

	private final Date origin;
	private final long unitMillis;

	public IlvTimeConverter(Date origin, long unitMillis) {
		this.origin = origin;
		this.unitMillis = unitMillis;
	}

	public double getUnits(Date time) {
		return (time.getTime() - origin.getTime()) / (double)unitMillis;
	}
}
