// Stand-in for the Gantt charting library's chart row (ilog.views.gantt.graphic.IlvGanttRow): its time
// converter and its vertical place in chart units.
package ilog.views.gantt.graphic;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

import java.util.Date;

public class IlvGanttRow {

	private final IlvTimeConverter timeConverter;
	private final float y;
	private final float height;

	public IlvGanttRow(IlvTimeConverter timeConverter, float y, float height) {
		this.timeConverter = timeConverter;
		this.y = y;
		this.height = height;
	}

	public IlvTimeConverter getTimeConverter() {
		return timeConverter;
	}

	/** The view rectangle that spans the row's height from start to end. */
	public IlvRect getBounds(Date start, Date end, IlvTransformer t) {
		IlvPoint p1 = new IlvPoint((float)timeConverter.getUnits(start), y);
		IlvPoint p2 = new IlvPoint((float)timeConverter.getUnits(end), y + height);
		t.apply(p1);
		t.apply(p2);
		return new IlvRect(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
	}
}
