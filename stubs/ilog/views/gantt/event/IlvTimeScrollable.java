// Stand-in for the Gantt charting library's time-scrollable component type (IlvTimeScrollable).
package ilog.views.gantt.event;

import ilog.views.gantt.IlvTimeInterval;

public interface IlvTimeScrollable {

	IlvTimeInterval getVisibleInterval();
}
