// Stand-in for the Gantt charting library's time change event (ilog.views.gantt.event.TimeChangedEvent).
package ilog.views.gantt.event;

import java.util.EventObject;

public class TimeChangedEvent extends EventObject {

	public TimeChangedEvent(IlvTimeScrollable source) {
		super(source);
	}

	public IlvTimeScrollable getTimeScrollable() {
		return (IlvTimeScrollable)getSource();
	}
}
