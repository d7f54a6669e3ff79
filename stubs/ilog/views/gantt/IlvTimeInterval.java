// Stand-in for the Gantt charting library's time interval (ilog.views.gantt.IlvTimeInterval).
package ilog.views.gantt;

import java.util.Date;

public class IlvTimeInterval {

	private final Date start;
	private final Date end;

	public IlvTimeInterval(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}
}
