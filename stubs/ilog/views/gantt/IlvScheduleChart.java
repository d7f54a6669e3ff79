// Stand-in for the Gantt charting library's chart (ilog.views.gantt.IlvScheduleChart): its model, the
// nodes shown in its rows, and the visible time window whose changes go to the time scroll listeners.
package ilog.views.gantt;

import ilog.views.gantt.event.IlvTimeScrollable;
import ilog.views.gantt.event.TimeScrollListener;
import ilog.views.gantt.event.VisibleDurationChangedEvent;
import ilog.views.gantt.event.VisibleTimeChangedEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the model, a row list filled by addRow, and a visible window that starts at time zero and
 * spans one day; setVisibleTime and setVisibleDuration each notify every listener with a new
 * event.
 */
public class IlvScheduleChart implements IlvTimeScrollable {

	private final IlvGanttModel model;
	private final List<IlvHierarchyNode> rows = new ArrayList<IlvHierarchyNode>();
	private final List<TimeScrollListener> listeners = new ArrayList<TimeScrollListener>();
	private Date visibleTime = new Date(0);
	private IlvDuration visibleDuration = new IlvDuration(86400000L);

	public IlvScheduleChart(IlvGanttModel model) {
		this.model = model;
	}

	public IlvGanttModel getGanttModel() {
		return model;
	}

	public void addRow(IlvHierarchyNode node) {
		rows.add(node);
	}

	public IlvHierarchyNode getRow(int i) {
		return rows.get(i);
	}

	public int getRowCount() {
		return rows.size();
	}

	public void addTimeScrollListener(TimeScrollListener l) {
		listeners.add(l);
	}

	public IlvTimeInterval getVisibleInterval() {
		return new IlvTimeInterval(visibleTime, new Date(visibleTime.getTime() + visibleDuration.getMillis()));
	}

	public void setVisibleTime(Date time) {
		visibleTime = time;
		for (TimeScrollListener l : listeners)
			l.visibleTimeChanged(new VisibleTimeChangedEvent(this));
	}

	public void setVisibleDuration(IlvDuration duration) {
		visibleDuration = duration;
		for (TimeScrollListener l : listeners)
			l.visibleDurationChanged(new VisibleDurationChangedEvent(this));
	}
}
